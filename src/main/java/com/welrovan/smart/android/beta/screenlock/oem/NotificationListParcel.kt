package com.welrovan.smart.android.beta.screenlock.oem

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A whole list of notification beans, measured as a Parcel and written to the mmap file as CBOR.
 */
@Serializable
data class NotificationListParcel(val list: List<NotificationBeanData>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(list)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NotificationListParcel> {
        override fun createFromParcel(parcel: Parcel): NotificationListParcel {
            return NotificationListParcel(parcel.createTypedArrayList(NotificationBeanData.CREATOR) ?: emptyList())
        }

        override fun newArray(size: Int): Array<NotificationListParcel?> = arrayOfNulls(size)
    }
}
