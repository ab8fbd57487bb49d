/*
 * Wraps one MixpanelAPI instance in a process-wide object so the app can identify users, register
 * super properties, time and track events, and flush queued data. initializeMixPanelWithToken must
 * run first. Until then, calls that use the safe-call operator do nothing beyond their logging,
 * while reading distinctID throws. Properties arrive as JSON strings or as a JSONObject and are
 * passed on to MixpanelAPI.track.
 */
package com.renratia.plugin

import android.content.Context

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.Logging

import org.json.JSONException
import org.json.JSONObject

object Mixpanel {
    /**
     * Can be read from outside but assigned only inside this object.
     */
    var TAG = "Mixpanel"
        private set
    private var mixpanelAPI: MixpanelAPI? = null

    /**
     * The getter uses !!, so it throws NullPointerException before initialization. Before then the
     * setter still logs but does nothing else.
     */
    var distinctID: String?
        get() = mixpanelAPI!!.distinctId
        set(distinctID) {
            Logging.log(TAG, "Setting mixpanelAPI distinct id..")
            mixpanelAPI?.identify(distinctID)
        }

    /**
     * Malformed JSON is logged, and no super properties are registered.
     */
    fun registerSuperProperties(propertiesJson: String) {
        try {
            val superProperties = JSONObject(propertiesJson)
            Logging.log(TAG, "Mixpanel super properties were received.\nSetting mixpanelAPI super properties..")
            mixpanelAPI?.registerSuperProperties(superProperties)
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException", e)
        }

    }

    /**
     * Each call replaces the stored instance.
     */
    fun initializeMixPanelWithToken(context: Context, token: String) {
        mixpanelAPI = MixpanelAPI.getInstance(context, token)
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Track Event - Event='$eventName'")
        mixpanelAPI?.track(eventName,null)
    }

    fun timeEvent(event: String) {
        Logging.log(TAG, "Time Event - Event='$event'")
        mixpanelAPI?.timeEvent(event)
    }

    /**
     * A blank string such as "  " tracks the event with no properties, and "{"level":3}" tracks it
     * with that one property. Text that is not a JSON object is logged, and the event is not
     * tracked at all.
     */
    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            if (propertiesJson.isNotBlank()) {
                val properties = JSONObject(propertiesJson)
                Logging.log(TAG, "Track Event - Event='$eventName' Properties='$properties")
                mixpanelAPI?.track(eventName, properties)
            } else {
                mixpanelAPI?.track(eventName)
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException", e)
        }

    }

    /**
     * Asks MixpanelAPI to send its queued data now.
     */
    fun sendCachedData() {
        mixpanelAPI?.flush()
    }

    /**
     * length() counts top-level keys, so an empty JSONObject takes the plain track path.
     */
    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        if (properties.length() > 0) {
            Logging.log(TAG, String.format("Track Event - Event='%s' Properties='%s", eventName, properties))
            mixpanelAPI?.track(eventName, properties)
        } else {
            mixpanelAPI?.track(eventName)
        }
    }
}
