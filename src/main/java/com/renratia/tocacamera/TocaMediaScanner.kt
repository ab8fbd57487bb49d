/*
 * Scans a single file into the media store. The constructor connects, the connection callback
 * starts the scan, and completion turns a null URI into Failed. It then passes the status and
 * message to the optional callback.
 */
package com.renratia.tocacamera

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import java.io.File

class TocaMediaScanner(
	context: Context,
	val file: File,
	val mimetype: String = "image/png",
	val callback: ((SaveCallback) -> Unit)?) :
	MediaScannerConnection.MediaScannerConnectionClient {

	companion object {
		private val TAG = TocaMediaScanner::class.java.simpleName
	}

	private val connection = MediaScannerConnection(context, this)

	init {
		connection.connect()
	}

	override fun onMediaScannerConnected() {
		cameraLogDebug(TAG, "onMediaScannerConnected() -> will scan file")
		connection.scanFile(file.absolutePath, mimetype)
	}

	override fun onScanCompleted(path: String?, uri: Uri?) {
		cameraLogDebug(TAG, "onScanCompleted($path, $uri)")
		val status = when (uri) {
			null -> SaveStatus.Failed
			else -> SaveStatus.Success
		}
		val message = when (status) {
			SaveStatus.Success -> uri.toString()
			else -> "Media not scanned properly"
		}
		callback?.let { it(SaveCallback(status, message)) }
		// Disconnecting after the one result ties each instance to a single scan.
		connection.disconnect()
	}

}
