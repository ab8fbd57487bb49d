/*
 * Checks that the game activity routes Back through its listener, drives the Unity player from
 * lifecycle and EventBus events, and that a session gets an App Closed event with a positive
 * duration. Calls to the player are observed in its log.
 */
package com.renratia

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.events.Events
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

class GameActivityTest : AppTest() {
    @Test
    fun backGoesToTheListenerFirst() {
        val game = startGame()
        // consume is read on each press, so one listener covers both outcomes.
        var consume = true
        game.setBackButtonListener(object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed() = consume
        })
        game.onBackPressed()
        assertFalse(game.isFinishing)
        consume = false
        game.onBackPressed()
        assertTrue(game.isFinishing)

        val plain = startGame()
        plain.onBackPressed()
        assertTrue(plain.isFinishing)
    }

    class Recorder {
        val events = mutableListOf<Any>()
        @Subscribe fun on(event: Events.OnLifecycleEvent) { events += event.event }
        @Subscribe fun on(event: Events.OnActivityResultEvent) { events += event.requestCode }
    }

    @Test
    fun unityPlayerFollowsLifecycleAndPauseEvents() {
        // Registered before the game starts, so the game's RESUME is recorded.
        val recorder = Recorder().also { EventBus.getDefault().register(it) }
        val game = startGame()
        assertEquals("resume", unityLog().last())
        EventBus.getDefault().post(Events.PauseUnityEvent())
        assertEquals("pause", unityLog().last())
        EventBus.getDefault().post(Events.ResumeUnityEvent())
        assertEquals("resume", unityLog().last())
        game.startActivityForResult(Intent("pick"), 5)
        shadowOf(game).receiveResult(Intent("pick"), Activity.RESULT_OK, null)
        // Ending the activities here, not in @After, lets the test see quit and DESTROY; @After
        // then skips the destroyed activities.
        endActivities()
        EventBus.getDefault().unregister(recorder)
        assertEquals("quit", unityLog().last())
        // The expected order is RESUME from the start, then the request code 5 of the result, then
        // PAUSE and DESTROY from ending the game.
        assertEquals(listOf(Events.Lifecycle.RESUME, 5, Events.Lifecycle.PAUSE, Events.Lifecycle.DESTROY), recorder.events)
    }

    @Test
    @Config(qualifiers = "mcc999")
    fun appClosedIsTimedFromFirstStartToLastStop() {
        // Storage permission, an external dir and the OBB file let the mcc999 launch, which checks
        // for an expansion file, get past every check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir("sdcard")
        File(app.obbDir, "main.1.com.renratia.obb").writeText("data")
        startGame()
        // Sleeps so that the session lasts a measurable time before the last stop.
        Thread.sleep(20)
        endActivities()
        val closed = trackedEvents("App Closed").getValue("App Closed")
        assertTrue(closed.getJSONObject("properties").getDouble("\$duration") > 0)
    }
}
