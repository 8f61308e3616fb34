/*
 * Keeps a list of NotificationBeanData as CBOR in a file in the app's files directory, named by
 * the suffix. The file is read once and then deleted. write encodes the list into a memory-mapped
 * temporary file and renames that file over the target. read maps the target, copies and decodes
 * it, then deletes the file, so a second read returns an empty list until the next write. Each
 * mapped buffer is released once its bytes are copied.
 */
package com.welrovan.smart.android.beta.screenlock.oem

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

/**
 * Helpers with different suffixes use different files and never see each other's data.
 */
class FileHelper(suffix: String) {

    private val FILE_NAME = "notif_list1_$suffix.mmap"
    private val TMP_FILE = "notif_list1_$suffix.mmap.tmp"

    // Writes to a temporary file first, then replaces the target file with it.
    fun write(context: Context, list: List<NotificationBeanData>) {
        val bytes = Cbor.encodeToByteArray(NotificationListParcel(list))
        val tmpFile = File(context.filesDir, TMP_FILE)
        val targetFile = File(context.filesDir, FILE_NAME)

        RandomAccessFile(tmpFile, "rw").use { raf ->
            raf.setLength(bytes.size.toLong())
            val channel = raf.channel
            val buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bytes.size.toLong())

            buffer.apply {
                put(bytes)
            }
            cleanMappedBuffer(buffer)
            channel.close()
        }

        // The target is deleted first, so a rename does not have to replace an existing file.
        if (targetFile.exists()) targetFile.delete()
        tmpFile.renameTo(targetFile)
    }

    fun read(context: Context): List<NotificationBeanData> {
        // A missing file gives an empty list. A file that fails to decode throws before deleteFile
        // runs, so that file is left in place.
        val bytes = readMMap(context) ?: return emptyList()
        val parcel = Cbor.decodeFromByteArray<NotificationListParcel>(bytes)
        deleteFile(context)
        return parcel.list
    }

    private fun readMMap(context: Context): ByteArray? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        return FileInputStream(file).use { input ->
            val channel = input.channel
            // The whole file is copied into a heap array, so the mapping can be released before
            // decoding.
            val buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            cleanMappedBuffer(buffer)
            channel.close()
            data
        }
    }

    private fun deleteFile(context: Context) {
        val file = File(context.filesDir, FILE_NAME)
        if (file.exists()) {
            file.delete()
        }
    }

    // Best-effort unmapping through the buffer's cleaner; failures are ignored.
    private fun cleanMappedBuffer(buffer: MappedByteBuffer) {
        try {
            val cleanerMethod = buffer.javaClass.getMethod("cleaner")
            cleanerMethod.isAccessible = true
            val cleaner = cleanerMethod.invoke(buffer)
            cleaner?.let {
                val cleanMethod = it.javaClass.getMethod("clean")
                cleanMethod?.invoke(it)
            }
        } catch (e: Exception) {
        }
    }
}
