/*
 * Shared harness for the Robolectric tests. Each test starts by resetting static singletons, and
 * every activity started through start is recorded so that endActivities can take it through
 * pause, stop and destroy, newest first. Helpers read private fields by reflection, drain the main
 * looper, find the activity an activity started, and poll Mixpanel's database, because analytics
 * are written on other threads.
 */
package com.renratia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.adjust.sdk.Adjust
import com.mixpanel.android.mpmetrics.MPConfig
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.plugin.Mixpanel
import com.renratia.view.TocaToast
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Base of the tests: starts activities as Android does and ends them after each test, and resets
 * the process-wide state that Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Filled by start; endActivities walks it newest first, so a game started from the launcher
     * ends before the launcher does.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetProcessState() {
        // Static state survives between tests in one process, so the platform that a launch sets
        // is put back to its default here.
        TocaConfiguration.platform = TocaConfiguration.Platform.Unknown
        Logging.enableDebugging()
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        setStatic(Mixpanel::class.java, "mixpanelAPI", null, Mixpanel)
        setStatic(Adjust::class.java, "defaultInstance", null)
        setStatic(TocaToast::class.java, "_instance", null)
        // Offline mode and a loopback server keep the analytics SDKs from sending anything off the
        // test machine.
        Adjust.setOfflineMode(true)
        MPConfig.getInstance(app).setServerURL("http://127.0.0.1:9")
    }

    @After
    fun endActivities() {
        // Activities that are already destroyed are skipped, so a test may call endActivities
        // itself and the @After call still works.
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        idle()
    }

    /**
     * getField looks only at fields declared by the owner's runtime class, not at inherited ones.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    fun setStatic(type: Class<*>, name: String, value: Any?, owner: Any? = null) = field(type, name).set(owner, value)

    fun getField(owner: Any, name: String): Any? = field(owner.javaClass, name).get(owner)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup runs create, start, postCreate, resume and visible. Idling afterwards lets the work
     * the activity posted finish before the test looks.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get().also { idle() }

    /** The launcher's intent, as Android's launcher sends it. */
    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, RenraTiaMainActivity::class.java.name)

    fun launch(intent: Intent = launcherIntent()) = start(RenraTiaMainActivity::class.java, intent)

    fun screen(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    /** The activity the given one started, if any: the intent that names one. */
    fun startedActivity(activity: Activity): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null }

    /** Starts the game as the launcher does once the licence check has passed. */
    fun startGame(intent: Intent = launcherIntent()): RenraTiaGameActivity {
        val launcher = launch(intent)
        // Completing the licence step directly moves the launcher on without waiting for a licence
        // answer; idle then lets it start the game.
        launcher.onFragmentComplete(LicenseComplete())
        idle()
        // The launcher's own intent, extras and flags included, starts the game, so the game
        // receives what the launcher passed on.
        return start(RenraTiaGameActivity::class.java, startedActivity(launcher)!!)
    }

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun unityLog() = logs("UnityPlayer")

    /** The events Mixpanel has stored for sending, by name, once all the given ones are there. */
    fun trackedEvents(vararg names: String): Map<String, JSONObject> {
        // Polls up to 100 times at 50 ms, about five seconds, because Mixpanel writes from its own
        // thread.
        repeat(100) {
            val file = app.getDatabasePath("mixpanel")
            // The database and its table appear once Mixpanel's worker has written.
            if (file.exists()) runCatching {
                // Any failure while the database or its table is still being created counts as not
                // yet written, and the read is retried.
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT data FROM events", null).use { cursor ->
                        List(cursor.count) { cursor.moveToNext(); JSONObject(cursor.getString(0)) }
                    }
                }
            }.getOrNull()?.associateBy { it.getString("event") }?.let { if (it.keys.containsAll(names.toList())) return it }
            Thread.sleep(50)
        }
        throw AssertionError("Mixpanel has not stored ${names.toList()}")
    }
}
