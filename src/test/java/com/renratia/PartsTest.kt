/*
 * Unit tests for the smaller pieces of the app. They cover the video properties builder and its
 * Parcel round trip, the seek-bar controller over a VideoView, and the Tile click throttle and
 * dimming. They also cover three coroutine scopes, debug logging, loading classes by name, and the
 * Activity helper extensions. Most tests run inside an activity obtained from AppTest and read
 * view state through Robolectric shadows.
 */
package com.renratia

import android.app.Activity
import android.os.Parcel
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.renratia.concurrency.ClosableScope
import com.renratia.concurrency.LifecycleScope
import com.renratia.extensions.alertNeutral
import com.renratia.extensions.alertYesOrNo
import com.renratia.extensions.getMetaData
import com.renratia.extensions.getRootContainer
import com.renratia.extensions.supportsOrientation
import com.renratia.extensions.toast
import com.renratia.tocacamera.TocaCameraCoroutineScope
import com.renratia.utils.loadInstance
import com.renratia.video.VideoPlayerProperties
import com.renratia.view.TBMediaController
import com.renratia.view.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

class PartsTest : AppTest() {
    /**
     * Rewinds to position 0 before reading, because after writing the position sits at the end.
     * Comparing toString of the original and the copy then checks every field at once.
     */
    private fun parcelled(properties: VideoPlayerProperties): VideoPlayerProperties {
        val parcel = Parcel.obtain()
        properties.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return VideoPlayerProperties.CREATOR.createFromParcel(parcel)
    }

    @Test
    fun videoPropertiesHaveDefaultsMapAspectRatiosAndSurviveAParcel() {
        // The expected string fixes the builder's defaults: start at 0, full colour and alpha,
        // ASPECT_FIT, and every flag false.
        assertEquals("VideoPlayerProperties{movieUri='m.mp4', startPos=0, red=1.0, green=1.0, blue=1.0, alpha=1.0, aspectFit=ASPECT_FIT, " +
            "isAbsolutePath=false, showCloseButton=false, closeOnClick=false, showUi=false, closeOnFinish=false, removeIntroOverview=false}",
            VideoPlayerProperties.Builder("m.mp4").build().toString())
        // aspectFit takes an int. 3 maps to FILL, while an unrecognised 7 falls back to
        // ASPECT_FIT.
        assertEquals(VideoPlayerProperties.AspectRatio.FILL, VideoPlayerProperties.Builder("m").aspectFit(3).build().aspectRatio)
        assertEquals(VideoPlayerProperties.AspectRatio.ASPECT_FIT, VideoPlayerProperties.Builder("m").aspectFit(7).build().aspectRatio)
        // Every field except showUi gets a non-default value, so a field dropped by writeToParcel
        // or CREATOR shows up as a toString difference.
        val full = VideoPlayerProperties.Builder("/v.mp4").startPos(9).red(.1f).green(.2f).blue(.3f).alpha(.4f).aspectFit(2)
            .isAbsolutePath(true).showCloseButton(true).closeOnClick(true).showUi(false).closeOnFinish(true).removeIntroOverview(true).build()
        assertEquals(full.toString(), parcelled(full).toString())
    }

    @Test
    fun mediaControllerSeeksAndPausesWhileTracking() {
        val activity = launch()
        val parent = FrameLayout(activity)
        val video = VideoView(activity)
        val controller = TBMediaController(parent, video, activity)
        val bar = parent.findViewById<SeekBar>(R.id.mediacontroller_seekbar)
        // The bar runs from 0 to 1000 and stays disabled until a length is known, so moving it to
        // 200 leaves the video at 0.
        assertEquals(1000, bar.max)
        assertFalse(bar.isEnabled)
        bar.progress = 200
        assertEquals(0, video.currentPosition)
        // With 90 000 ms set, progress maps linearly: 500 of 1000 gives 45 000 ms.
        controller.setVideoLengthMillis(90_000)
        assertTrue(bar.isEnabled)
        bar.progress = 500
        assertEquals(45_000, video.currentPosition)
        val listener = shadowOf(bar).onSeekBarChangeListener
        video.start()
        // Starting a drag pauses playback. Stopping it resumes play only if the video was playing
        // before, so a paused video stays paused.
        listener.onStartTrackingTouch(bar)
        assertFalse(video.isPlaying)
        listener.onStopTrackingTouch(bar)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        video.pause()
        listener.onStartTrackingTouch(bar)
        listener.onStopTrackingTouch(bar)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
    }

