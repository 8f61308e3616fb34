/*
 * Carries one notification's identity, text, flags and icon bytes so it can be passed between
 * Android components as a Parcelable or encoded with kotlinx.serialization. Icons are stored as
 * raw byte arrays and turned into Bitmaps only when a getter is called. Identity for equality and
 * hashing rests on mId, mKey and packageName alone, so instances that differ only in text or flags
 * count as the same notification.
 */
package com.welrovan.smart.android.beta.screenlock.oem

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class NotificationBeanData(
    val mId: Int = 0,
    val packageName: String,
    val appName: String,
    val isSensitive: Boolean,
    var title: String = "",
    var content: String = "",
    val time: Long = 0,
    val pIntent: Boolean,
    val mKey: String,
    val isCustom: Boolean = false,
    val cancelable: Boolean = true,
    val dismissable: Boolean = true,
    val number: Int = 0,
    val largeIcon: ByteArray? = null,
    val appIcon: ByteArray? = null,
    val viewSmall: ByteArray? = null,
    val postTime: Long = 0
) : Parcelable {
    
    // Manual Parcelable implementation; missing strings are read as ""
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.createByteArray(),
        parcel.createByteArray(),
        parcel.createByteArray(),
        parcel.readLong()
    )

    /**
     * The write order must match the parcel constructor's read order field for field, or every
     * later value is read from the wrong offset. Booleans take one byte each, and a null icon
     * array is written so that createByteArray reads it back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mId)
        parcel.writeString(packageName)
        parcel.writeString(appName)
        parcel.writeByte(if (isSensitive) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeLong(time)
        parcel.writeByte(if (pIntent) 1 else 0)
        parcel.writeString(mKey)
        parcel.writeByte(if (isCustom) 1 else 0)
        parcel.writeByte(if (cancelable) 1 else 0)
        parcel.writeByte(if (dismissable) 1 else 0)
        parcel.writeInt(number)
        parcel.writeByteArray(largeIcon)
        parcel.writeByteArray(appIcon)
        parcel.writeByteArray(viewSmall)
        parcel.writeLong(postTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationBeanData> {
        override fun createFromParcel(parcel: Parcel): NotificationBeanData {
            return NotificationBeanData(parcel)
        }

        override fun newArray(size: Int): Array<NotificationBeanData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only cancelable is consulted here, and the dismissable flag plays no part in the result.
     */
    fun canDismiss(): Boolean {
        return cancelable
    }

    /**
     * Prints just the identity fields and cancelable, leaving out the title, content and icon
     * bytes.
     */
    override fun toString(): String {
        return "{" +
                "mId=" + mId +
                ",packageName=" + packageName +
                ",mKey=" + mKey +
                ",cancelable=" + cancelable +
                '}'
    }

    /**
     * Returns an empty string when isSensitive is set and content otherwise, while title stays
     * visible in both cases.
     */
    val message: CharSequence
        get() = if (isSensitive) "" else content

    /**
     * Returns null when there are no bytes, and decodeByteArray can also return null for bytes
     * that are not a decodable image; each call decodes again.
     */
    fun getLargeIconBitmap(): Bitmap? {
        val icon = largeIcon
        return if (icon == null) {
            null
        } else BitmapFactory.decodeByteArray(icon, 0, icon.size)
    }

    fun getAppIconBitmap(): Bitmap? {
        val icon = appIcon
        return if (icon == null) {
            null
        } else BitmapFactory.decodeByteArray(icon, 0, icon.size)
    }

    fun getRVBitmap(): Bitmap? {
        val icon = viewSmall
        return if (icon == null) {
            null
        } else BitmapFactory.decodeByteArray(icon, 0, icon.size)
    }

    /**
     * Equal when mId, mKey and packageName all match, whatever the other fields hold; any other
     * type falls back to reference identity.
     */
    override fun equals(other: Any?): Boolean {
        return try {
            if (other == null) false
            else if (other is NotificationBeanData) !(other.mId != mId || other.mKey != mKey || other.packageName != packageName) else super.equals(other)
        } catch (e: Exception) {
            super.equals(other)
        }
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects share a hash.
     */
    override fun hashCode(): Int {
        var result = mId
        result = 31 * result + packageName.hashCode()
        result = 31 * result + mKey.hashCode()
        return result
    }
}
