/*
 * Turns camera results into Unity messages. Each CameraCallback subclass carries a status enum and
 * a text, and sendCameraCallback names the receiving method after the subclass, so renaming a
 * subclass changes the method the game must handle. The two log helpers pass their arguments
 * straight to Logging.
 */
package com.renratia.tocacamera

import com.renratia.Logging
import com.renratia.utils.UnityMessenger
import org.json.JSONObject

/**
 * The game object that receives the camera plug-in's results.
 */
const val CAMERA_GAME_OBJECT = "TocaCamera"

enum class SaveStatus { Success, Failed }

enum class LoadStatus { Success, Failed, Cancelled }

/**
 * status is typed Enum<*> so that save and load statuses can share one sender; only its name is
 * sent.
 */
sealed class CameraCallback(val status: Enum<*>, val message: String)

/** The result of saving an image; the message is its uri, or the failure. */
class SaveCallback(status: SaveStatus, message: String) : CameraCallback(status, message)

/** The result of loading a picked image; the message is the copy's path, or the failure. */
class LoadCallback(status: LoadStatus, message: String) : CameraCallback(status, message)

/** A photo was picked; the message is its uri, for copyAndScaleImage. */
class PreparedCallback(status: LoadStatus, message: String) : CameraCallback(status, message)

/**
 * Sends the callback to the game: its kind is the method, such as "SaveCallback", and the message
 * is {"status": "...", "message": "..."}.
 */
fun sendCameraCallback(callback: CameraCallback) {
    val json = JSONObject().put("status", callback.status.name).put("message", callback.message)
    UnityMessenger.sendMessage(CAMERA_GAME_OBJECT, callback.javaClass.simpleName, json.toString())
}

fun cameraLogDebug(tag: String, message: String) = Logging.log(tag, message)

fun cameraLogException(tag: String, message: String, e: Throwable) = Logging.logErrorWithException(tag, message, e)
