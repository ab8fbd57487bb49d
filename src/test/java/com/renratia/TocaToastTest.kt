/*
 * Times the game's toast overlay on the main looper's virtual clock. A toast is expected to be
 * fully faded in by 400 ms and to stay about two seconds. A new message that arrives while a toast
 * is shown reuses the same views and restarts the timer, while one that arrives during the
 * fade-out replaces the fading toast. ToastIcon.NONE hides the icon.
 */
package com.renratia

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renratia.view.TocaToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class TocaToastTest : AppTest() {
    /**
     * idleFor advances the paused main looper's clock and runs everything that falls due, so fades
     * and delayed removal happen in a fixed order.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun messageFadesInStaysTwoSecondsAndIsReusedWhileShown() {
        val game = startGame()
        TocaToast.getInstance().toastMessage(game, "Saved", TocaToast.ToastIcon.OK, 0)
        pass(400)
        val message = game.findViewById<TextView>(R.id.toca_toast_message)
        val icon = game.findViewById<ImageView>(R.id.toca_toast_icon)
        assertEquals("Saved", message.text)
        assertEquals(R.drawable.toast_ok, shadowOf(icon.drawable).createdFromResId)
        assertEquals(1f, (message.parent as View).alpha)
        assertNotNull(message.typeface)

        // At 1.4 s the first toast is still shown. The second message, checked 1.5 s later, is in
        // the same views, which shows its timer restarted, and it is gone 1 s after that.
        pass(1000)
        TocaToast.getInstance().toastMessage(game, "Failed", TocaToast.ToastIcon.FAIL, 0)
        pass(1500)
        assertSame(message, game.findViewById(R.id.toca_toast_message))
        assertEquals("Failed", message.text)
        assertEquals(R.drawable.toast_fail, shadowOf(icon.drawable).createdFromResId)
        pass(1000)
        assertNull(game.findViewById(R.id.toca_toast_message))
    }

    @Test
    fun messageDuringFadeOutReplacesTheFadingOne() {
        val game = startGame()
        TocaToast.getInstance().toastMessage(game, "Saved", TocaToast.ToastIcon.OK, 0)
        pass(400)
        val first = game.findViewById<View>(R.id.toca_toast_message).parent as View
        pass(1500)
        // Step to the first frame of the fade-out.
        repeat(100) { if (first.alpha == 1f) shadowOf(Looper.getMainLooper()).runOneTask() }
        TocaToast.getInstance().toastMessage(game, "Failed", TocaToast.ToastIcon.FAIL, 0)
        pass(1000)
        assertEquals("Failed", game.findViewById<TextView>(R.id.toca_toast_message).text)
    }

    @Test
    fun messageWithoutIconHidesIt() {
        val game = startGame()
        TocaToast.getInstance().toastMessage(game, "Hello", TocaToast.ToastIcon.NONE, 0)
        pass(400)
        assertEquals(View.GONE, game.findViewById<ImageView>(R.id.toca_toast_icon).visibility)
    }
}
