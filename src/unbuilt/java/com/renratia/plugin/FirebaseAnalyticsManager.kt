/*
 * Holds one FirebaseAnalytics instance for the whole process and sends every track call through
 * sendEvent. Until initializeFirebaseAnalytics succeeds, the field stays null and sendEvent does
 * nothing, so earlier events are lost. JSON properties become a Bundle via toBundle with
 * FIREBASE_MAX_VALUE_LENGTH passed in. Empty properties are sent as an empty Bundle.
 */
package com.renratia.plugin

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.extensions.toBundle
import com.renratia.extensions.toFirebaseValidString
import org.json.JSONException
import org.json.JSONObject

object FirebaseAnalyticsManager {

    const val TAG = "FirebaseAnalytics"
    const val FIREBASE_MAX_VALUE_LENGTH = 100
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Sets the user id to the hashed Android id. An IllegalStateException is logged, and the
     * previous instance, or null, is kept.
     */
    fun initializeFirebaseAnalytics(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics?.setUserId(AndroidDeviceInfo.getHashedAndroidId(context))
        } catch (e: IllegalStateException) {
            Log.e("FirbAnManager", e.message!!)
        }
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Firebase Track Event - Event=$eventName")
        sendEvent(eventName, Bundle())
    }

    /**
     * A blank string sends the event with no properties. Malformed JSON is logged, and the event
     * is not sent.
     */
    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            if (!propertiesJson.isBlank()) {
                val jsonObject = JSONObject(propertiesJson)
                Logging.log(TAG,"Firebase Track Event - Event=$eventName Properties=${jsonObject}")
                sendEvent(eventName, jsonObject.toBundle(FIREBASE_MAX_VALUE_LENGTH))
            } else {
                sendEvent(eventName, Bundle())
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG,"JSONException - Event=$eventName Properties=$propertiesJson", e)
        }
    }

    /**
     * Sends an empty Bundle when the object has no keys; otherwise converts it with the same
     * length limit.
     */
    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        if (properties.length() > 0) {
            Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$properties")
            sendEvent(eventName, properties.toBundle(FIREBASE_MAX_VALUE_LENGTH))
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    /**
     * A non-empty bundle is forwarded as is, without the length limit applied to JSON input.
     */
    fun trackEventWithBundle(eventName: String, bundle: Bundle) {
        if (!bundle.isEmpty) {
            Logging.log(TAG,"Firebase Track Event - Event=$eventName Properties=${bundle}")
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    /**
     * The name is passed through toFirebaseValidString before logging, and values in the bundle
     * are not checked.
     */
    private fun sendEvent(eventName: String, bundle: Bundle) {
        firebaseAnalytics?.logEvent(eventName.toFirebaseValidString(), bundle)
    }
}
