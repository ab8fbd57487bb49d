/*
 * Drives the launcher through its check sequence: storage permission, then licence, then the
 * expansion file where the resources ask for one, before it starts the game and finishes. Resource
 * qualifiers swap the settings. The default set targets Google Play with a licence check and no
 * analytics; mcc999 turns on the expansion check, landscape orientation and analytics; mcc998 is
 * off Google Play and landscape-only. The tests also cover copying preferences, test-kit extras,
 * and the posting of activity and permission results on the EventBus.
 */
package com.renratia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.ActivityHandler
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.extensions.supportsOrientation
import com.renratia.plugin.Mixpanel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

class LaunchTest : AppTest() {
    /**
     * Granting the permission up front makes PermissionsFragment complete at once, so the launch
     * goes straight to the licence step.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun launchAsksPermissionThenRefusesUnlicensedGame() {
        val activity = launch()
        assertTrue(screen(activity) is PermissionsFragment)
        // The fragment asks through the activity, so Robolectric records the request there.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        // A denial still moves on, since any answer to this request code completes the step.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Running a single task puts LicenseFragment on screen without yet delivering the licence
        // answer, so its spinner can be seen before idle delivers the answer.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val licence = screen(activity) as LicenseFragment
        assertEquals(View.VISIBLE, licence.requireView().visibility)
        idle()
        assertEquals(View.GONE, licence.requireView().visibility)
        // With the default resources the licence check refuses; the dialog's neutral button is the
        // only way on, and it closes the launcher without starting the game.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.license_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertNull(startedActivity(activity))
    }

    @Test
    fun recreatedLauncherRunsTheChecksOnce() {
        // recreate destroys and rebuilds the launcher as a configuration change does, and the log
        // count shows that the permission step is not run again.
        val controller = Robolectric.buildActivity(RenraTiaMainActivity::class.java, launcherIntent()).setup().recreate()
        idle()
        assertEquals(1, logs(RenraTiaMainActivity.TAG).count { it == "Permissions check complete" })
        // Built directly rather than through start, so it is not in the harness's list and must be
        // ended here.
        controller.pause().stop().destroy()
    }

    @Test
    fun grantedPermissionGoesStraightToLicence() {
        grantStorage()
        val activity = launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(screen(activity) is LicenseFragment)
    }

    @Test
    fun licensedLaunchStartsGameWithExtras() {
        // Extras on the launcher intent must reach the game intent.
        val activity = launch(launcherIntent().putExtra("level", "3"))
        activity.onFragmentComplete(LicenseComplete())
        idle()
        val game = startedActivity(activity)!!
        assertEquals(RenraTiaGameActivity::class.java.name, game.component!!.className)
        assertEquals("3", game.getStringExtra("level"))
        // The game starts with CLEAR_TOP, while the launcher finishes and removes its check
        // screen.
        assertTrue(game.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
        assertNull(screen(activity))
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun expansionFileIsCheckedWhenTheAppUsesOne() {
        grantStorage()
        ShadowEnvironment.addExternalDir("sdcard")
        // Deleted first so that the first launch finds no expansion file; the second launch finds
        // the one written below.
        val obb = File(app.obbDir, "main.1.com.renratia.obb").apply { delete() }
        val missing = launch()
        missing.onFragmentComplete(LicenseComplete())
        idle()
        assertTrue(screen(missing) is ExpansionFragment)
        // The missing-file message names the full path, and the launch stops at the expansion
        // screen.
        assertTrue(logs(RenraTiaMainActivity.TAG).any { it.contains("Expansion file missing") && it.contains(obb.path) })
        assertNull(startedActivity(missing))

        obb.writeText("data")
        val present = launch()
        present.onFragmentComplete(LicenseComplete())
        idle()
        assertEquals(RenraTiaGameActivity::class.java.name, startedActivity(present)!!.component!!.className)
    }

    @Test
    @Config(qualifiers = "mcc998")
    fun noLicenceCheckOffGooglePlay() {
        grantStorage()
        val activity = launch()
        // Off Google Play the platform stays at the Unknown the harness set, no licence dialog
        // appears, and the game starts at once.
        assertEquals(TocaConfiguration.Platform.Unknown, TocaConfiguration.platform)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(RenraTiaGameActivity::class.java.name, startedActivity(activity)!!.component!!.className)
    }

    @Test
    fun configurationIsReadFromResources() {
        launch()
        assertEquals(TocaConfiguration.Platform.GooglePlay, TocaConfiguration.platform)
        assertEquals("placeholder", TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
        assertEquals("", TocaConfiguration.MIXPANEL_TOKEN)
        assertFalse(TocaConfiguration.USES_APK_EXPANSION)
        assertEquals("SENSOR", TocaConfiguration.SCREEN_ORIENTATION)
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun orientationFollowsTheSetting() {
        val activity = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertFalse(activity.supportsOrientation(1))
        assertTrue(activity.supportsOrientation(2))
        assertTrue(activity.supportsOrientation(0))
    }

    @Test
    @Config(qualifiers = "mcc998")
    fun landscapeOnlyAppSupportsLandscape() {
        val activity = launch()
        assertTrue(activity.supportsOrientation(2))
        assertFalse(activity.supportsOrientation(1))
    }

    @Test
    fun firstRunCopiesGamePreferencesOnce() {
        // Values stored under the game activity's simple name are copied into the package-named
        // file; the expected map lists exactly the entries that arrive.
        app.getSharedPreferences(RenraTiaGameActivity::class.java.simpleName, Context.MODE_PRIVATE).edit()
            .putInt("i", 1).putFloat("f", 2f).putString("s", "x").putBoolean("b", true).commit()
        launch()
        val ours = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        assertEquals(mapOf("i" to 1, "f" to 2f, "s" to "x"), ours.all)

        // A key added after the first launch is not copied by a later one.
        app.getSharedPreferences(RenraTiaGameActivity::class.java.simpleName, Context.MODE_PRIVATE).edit().putInt("new", 5).commit()
        launch()
        assertFalse(ours.contains("new"))
    }

    @Test
    fun testKitExtrasBecomePlayerPrefs() {
        // The preferences file that getSharedPreferenceName gives for package com.renratia under
        // Unity 5 or later.
        val prefs = app.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE)
        prefs.edit().putString("TocaTestKitIP", "old").putString("TocaTestKitPort", "kept").commit()
        // A numeric automatedtest extra is stored as the Int RenraTiaTestArray; the blank
        // ipaddress removes the stored IP but leaves the port, and deviceid is stored as
        // TocaTestDeviceId.
        launch(launcherIntent().putExtra("automatedtest", "8080").putExtra("ipaddress", " ").putExtra("deviceid", "dev-1"))
        assertEquals(8080, prefs.getInt("RenraTiaTestArray", 0))
        assertFalse(prefs.contains("TocaTestKitIP"))
        assertEquals("kept", prefs.getString("TocaTestKitPort", null))
        assertEquals("dev-1", prefs.getString("TocaTestDeviceId", null))
    }

    private fun mixpanelStarted() = getField(Mixpanel, "mixpanelAPI") != null

    /**
     * Reads Adjust's private handler, which stays null when Adjust has not been started.
     */
    private fun adjustHandler() = getField(Adjust.getDefaultInstance(), "activityHandler") as ActivityHandler?

