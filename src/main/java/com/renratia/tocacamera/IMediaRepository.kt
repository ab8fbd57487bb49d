/*
 * Declared suspend, so callers must run it from a coroutine, for example under runBlocking.
 */
package com.renratia.tocacamera

import android.app.Activity

/**
 * Writes a PNG into the device's photo collection.
 */
interface IMediaRepository {
    suspend fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String)
}
