/*
 * Walks the launch one main-looper task at a time. After each task it checks for a changed screen,
 * a new permission request, a newly shown dialog and a started activity, and it stops once the
 * looper is idle. It then presses the neutral button of the last dialog seen, if any, and reports
 * whether the launcher activity is finishing.
 */
package com.renratia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric, its host here, as Android's launcher does, and prints what the
 * user gets at each step; a permission request is answered as the user would: grant.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun say(text: String) = println("[app] $text")

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        say("Launcher sends MAIN/LAUNCHER to ${launcher.name}")
        intent.setClassName(launcher.packageName, launcher.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.name) as Class<Activity>
        // setup() takes the activity through create, start and resume. The cast requires the
        // launcher to be a FragmentActivity.
        val activity = Robolectric.buildActivity(type, intent).setup().get() as FragmentActivity
        val looper = shadowOf(Looper.getMainLooper())
        var seen = listOf<Any?>()
        var dialog: Dialog? = null
        var answered: Any? = null
        var started = false
        while (true) {
            val screen = activity.supportFragmentManager.findFragmentById(R.id.main_container)
            val spinner = (screen?.view?.visibility == View.VISIBLE)
            // The fragment and its view's visibility are printed only when that pair changes, so
            // each state appears once.
            if (listOf(screen, spinner) != seen) {
                seen = listOf(screen, spinner)
                say("Screen: ${screen?.javaClass?.simpleName ?: "none"}" + if (spinner) ", spinner shown" else "")
            }
            // answered keeps the last handled request by identity, so each request is granted only
            // once even though lastRequestedPermission keeps returning it.
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                say("Permission request: ${request.requestedPermissions.joinToString()}; the user grants it")
                // The grant is recorded on the application first, so permission checks agree with
                // the result then passed to the activity.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val latest = ShadowDialog.getLatestDialog()
            if (latest != null && latest !== dialog && latest.isShowing) {
                dialog = latest
                val title = latest.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                val message = latest.findViewById<TextView>(android.R.id.message)?.text
                // android.R.id.button3 is an AlertDialog's neutral button.
                val button = latest.findViewById<Button>(android.R.id.button3)
                say("Dialog: \"$title\" - \"$message\" [${button?.text}]")
            }
            // nextStartedActivity removes each started intent from Robolectric's queue, so each
            // start is printed once.
            shadowOf(activity).nextStartedActivity?.component?.let {
                started = true
                say("Activity started: ${it.className}")
            }
            // The checks run before every task and once more after the last one, so state left by
            // the final task is still reported.
            if (looper.isIdle) break
            looper.runOneTask()
        }
        dialog?.findViewById<Button>(android.R.id.button3)?.let {
            say("The user presses ${it.text}")
            it.performClick()
            // Runs whatever the click posted before the finishing state is read.
            looper.idle()
        }
        say("Launcher screen finishing: ${activity.isFinishing}; game activity started: $started")
    }
}
