/*
 * Describes one copy of an app under a user id as a parcelable list row of type 1002. It holds the
 * real and substitute name, icon and APK path, plus an appBit value and a lock flag. writeToParcel
 * and createFromParcel must share the same field order, because Parcel data carries no field names.
 */
package com.mh.multipleapp.ui.entity

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity

class MultipleAppEntity(
    var userId: Int,
    var name: String,
    var fakeName: String?,
    var iconData: ByteArray?,
    var fakeIconData: ByteArray?,
    var appPackage: String,
    var apkPath: String,
    var fakeApkPath: String,
    var appBit: Int,
    var lock: Boolean
) : MultiItemEntity, Parcelable {
    companion object {
        const val type = 1002
        @JvmField
        val CREATOR = object : Parcelable.Creator<MultipleAppEntity> {
            override fun createFromParcel(parcel: Parcel): MultipleAppEntity {
                // Reads fields in write order. Only fakeName and the two icon arrays may come back
                // null; the !! reads match fields declared non-null.
                return MultipleAppEntity(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.createByteArray(),
                    parcel.createByteArray(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<MultipleAppEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun getItemType(): Int {
        return type
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeString(name)
        // fakeName may be null: writeString accepts it, and readString returns null for it.
        dest.writeString(fakeName)
        dest.writeByteArray(iconData)
        dest.writeByteArray(fakeIconData)
        dest.writeString(appPackage)
        dest.writeString(apkPath)
        dest.writeString(fakeApkPath)
        dest.writeInt(appBit)
        dest.writeInt(if (lock) 1 else 0)
    }

}
