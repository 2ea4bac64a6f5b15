/*
 * Checks that the row entities and ChooseType come back field for field from a Parcel, and that
 * each row reports its item type. roundTrip writes the value, rewinds, rebuilds it through the
 * type's CREATOR and recycles the parcel.
 */
package com.mh.multipleapp.ui.entity

import android.os.Parcel
import android.os.Parcelable
import com.mh.multipleapp.ui.fragment.ChooseType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntityTest {
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Reading starts at the current position, which sits after the written data, so without
        // the rewind the creator would not read what was written.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun rowsKeepTheirTypeAndSurviveAParcelRoundTrip() {
        val app = roundTrip(AppEntity("Chat", null, "com.example.chat", "/data/app/chat.apk"), AppEntity.CREATOR)
        assertEquals(listOf(1000, "Chat", "com.example.chat", "/data/app/chat.apk"),
            listOf(app.getItemType(), app.name, app.appPackage, app.apkPath))
        assertNull(app.iconData)

        val clone = roundTrip(
            MultipleAppEntity(2, "Chat", null, byteArrayOf(1), null, "com.example.chat", "/a.apk", "/b.apk", 64, true),
            MultipleAppEntity.CREATOR
        )
        // The expected types are 1000 for an app row and 1002 for a clone row. Nulls must stay
        // null and the icon bytes must be equal.
        assertEquals(listOf(1002, 2, "Chat", null, "com.example.chat", "/a.apk", "/b.apk", 64, true),
            listOf(clone.getItemType(), clone.userId, clone.name, clone.fakeName, clone.appPackage, clone.apkPath,
                clone.fakeApkPath, clone.appBit, clone.lock))
        assertArrayEquals(byteArrayOf(1), clone.iconData)
        assertNull(clone.fakeIconData)

        assertEquals(3, roundTrip(ChooseType(3), ChooseType.CREATOR).type)
    }
}
