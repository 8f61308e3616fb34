/*
 * Lets Room store TagType as its enum name and string lists as JSON text; a null list is written
 * as [], and a null or empty column reads back as an empty mutable list.
 */
package com.welrovan.smart.android.beta.dytheme.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DyConverters {

    @TypeConverter
    fun fromTagType(type: TagType?): String? = type?.name

    @TypeConverter
    fun toTagType(value: String?): TagType? = value?.let { TagType.valueOf(it) }

    @TypeConverter
    fun fromStringList(list: MutableList<String>?): String = Gson().toJson(list ?: mutableListOf<String>())

    @TypeConverter
    fun toStringList(value: String?): MutableList<String> {
        if (value.isNullOrEmpty()) return mutableListOf()
        return Gson().fromJson(value, object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()
    }
}
