/*
 * Tests the in-game web view overlay. It covers the query parameters added to the page and the
 * pause and resume sent to the game. It also covers every way the overlay closes: its page script,
 * the close button, back, activity teardown, a failed main-page load and a forwarded custom link.
 * Without a connection no view opens, the game gets the close callback and a toast is shown. The
 * last test fixes the property defaults and the Parcel round trip.
 */
package com.renratia

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Parcel
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.view.TocaWebView
import com.renratia.view.TocaWebViewProperties
import com.renratia.view.WebViewJavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class TocaWebViewTest : AppTest() {
    /**
     * OnNewsClosed is the name of the callback the game receives when the view closes, as the
     * no-connection test shows.
     */
    private val props = TocaWebViewProperties.Builder("http://localhost/news").callbackDidDisappear("OnNewsClosed")
        .forwardNonHttpLinks(true).nativeCloseButton(true).startPos(true).build()

    /**
     * Returns null when no web view was added, for example without a connection.
     */
    private fun show(game: RenraTiaGameActivity): WebView? {
        TocaWebView().show(game, props, null)
        idle()
        return game.findViewById(R.id.tocawebview_webview)
    }

    private fun toastText(game: RenraTiaGameActivity) = game.findViewById<TextView>(R.id.toca_toast_message)?.text

    @Test
    fun pageIsShownWithParametersAndClosedByItsScript() {
        val game = startGame()
        // lastLoadedUrl holds the parameters added to the URL. showHomeButton=true comes from the
        // default appendHomeButtonParam, and lang is language-country from the default locale, for
        // example en-US.
        val page = Uri.parse(shadowOf(show(game)).lastLoadedUrl)
        assertEquals("true", page.getQueryParameter("showHomeButton"))
        assertEquals("${Locale.getDefault().language}-${Locale.getDefault().country}", page.getQueryParameter("lang"))
        // Showing the view pauses the game and closing it resumes the game, as the last entry of
        // unityLog shows.
        assertEquals("pause", unityLog().last())
        (shadowOf(game.findViewById<WebView>(R.id.tocawebview_webview)).getJavascriptInterface("TocaGrowTool") as WebViewJavascriptInterface).close()
        idle()
        assertNull(game.findViewById(R.id.tocawebview_webview))
        assertEquals("resume", unityLog().last())
    }

    @Test
    fun closeButtonBackAndDestroyCloseIt() {
        val game = startGame()
        show(game)
        game.findViewById<android.view.View>(R.id.tocawebview_close).performClick()
        idle()
        assertNull(game.findViewById(R.id.tocawebview_webview))
        show(game)
        game.onBackPressed()
        idle()
        assertNull(game.findViewById(R.id.tocawebview_webview))
        // Back closes only the overlay and leaves the activity running.
        assertFalse(game.isFinishing)
        show(game)
        endActivities()
        assertNull(game.findViewById(R.id.tocawebview_webview))
    }

    @Test
    fun loadErrorOfThePageItselfClosesWithAToast() {
        val game = startGame()
        val web = show(game)!!
        val client = shadowOf(web).webViewClient
        // A failed sub-resource such as a stylesheet leaves the view open. Only an error for the
        // loaded page URL closes it and shows the can't-load toast.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost/news/style.css")
        idle()
        assertNotNull(game.findViewById(R.id.tocawebview_webview))
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", shadowOf(web).lastLoadedUrl)
        idle()
        assertNull(game.findViewById(R.id.tocawebview_webview))
        assertEquals(app.getString(R.string.web_cant_load_url), toastText(game))
    }

    @Test
    fun withoutConnectionTheGameIsToldAndAToastShown() {
        val game = startGame()
        // With no active network, show adds no view, but the game still receives OnNewsClosed(ok).
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertNull(show(game))
        assertEquals(app.getString(R.string.no_internet_connection), toastText(game))
        assertEquals("UnitySendMessage TocaGrowTool.OnNewsClosed(ok)", unityLog().last())
    }

    @Test
    fun nonHttpLinkIsForwardedToTheGame() {
        val game = startGame()
        val web = show(game)!!
        // With forwardNonHttpLinks on, a non-HTTP URL is sent to the game as OnWebViewCustomLink
        // and the view closes.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tocagame://shop")
        idle()
        assertTrue(unityLog().contains("UnitySendMessage TocaGrowTool.OnWebViewCustomLink(tocagame://shop)"))
        assertNull(game.findViewById(R.id.tocawebview_webview))
    }

    @Test
    fun propertiesHaveDefaultsAndSurviveAParcel() {
        val defaults = TocaWebViewProperties.Builder("http://localhost/").build()
        // precheckServer and appendHomeButtonParam default to true, and the other three flags
        // default to false.
        assertEquals(listOf(false, true, true, false, false), listOf(defaults.forwardNonHttpLinks, defaults.precheckServer,
            defaults.appendHomeButtonParam, defaults.startPos, defaults.nativeCloseButton))
        val startAt = TocaWebViewProperties.Builder("http://localhost/").appendHomeButtonParameter(false).startPos(true).build()
        assertEquals(false to true, startAt.appendHomeButtonParam to startAt.startPos)
        val parcel = Parcel.obtain()
        props.writeToParcel(parcel, 0)
        // Rewound before reading, because writing leaves the position at the end.
        parcel.setDataPosition(0)
        assertEquals(props.toString(), TocaWebViewProperties.CREATOR.createFromParcel(parcel).toString())
    }
}
