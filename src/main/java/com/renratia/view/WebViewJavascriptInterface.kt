/*
 * WebView calls close on its own thread, not the main thread, and close passes the call straight
 * to the listener.
 */
package com.renratia.view

import android.webkit.JavascriptInterface

/**
 * Lets the page's script close the web view: TocaGrowTool.close().
 */
class WebViewJavascriptInterface(private val listener: TocaWebView.OnJavascriptEventListener) {

    @JavascriptInterface
    fun close() {
        listener.onJavascriptCloseEvent()
    }
}