    @Test
    fun analyticsStayOffWithoutSettings() {
        launch()
        assertTrue(logs("Fabric").isEmpty())
        assertFalse(mixpanelStarted())
        assertNull(adjustHandler())
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun analyticsStartFromSettingsAndAttributionReachesMixpanel() {
        launch()
        assertEquals(listOf("with Crashlytics"), logs("Fabric"))
        assertTrue(mixpanelStarted())
        val config = adjustHandler()!!.adjustConfig
        assertEquals("abcdefghijkl", config.appToken)
        // Calls the attribution listener that Adjust was configured with; the network becomes the
        // Mixpanel super property Network, and the missing campaign becomes an empty Campaign.
        config.onAttributionChangedListener.onAttributionChanged(AdjustAttribution().apply { network = "net" })
        // getInstance with the same token returns the instance whose super properties the launch
        // set.
        val superProperties = MixpanelAPI.getInstance(app, "test-token").superProperties
        assertEquals("net", superProperties.getString("Network"))
        assertEquals("", superProperties.getString("Campaign"))
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun skipFlagSkipsAllAnalyticsButAdjust() {
        launch(launcherIntent().putExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, true))
        assertTrue(logs("Fabric").isEmpty())
        assertFalse(mixpanelStarted())
        assertNotNull(adjustHandler())
    }

    class Recorder {
        val events = mutableListOf<Any>()
        @Subscribe fun on(event: Events.OnActivityResultEvent) { events += event }
        @Subscribe fun on(event: Events.OnRequestPermissionsResultEvent) { events += event }
    }

    @Test
    fun resultsArePostedOnTheEventBus() {
        val activity = launch()
        // Registered after the launch, so only the results this test sends are recorded.
        val recorder = Recorder().also { EventBus.getDefault().register(it) }
        val data = Intent("picked")
        activity.startActivityForResult(Intent("pick"), 3)
        shadowOf(activity).receiveResult(Intent("pick"), Activity.RESULT_OK, data)
        // Any request code and permission are relayed, not only those of the permission step.
        activity.onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        EventBus.getDefault().unregister(recorder)
        val result = recorder.events.filterIsInstance<Events.OnActivityResultEvent>().single()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(data, result.data)
        val permissions = recorder.events.filterIsInstance<Events.OnRequestPermissionsResultEvent>().single()
        assertEquals(7, permissions.requestCode)
        assertEquals("p", permissions.permissionNames.single())
    }
}