    /**
     * Exposes lastClick and tileIsVisible so the test can set the last click time and query
     * visibility.
     */
    class TestTile : Tile() {
        fun clickedAt(time: Long) { lastClick = time }
        fun visible(activity: Activity) = tileIsVisible(activity)
    }

    @Test
    fun tileThrottlesClicksDimsWhenDisabledAndKnowsItsVisibility() {
        val game = startGame()
        val tile = TestTile()
        // With no view attached, setEnabled(false) leaves isEnabled true, and a fresh tile cannot
        // be clicked yet.
        tile.setEnabled(false, game)
        assertTrue(tile.isEnabled())
        assertFalse(tile.canBeClicked())
        // A click 1001 ms ago passes the throttle. canBeClicked then records a click itself, so an
        // immediate second call is refused.
        tile.clickedAt(System.currentTimeMillis() - 1001)
        assertTrue(tile.canBeClicked())
        assertFalse(tile.canBeClicked())

        // Once a view is attached, disabling takes effect. A click is refused even though the last
        // click is long past, and alpha drops to 0.5. Re-enabling restores alpha 1 and allows
        // clicks.
        tile.tile = ImageView(game).also { game.getRootContainer().addView(it) }
        tile.setEnabled(false, game)
        tile.clickedAt(0)
        assertFalse(tile.canBeClicked())
        assertEquals(0.5f, tile.tile!!.alpha)
        tile.setEnabled(true, game)
        assertEquals(1f, tile.tile!!.alpha)
        assertTrue(tile.canBeClicked())
        // Layout has to run before visibility can be judged. Moving the view to y 10 000 puts it
        // off screen.
        idle()
        assertTrue(tile.visible(game))
        tile.tile!!.y = 10_000f
        assertFalse(tile.visible(game))
    }

    @Test
    fun scopesCancelTheirCoroutines() {
        // Starts a job that ends only when cancelled, so isCancelled shows that the scope itself
        // cancelled it.
        fun CoroutineScope.waiting() = launch { awaitCancellation() }
        val closable = ClosableScope()
        val closed = closable.waiting()
        closable.onDestroy()
        assertTrue(closed.isCancelled)

        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        val lifecycleScope = LifecycleScope()
        // The owner is moved to CREATED before the observer is added. Moving it to DESTROYED must
        // then cancel the scope's jobs.
        owner.registry.currentState = Lifecycle.State.CREATED
        owner.registry.addObserver(lifecycleScope)
        val observed = lifecycleScope.waiting()
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(observed.isCancelled)

        val camera = TocaCameraCoroutineScope()
        val running = camera.waiting()
        camera.cancel()
        assertTrue(running.isCancelled)
        // The camera scope still accepts new jobs after cancel, so cancel ends its current
        // children without ending the scope.
        assertTrue(camera.waiting().isActive)
    }

    @Test
    fun loggingWritesOnlyWhileEnabled() {
        // Only log and logError calls made while debugging is on reach the log. logWarning after
        // disabling is dropped as well.
        Logging.disableDebugging()
        Logging.log("T", "a")
        Logging.logError("T", "b")
        assertTrue(logs("T").isEmpty())
        Logging.enableDebugging()
        Logging.log("T", "c")
        Logging.logError("T", "d", RuntimeException())
        Logging.disableDebugging()
        Logging.logWarning("T", "e")
        assertEquals(listOf("c", "d"), logs("T"))
    }

    @Test
    fun classesAreLoadedByName() {
        // loadInstance returns a new instance when the class exists and fits the requested type.
        // It returns null for a missing class or a type mismatch.
        assertEquals(StringBuilder::class.java, loadInstance("java.lang.StringBuilder", CharSequence::class.java)!!.javaClass)
        assertNull(loadInstance("com.renratia.NoSuchClass", Any::class.java))
        assertNull(loadInstance("java.lang.StringBuilder", Number::class.java))
    }

    @Test
    fun activityHelpers() {
        val game = startGame()
        var chosen = ""
        game.alertYesOrNo("Quit", "Sure?", "Yes", { chosen = "yes" }, "No", { chosen = "no" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // idle runs the work posted by the click before the callback's effect is checked.
        idle()
        assertEquals("no", chosen)
        game.alertNeutral("Note", "Done", "OK", { chosen = "ok" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("ok", chosen)
        game.toast("Hi")
        assertEquals("Hi", ShadowToast.getTextOfLatestToast())
        // getRootContainer is the content view, getMetaData gives null for this app, and both
        // orientation values are accepted.
        assertSame(game.findViewById(android.R.id.content), game.getRootContainer())
        assertNull(game.getMetaData())
        assertTrue(game.supportsOrientation(1) && game.supportsOrientation(2))
    }
}
