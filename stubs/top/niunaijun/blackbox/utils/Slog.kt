/*
 * Stand-in for the virtual engine's logger (not rebuilt): writes through android.util.Log.
 */
package top.niunaijun.blackbox.utils

import android.util.Log

object Slog {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
