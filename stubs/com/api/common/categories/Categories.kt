/*
 * Replacement for the maker's common library (not served): small conversions used by the view model.
 */
package com.api.common.categories

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream
import java.io.File

/** Draws the drawable at its own size (at least 1 px) and returns it as PNG bytes. */
fun convertDrawable(context: Context, drawable: Drawable): ByteArray {
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth.coerceAtLeast(1),
        drawable.intrinsicHeight.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

fun String.toFile() = File(this)

/** The range that makes a for loop run this many passes. */
fun Int.toRange() = 0 until this
