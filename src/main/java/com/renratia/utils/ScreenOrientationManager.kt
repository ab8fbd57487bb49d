/*
 * Maps a resource string to an ActivityInfo orientation constant through the enum, whose constant
 * names must equal the setting after trimming and upper-casing.
 */
package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Applies the orientation named by the "screenorientation" setting, such as "SENSOR_LANDSCAPE";
 * an unknown name means SENSOR.
 */
object ScreenOrientationManager {

    enum class ScreenOrientation(val activityInfoOrientation: Int) {
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    @JvmStatic
    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        // " sensor_landscape " becomes SENSOR_LANDSCAPE. A missing resource reads as "", which
        // matches no constant and falls back to SENSOR.
        val name = ResourceUtil.getResourceString(activity, "screenorientation").trim().uppercase()
        return ScreenOrientation.values().firstOrNull { it.name == name } ?: ScreenOrientation.SENSOR
    }

    @JvmStatic
    fun setScreenOrientation(activity: Activity) {
        activity.requestedOrientation = getPreferredScreenOrientation(activity).activityInfoOrientation
    }
}
