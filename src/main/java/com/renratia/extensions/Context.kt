/*
 * Extension functions on Activity that read the activity's manifest meta-data, find a content
 * container view, show dialogs and toasts, and check a Configuration orientation against the
 * preferred screen orientation. Each call stands alone and keeps no state. supportsOrientation
 * reads the screenOrientation property, which asks ScreenOrientationManager on every read.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ScreenOrientationManager.ScreenOrientation
import com.renratia.utils.ViewUtil

/**
 * Looks up this activity's own ActivityInfo by componentName. It returns null, after logging, when
 * the package manager cannot find the component, and it may also return null when the manifest
 * declares no meta-data for the activity.
 */
fun Activity.getMetaData(): Bundle? {
    try {
        return packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
    } catch (e: PackageManager.NameNotFoundException) {
        Logging.logErrorWithException("Activity.getMetaData", "Exception while fetching metadata", e)
        return null
    }
}

/**
 * Starts from the android.R.id.content view, lets ViewUtil pick a leaf view beneath it, and
 * returns that leaf's parent. The cast throws ClassCastException if that parent is not a
 * ViewGroup.
 */
fun Activity.getRootContainer(): ViewGroup {
    val activityRootView = findViewById<ViewGroup>(android.R.id.content)
    val leafView = ViewUtil.getLeafView(activityRootView)
    return leafView.parent as ViewGroup
}

/**
 * The dialog cannot be cancelled by default, so back presses and outside touches do nothing and
 * the user must press one of the two buttons. A null title shows no title. The button lambdas
 * ignore the dialog and which arguments and only run the callbacks.
 */
fun Activity.alertYesOrNo(title: String?, message: String, yesLabel: String, onYes: () -> Unit, noLabel: String, onNo: () -> Unit, cancelable: Boolean = false, theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(yesLabel) { dialog, which -> onYes.invoke() }
            .setNegativeButton(noLabel) { dialog, which -> onNo.invoke() }
            .create()
            .show()
}

/**
 * Single-button form of alertYesOrNo, with the one action placed in the neutral button slot.
 */
fun Activity.alertNeutral(title: String, message: String, buttonLabel: String, onClick: () -> Unit, cancelable: Boolean = false, theme : Int = R.style.RenraTiaTheme_Dialog){
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNeutralButton(buttonLabel) { dialog, which -> onClick.invoke() }
            .create()
            .show()
}

fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT){
    Toast.makeText(this, message, duration).show()
}

val Activity.screenOrientation: ScreenOrientation
    get() = ScreenOrientationManager.getPreferredScreenOrientation(this)

/**
 * Takes a Configuration orientation; one other than portrait or landscape, such as undefined,
 * counts as supported.
 */
fun Activity.supportsOrientation(orientation : Int): Boolean {
    val preferredScreenOrientation = screenOrientation
    // Example: with preferred SENSOR_PORTRAIT, ORIENTATION_PORTRAIT gives true and
    // ORIENTATION_LANDSCAPE gives false. SENSOR accepts both.
    return when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> {
            preferredScreenOrientation == ScreenOrientation.SENSOR ||
                    preferredScreenOrientation == ScreenOrientation.SENSOR_PORTRAIT ||
                    preferredScreenOrientation == ScreenOrientation.PORTRAIT
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
            preferredScreenOrientation == ScreenOrientation.SENSOR ||
                    preferredScreenOrientation == ScreenOrientation.SENSOR_LANDSCAPE ||
                    preferredScreenOrientation == ScreenOrientation.LANDSCAPE
        }
        else -> {
            true
        }
    }
}
