/*
 * Groups the event types passed between components. Marker classes carry no data, enums name
 * cross-promo actions and lifecycle stages, and data classes carry forwarded Activity callback
 * arguments.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {
    class PauseUnityEvent
    class ResumeUnityEvent

    enum class CrossPromoAction {
        PROMO,
        GROWNUPS,
        SETTINGS,
        ENABLE
    }

    enum class Lifecycle {
        RESUME,
        PAUSE,
        DESTROY
    }

    class OnUIChangedEvent

    class RemoveOverlayEvent

    /**
     * Each action is paired with an on/off flag, and url is optional.
     */
    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String = "")

    /**
     * Refers to the nested Lifecycle enum above, not the androidx one.
     */
    data class OnLifecycleEvent(val event: Lifecycle)
    data class OnConfigurationChangedEvent(val  newConfig: Configuration)
    data class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data : Intent?)
    data class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<out String>, val grantResults: IntArray)
}
