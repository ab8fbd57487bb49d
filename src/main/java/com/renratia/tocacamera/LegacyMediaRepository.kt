/*
 * Saves PNG bytes as a timestamp-named file in the public Pictures folder, or in a subfolder named
 * after the album, and then passes the file to TocaMediaScanner so gallery apps index it. The game
 * learns the outcome through sendCameraCallback: the scanner's result on success, or a Failed
 * SaveCallback with the exception message if writing throws.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Media repository that writes images to the public Pictures directory on external storage.
 */
class LegacyMediaRepository :
    IMediaRepository {
    override suspend fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String) {
        val fileName = SimpleDateFormat("yyyyMMdd_hhmmssSSS").format(Date()) + ".png"
        var dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (albumName.isNotEmpty()) {
            // An empty album name writes straight into Pictures. Any other name becomes a
            // subfolder.
            dir = File(dir, albumName)
        }
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders. Its boolean result is not checked,
            // so a failure only appears later when the file is opened.
            dir.mkdirs()
        }
        var fos: FileOutputStream? = null
        try {
            val file = File(dir, fileName)
            if (!file.exists()) {
                cameraLogDebug(
                    TAG, "WIll write to " + file.absolutePath
                            + ", file not exists, will create")
                file.createNewFile()
            }
            // Opening the stream truncates a file that already has this name, so its old contents
            // are replaced.
            fos = FileOutputStream(file)
            fos.write(pngData)
            fos.flush()
            cameraLogDebug(TAG, "Image file written to " + file.absolutePath
                    + ". Will alert media scanner.")
            // The scanner is told about the file so it shows up in gallery apps; its result goes
            // to the game.
            TocaMediaScanner(context, file) { sendCameraCallback(it) }
        } catch (e: Exception) {
            cameraLogException(TAG, "Exception while writing to file.", e)
            // Failures go through the same callback as the scanner result, so the game gets
            // exactly one outcome from either path.
            sendCameraCallback(SaveCallback(SaveStatus.Failed, e.message ?: "Exception writing to file"))
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the outcome already sent.
                if (null != fos) {
                    fos.close()
                }
            } catch (e: Exception) {
                // Nothing to do.
            }
        }
    }

    companion object {
        private val TAG = LegacyMediaRepository::class.java.simpleName
    }
}
