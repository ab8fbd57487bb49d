/*
 * Single exit for messages to the game: each is logged as gameObject.method(message) and then
 * forwarded to UnitySendMessage.
 */
package com.renratia.utils

import com.renratia.Logging
import com.unity3d.player.UnityPlayer

/**
 * Hands messages for the game on to the Unity player.
 */
object UnityMessenger {

    @JvmStatic
    fun sendMessage(gameObject: String, method: String, message: String) {
        Logging.log("UnityMessenger", "$gameObject.$method($message)")
        UnityPlayer.UnitySendMessage(gameObject, method, message)
    }
}
