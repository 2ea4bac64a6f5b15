/*
 * Wraps a single integer type choice as a Parcelable, so it can be put in a Bundle or Intent; the
 * value is written and read back as one int.
 */
package com.mh.multipleapp.ui.fragment

import android.os.Parcel
import android.os.Parcelable

class ChooseType(
    val type:Int
):Parcelable{
    companion object{
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChooseType>{
            override fun createFromParcel(parcel: Parcel): ChooseType {
                return ChooseType(parcel.readInt())
            }

            override fun newArray(size: Int): Array<ChooseType?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
    }


}
