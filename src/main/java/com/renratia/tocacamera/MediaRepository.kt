/*
 * Saves PNG bytes through the MediaStore content resolver. It first inserts a row with title,
 * description, MIME type and timestamps, then streams the image bytes into the uri that the insert
 * returns. A non-empty album name becomes a subfolder of Pictures through RELATIVE_PATH and is
 * also added to the description. Each outcome is reported with sendCameraCallback: Success with
 * the new uri string, or Failed with the exception message.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

class MediaRepository :
    IMediaRepository {
    override suspend fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String) {
        var os: OutputStream? = null
        try {
            val fileName = SimpleDateFormat("yyyyMMdd_hhmmssSSS").format(Date()) + ".png"
            // The timestamp contains no dot, so cutting at the first dot removes only the ".png"
            // extension.
            val title = fileName.substringBefore(".")
            val description = if (albumName.isNotEmpty()) {
                "Toca Boca - $albumName"
            } else {
                "Toca Boca"
            }
            val dateTime = System.currentTimeMillis()
            val values = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.TITLE, title)
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title)
                put(MediaStore.Images.ImageColumns.DESCRIPTION, description)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
                // DATE_ADDED and DATE_MODIFIED are stored in seconds, while DATE_TAKEN keeps
                // milliseconds. For example, 5999 ms becomes 5 s through integer division.
                put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTime / 1000)
                put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTime / 1000)
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTime)
                // The album is the folder under Pictures; the media store derives its bucket name.
                if (albumName.isNotEmpty()) {
                    cameraLogDebug(TAG, "RELATIVE_PATH set to ${Environment.DIRECTORY_PICTURES}/$albumName")
                    put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$albumName")
                }
            }
            try {
                // A null uri from insert is turned into an exception, so the catch below reports
                // Failed instead of writing nowhere.
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw Exception("Failed to get uri to EXTERNAL_CONTENT_URI")
                // Write errors are logged and passed on, so the outer handler reports Failed.
                try {
                    os = context.contentResolver.openOutputStream(uri)
                    // If openOutputStream returns null, the write is skipped silently and Success
                    // is still sent.
                    os?.write(pngData)
                } catch (e: Exception) {
                    cameraLogException(TAG, "Dammit: " + e.message, e)
                    throw e
                } finally {
                    // The stream is flushed and closed here whether or not the write succeeded.
                    // The outer finally closes it a second time.
                    os?.flush()
                    os?.close()
                }
                // Success carries the content uri string rather than a file path.
                sendCameraCallback(SaveCallback(SaveStatus.Success, uri.toString()))
            } catch (e: Exception) {
                cameraLogException(TAG, "Exception while writing to MediaStore", e)
                sendCameraCallback(SaveCallback(SaveStatus.Failed, e.message
                    ?: "Exception saving to media store"))
            }
        } finally {
            os?.close()
        }
    }

    companion object {
        private val TAG = MediaRepository::class.java.simpleName
    }
}
