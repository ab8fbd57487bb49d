/*
 * Bridges picking and saving images between the app and Android, with one shared instance from
 * getInstance. openPhotoLibrary subscribes to EventBus and starts a system picker.
 * onActivityResult gets the forwarded result, unsubscribes and reports the picked URI.
 * copyAndScaleImage takes a URI string, writes a copy into the cache directory, downsampling it if
 * it exceeds half the screen area, and reports the path or the error. saveImageToCameraRoll writes
 * on an IO coroutine through a repository chosen by API level.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import com.renratia.events.Events
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TocaCameraNativeBridge {

	// companion object in order to reuse an instance of the camera component
	// e.g. CameraRolls/Callbacks need to use the same instance
	companion object {
		private val TAG = TocaCameraNativeBridge::class.java.simpleName
		private const val ACTIVITY_REQUEST_CODE = 5412

		// Singleton Instance
		@Volatile
		private var instance: TocaCameraNativeBridge? = null

		var testclient = false

		@JvmStatic
		fun getInstance(app: Application): TocaCameraNativeBridge {
			// Double-checked locking: the volatile read skips the lock once an instance exists,
			// and the second check inside synchronized stops two threads from each creating one.
			return instance ?: synchronized(this) {
				instance ?: TocaCameraNativeBridge().also {
					instance = it
					// getIdentifier returns 0 when no bool resource named testclient exists, so
					// the flag follows the resource's presence, not its value.
					if (app.resources.getIdentifier("testclient", "bool", app.packageName) != 0) {
						cameraLogDebug(TAG,
							"this is not a test, test client resource: ${app.resources.getIdentifier("testclient", "bool", app.packageName)}"
						)
						testclient = true
					}
				}

			}
		}
	}

	// Components
	private val coroutineScope = TocaCameraCoroutineScope()
	private var shouldConnectToEventBus = false
	private var currentUri: Uri? = null

	fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String) {
		// Returns at once with no result; decoding and writing happen off the calling thread.
		coroutineScope.launch(Dispatchers.IO) {
			saveImageInBackground(context, pngData, albumName)
		}
	}

	private suspend fun saveImageInBackground(context: Activity, pngData: ByteArray, albumName: String) {
		// MediaStore takes new images without a storage permission from Android 10 (API 29) on.
		val repository: IMediaRepository =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaRepository() else LegacyMediaRepository()
		repository.saveImageToCameraRoll(context, pngData, albumName)
	}

	fun onApplicationPause(paused: Boolean) {
		cameraLogDebug(TAG, "onApplicationPause($paused)")
	}

	fun openPhotoLibrary(ctx: Activity) {
		// Start the image picker
		val intent = Intent(Intent.ACTION_GET_CONTENT)
		intent.type = "image/*"

		// The guard avoids a second registration, which EventBus rejects. Registration must happen
		// before the picker starts, or the result event would go unheard.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this)
		}
		ctx.startActivityForResult(intent, ACTIVITY_REQUEST_CODE)
	}

	@Throws(IOException::class)
	fun copyAndScaleImage(context: Activity, uriString: String) {
		// resize large images to half the screen size
		// while maintaining aspect ratio
		val uri = Uri.parse(uriString)
		// The millisecond timestamp gives each call its own file name in the cache directory.
		val fileName = "${SimpleDateFormat("yyyyMMdd_hhmmssSSS").format(Date())}.png"
		val destinationFile = File(context.cacheDir, fileName)
		var fos: FileOutputStream? = null
		var pfd: ParcelFileDescriptor? = null
		if (!destinationFile.exists())
			destinationFile.createNewFile()
		try {
			val options = BitmapFactory.Options()
			// This first pass only fills outWidth and outHeight; no pixels are decoded.
			options.inJustDecodeBounds = true
			fos = destinationFile.outputStream()
			pfd = context.contentResolver.openFileDescriptor(uri, "r")
			BitmapFactory.decodeFileDescriptor(pfd?.fileDescriptor, null, options)

			//resample to half the screen size
			val displayMetrics = DisplayMetrics()
			context.windowManager.defaultDisplay.getMetrics(displayMetrics)
			// For example, a 1080x2340 display gives a 540x1170 target.
			val scaleWidth = displayMetrics.widthPixels / 2
			val scaleHeight = displayMetrics.heightPixels / 2

			// Compares pixel counts, not sides: a 4000x3000 image (12,000,000) exceeds 540x1170
			// (631,800), so it is resampled.
			if (options.outWidth * options.outHeight > scaleWidth * scaleHeight) {

				val inSampleSize = calculateInSampleSize(options, scaleWidth, scaleHeight)
				options.inJustDecodeBounds = false
				options.inSampleSize = inSampleSize
				cameraLogDebug(
					TAG,
					"Will resample and copy image: ${uri.path}. Previous size: ${options.outWidth}/${options.outHeight}, display size: ${scaleWidth}/$scaleHeight. In Sample Size: ${inSampleSize}"
				)

				val bitmap = BitmapFactory.decodeFileDescriptor(pfd?.fileDescriptor, null, options)
				// For PNG, the quality value of 100 has no effect because the format is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
				fos.flush()
			} else {
				cameraLogDebug(TAG, "No need to resample, will only copy image: ${uri.path}")
				// Small images are copied byte for byte, so the file keeps its original encoding
				// even though its name ends in .png.
				context.contentResolver.openInputStream(uri).use { inputStream ->
					fos.use { outputStream ->
						inputStream?.copyTo(outputStream)
					}
				}
			}

			cameraLogDebug(TAG, "Did save and rescale photo, will send callback with path: ${destinationFile.absolutePath}. File exists: ${destinationFile.exists()}")
			sendCameraCallback(LoadCallback(LoadStatus.Success, destinationFile.absolutePath))

		} catch (exception: Exception) {
			cameraLogException(TAG, "Exception while copying image", exception)
			sendCameraCallback(LoadCallback(LoadStatus.Failed, "Exception: ${exception.message}"))
		} finally {
			fos?.close()
			pfd?.close()
		}
	}

	// Receiving the OnActivityResult Event
	@Subscribe
	fun onActivityResult(event: Events.OnActivityResultEvent) {
		cameraLogDebug(TAG, "OnActivityResultEvent received!")
		// Results with other request codes are ignored, and the subscription stays in place for
		// the picker's own result.
		if (event.requestCode == ACTIVITY_REQUEST_CODE) {
			if (EventBus.getDefault().isRegistered(this)) {
				// Unsubscribing here means one picker launch yields exactly one callback.
				EventBus.getDefault().unregister(this)
			}
			if (event.resultCode == Activity.RESULT_OK) {
				val uri: Uri? = event.data?.data

				when (uri) {
					null -> {
						sendCameraCallback(
							LoadCallback(
								LoadStatus.Failed,
								"Null URI returned from Camera Roll Activity"
							)
						)
					}
					else -> {
						// This only reports the URI; nothing is copied or scaled at this point.
						sendCameraCallback(PreparedCallback(LoadStatus.Success, uri.toString()))
					}
				}

			} else if (event.resultCode == Activity.RESULT_CANCELED) {
				sendCameraCallback(LoadCallback(LoadStatus.Cancelled, ""))
			} else {
				sendCameraCallback(
					LoadCallback(
						LoadStatus.Failed,
						"Unexpected result code (${event.resultCode} returned from Camera Roll Activity"
					)
				)
			}
		}
	}

	/**
	 * Doubles the sample size while both halved sides stay above the target. For a 4000x3000 image
	 * and a 540x1170 target, the halves are 2000x1500. At 1, 2000>540 and 1500>1170, so it becomes
	 * 2. At 2, 750>1170 fails, so it returns 2 and the decode comes out near 2000x1500.
	 */
	private fun calculateInSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
		// Raw height and width of image
		var amount = 1
		if (options.outWidth > width || options.outHeight > height) {
			val halfWidth: Int = options.outWidth / 2
			val halfHeight: Int = options.outHeight / 2

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (halfWidth / amount > width && halfHeight / amount > height) {
				amount *= 2
			}
		}

		return amount
	}
}
