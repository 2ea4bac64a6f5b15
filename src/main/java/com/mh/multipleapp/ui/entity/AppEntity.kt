/*
 * Carries one app's name, optional icon bytes, package and APK path as a multi-type list row that
 * can also be parcelled. writeToParcel and createFromParcel must keep the same field order: name,
 * icon, package, path.
 */
package com.mh.multipleapp.ui.entity

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity

open class AppEntity(
    var name: String,
    var iconData: ByteArray?,
    var appPackage: String,
    var apkPath: String
) : MultiItemEntity, Parcelable {
    companion object {
        /**
         * Row type the adapter gets from getItemType; MultipleAppEntity uses 1002.
         */
        const val type = 1000
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppEntity> {
            override fun createFromParcel(parcel: Parcel): AppEntity {
                return AppEntity(
                    parcel.readString()!!,
                    parcel.createByteArray(),
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AppEntity?> {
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // A null icon survives the round trip, since createByteArray reads it back as null.
        parcel.writeByteArray(iconData)
        parcel.writeString(appPackage)
        parcel.writeString(apkPath)
    }
}
