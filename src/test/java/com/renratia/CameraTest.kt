/*
 * Exercises the camera bridge inside a started game and reads every result back from the log lines
 * that UnityPlayer writes for each UnitySendMessage call. It covers saving through the media
 * store, the legacy save into the public Pictures folder, the photo picker's result handling, and
 * copying with downscaling. Content providers registered for the MediaStore authority force the
 * failure cases.
 */
package com.renratia

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.renratia.tocacamera.LegacyMediaRepository
import com.renratia.tocacamera.TocaCameraNativeBridge
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * NATIVE graphics mode gives real bitmap encoding and decoding, which the PNG files and the size
 * check need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest : AppTest() {
    private val bridge get() = TocaCameraNativeBridge.getInstance(app)

    /** The camera callbacks the game got: kind, status and message. */
    private fun callbacks() = unityLog().filter { it.startsWith("UnitySendMessage TocaCamera.") }.map {
        // A line such as UnitySendMessage
        // TocaCamera.SaveCallback({"status":"Success","message":"m"}) gives ("SaveCallback",
        // "Success", "m"): the JSON is what lies between the first "(" and the closing ")".
        val json = JSONObject(it.substringAfter("(").dropLast(1))
        Triple(it.substringAfter("TocaCamera.").substringBefore("("), json.getString("status"), json.getString("message"))
    }

    private fun awaitCallback(count: Int = 1): Triple<String, String, String> {
        // Waits up to about five seconds, 100 polls of 50 ms, for the count-th callback, because
        // saves finish on another thread, and returns the newest one.
        repeat(100) { callbacks().takeIf { it.size >= count }?.let { return it.last() }; Thread.sleep(50) }
        throw AssertionError("fewer than $count camera callbacks")
    }

    /**
     * Named by width, so each size has one file that every call rewrites with a blank ARGB image;
     * PNG ignores the quality of 100.
     */
    private fun png(width: Int, height: Int) = File(app.cacheDir, "src-$width.png").apply {
        FileOutputStream(this).use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A media store that refuses new rows; its subclass takes them but no bytes. */
    open class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    class WriteRefusingMediaStore : RefusingMediaStore() {
        /**
         * The row uri exists, but this provider serves no files, so opening it for writing fails
         * and the failure comes at the write.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
    }

    @Test
    fun savedImageGoesIntoTheMediaStore() {
        val game = startGame()
        bridge.saveImageToCameraRoll(game, png(4, 4).readBytes(), "Album")
        val (kind, status, uri) = awaitCallback()
        assertEquals("SaveCallback" to "Success", kind to status)
        assertTrue(uri, uri.startsWith("content://media/external/images/media/"))
        val values = shadowOf(app.contentResolver).insertStatements.last().contentValues
        // The album becomes a RELATIVE_PATH under Pictures, not a file path.
        assertEquals("Pictures/Album", values.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH))

        // Registering a provider for the MediaStore authority replaces the one in use for the rest
        // of this test.
        Robolectric.setupContentProvider(WriteRefusingMediaStore::class.java, MediaStore.AUTHORITY)
        bridge.saveImageToCameraRoll(game, png(4, 4).readBytes(), "Album")
        // Asking for the second callback keeps the first save's Success from being taken as this
        // answer.
        assertEquals("SaveCallback" to "Failed", awaitCallback(2).let { it.first to it.second })

        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        bridge.saveImageToCameraRoll(game, png(4, 4).readBytes(), "Album")
        assertEquals("SaveCallback" to "Failed", awaitCallback(3).let { it.first to it.second })
    }

    @Test
    fun legacySaveWritesIntoPicturesAndAsksTheScanner() {
        val game = startGame()
        val bytes = png(4, 4).readBytes()
        runBlocking { LegacyMediaRepository().saveImageToCameraRoll(game, bytes, "Album") }
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album")
        assertArrayEquals(bytes, album.listFiles()!!.single().readBytes())
        assertEquals("onMediaScannerConnected() -> will scan file", logs("TocaMediaScanner").first())
        // The host has no media store to scan into, so the scanner's answer reaches the game as Failed.
        assertEquals(Triple("SaveCallback", "Failed", "Media not scanned properly"), awaitCallback())

        // A plain file named Blocked takes the album's place, so no folder can be made there; the
        // only check is that exactly one more callback has arrived, whatever its status.
        File(album.parentFile, "Blocked").writeText("not a folder")
        runBlocking { LegacyMediaRepository().saveImageToCameraRoll(game, bytes, "Blocked") }
        assertEquals(2, callbacks().size)
    }

    @Test
    fun pickedPhotoResultsReachTheGame() {
        val game = startGame()
        // Each pick opens the library, checks the picker intent and feeds a result back for that
        // same request.
        fun pick(resultCode: Int, data: Intent?): Triple<String, String, String> {
            bridge.openPhotoLibrary(game)
            val picker = shadowOf(game).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.intent.action to picker.intent.type)
            shadowOf(game).receiveResult(picker.intent, resultCode, data)
            return callbacks().last()
        }
        // A result with data reports PreparedCallback and leaves the loading to copyAndScaleImage;
        // OK without data fails, and a cancel sends an empty message.
        assertEquals(Triple("PreparedCallback", "Success", "content://photos/1"), pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/1"))))
        assertEquals("LoadCallback" to "Failed", pick(Activity.RESULT_OK, null).let { it.first to it.second })
        assertEquals(Triple("LoadCallback", "Cancelled", ""), pick(Activity.RESULT_CANCELED, null))
        // A result for a different request must not reach the game, so the count stays the same
        // even though the library was opened.
        val before = callbacks().size
        bridge.openPhotoLibrary(game)
        game.startActivityForResult(Intent("other"), 77)
        shadowOf(game).receiveResult(Intent("other"), Activity.RESULT_OK, Intent())
        assertEquals(before, callbacks().size)
    }

    @Test
    fun pickedImageIsCopiedAndLargeOnesScaledToHalfTheScreen() {
        val game = startGame()
        val small = png(20, 20)
        bridge.copyAndScaleImage(game, Uri.fromFile(small).toString())
        val (kind, status, copy) = callbacks().last()
        assertEquals("LoadCallback" to "Success", kind to status)
        // A 20-pixel image is small enough to be copied byte for byte.
        assertArrayEquals(small.readBytes(), File(copy).readBytes())

        bridge.copyAndScaleImage(game, Uri.fromFile(png(1000, 1000)).toString())
        val scaled = BitmapFactory.decodeFile(callbacks().last().third)
        // A 1000-pixel square is too large to copy as it is and comes back 250 pixels wide.
        assertEquals(250, scaled.width)

        // A content uri that resolves to nothing reports LoadCallback Failed instead of throwing
        // into the test.
        bridge.copyAndScaleImage(game, "content://nowhere/1")
        assertEquals("LoadCallback" to "Failed", callbacks().last().let { it.first to it.second })
    }
}
