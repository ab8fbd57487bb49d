/*
 * Shows a full-screen web page over the game activity and tears it down again. show() can first
 * check connectivity, then registers on the default EventBus, takes over the activity's back
 * button, posts a pause event, and on the UI thread inflates the layout, configures the WebView
 * and loads the URL with extra query parameters. Every way out funnels into destroy(), which
 * undoes those steps, notifies the listener and posts resume events. The ways out are the close
 * button, a JavaScript close call, the back button, a forwarded non-http link, a failed main-page
 * load and a lifecycle DESTROY event. The nested client decides which load errors end the session.
 */
package com.renratia.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The TocaWebView notifies the WebViewListener when we close the dialog.
 */
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {

    /**
     * Notified from destroy() after the view fields are cleared; the UI-thread removal of the view
     * may still be pending at that moment.
     */
    public interface TocaWebViewListener {
        void onWebViewClose();
    }

    private static final  String TAG = "TocaWebView";

    /**
     * Inflated layout holding the curtain, close button and WebView; it is added to the activity's
     * root container in show() and removed and nulled only inside destroy()'s UI-thread task.
     */
    private ViewGroup    mWebViewRootContainer;
    private View         mSurfaceCurtain;
    private WebView      mWebView;
    private ImageButton  mCloseButton;
    /**
     * Activity given to show(); destroy()'s UI-thread task sets it to null, and that task checks
     * it first so view removal happens at most once.
     */
    private Activity mContext;

    private TocaWebViewListener  listener;

    private boolean finished;
    /**
     * Updated only by onLifecycleEvent from PAUSE and RESUME events.
     */
    private boolean activityPaused;

    /**
     * Options for the current session; the web client callbacks and toastFailAndAbort read it, so
     * show() assigns it before anything that could trigger them.
     */
    private TocaWebViewProperties mProps;

    public TocaWebView() {
        finished = false;
        activityPaused = false;
    }

    /**
     * Reports a failed precheck with a failure toast and sends callbackDidDisappear to the
     * TocaGrowTool receiver with "ok", so the caller learns the view is gone even though nothing
     * was shown. It runs before EventBus registration and the pause event, so there is nothing to
     * undo.
     */
    private void toastFailAndAbort(@NonNull final Activity parent, @NonNull final String message) {

        TocaToast.getInstance().toastMessage(parent,
                message,
                TocaToast.ToastIcon.FAIL,
                0);

        UnityMessenger.sendMessage("TocaGrowTool",
                mProps.callbackDidDisappear, "ok");
    }

    /**
     * When root is null, inflate returns the layout's own top view; when root is non-null, inflate
     * attaches the layout to root and returns root itself, which is then what gets added to the
     * activity's root container.
     */
    public void show(@NonNull final Activity parent, @NonNull final TocaWebViewProperties props, @Nullable final ViewGroup root) {
        Logging.log(TAG, "TocaWebView.show");
        mContext = parent;
        mProps = props;

        // Only when precheckServer is set: with no network the call returns after a toast, and
        // nothing is registered, paused or inflated on that path.
        if(mProps.precheckServer) {
            if (!hasConnection(mContext)) {
                toastFailAndAbort(mContext, mContext.getString(R.string.no_internet_connection));
                return;
            }

            if (!pingServer(mProps.url)) {
                //Toast and abort.
                toastFailAndAbort(mContext, mContext.getString(R.string.web_cant_load_url));
                return;
            }
        }

        //Subscribe.
        EventBus.getDefault().register(this);

        // Registration lets onLifecycleEvent receive activity events; taking over the back button
        // makes the next back press close the web view instead of reaching the activity.
        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mContext).setBackButtonListener(this);
        }

        // The pause is posted on the calling thread before the UI work is queued, so the game is
        // paused even while inflation is still pending.
        pauseUnity();
        mContext.runOnUiThread(new Runnable() {

            @Override
            @SuppressLint("AddJavascriptInterface")
            public void run() {

                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root);
                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);

                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);
                // Without nativeCloseButton the button is hidden and the session ends only through
                // the JavaScript bridge, a forwarded link, the back button, a load error or a
                // DESTROY event.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }

                // Remote debugging of page content is enabled only in debug builds and on KitKat
                // or later, where this static API exists; the setting applies process-wide to
                // every WebView.
                if (Logging.isDebuggingEnabled() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "Enabling debugging");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Clearing the cache, disk files included, makes each show() fetch the page
                // afresh; JavaScript, DOM storage and databases are enabled for the page's script,
                // and multiple-window support is off.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Allowing mixed content for WebView");
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    mWebView.getSettings().setAllowContentAccess(true);
                }

                //Handle Javascript communicatoin.
                mWebView.addJavascriptInterface(new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                    // Called through WebViewJavascriptInterface, which page script reaches under
                    // the name TocaGrowTool; a close request from the page ends the session
                    // exactly like the close button.
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");

                String pageUrl = appendParams(mProps.url, true, mProps.appendHomeButtonParam);
                mWebView.setWebViewClient(new TocaWebViewClient(pageUrl));
                mWebView.setWebChromeClient(new WebChromeClient()); //Enables JS dialogs and other shenanigans
                // The container is attached before loading starts; cookies, third-party ones
                // included on Lollipop and later, are enabled after loadUrl but within the same
                // UI-thread task.
                ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);
                mWebView.loadUrl(pageUrl);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }

                CookieManager.getInstance().setAcceptCookie(true);
            }

        });

        //All set up.

        Logging.log(TAG, "WebView root container added.");
    }



    /**
     * Returns false when ACCESS_NETWORK_STATE is not granted, because the state cannot be queried;
     * otherwise true only for a network that is connected or still connecting. The boxed result is
     * unboxed by the negation in show().
     */
    private Boolean hasConnection(Context context)
    {
        int perm = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");
        if (perm == PackageManager.PERMISSION_GRANTED)
        {
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }
        else
            return false;
    }
    /**
     * Appends the query parameters to URLs
     */
    private String appendParams(final String url, final boolean shouldAppendLanguageParameters, final boolean shouldAppendHomeButtonParam)
    {
        //Append language and home button parameter only when needed
        if (shouldAppendLanguageParameters || shouldAppendHomeButtonParam) {
            // Each parameter is added only if the URL lacks it, so a caller-supplied lang or
            // showHomeButton is kept. lang is language-country from the default locale: en and US
            // give en-US, while a locale with no country gives en-. If parsing throws, the
            // original url is returned unchanged.
            try {
                Uri parsedURI = Uri.parse(url);
                if (shouldAppendHomeButtonParam && parsedURI.getQueryParameter("showHomeButton") == null){
                    parsedURI = parsedURI.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }
                if (shouldAppendLanguageParameters && parsedURI.getQueryParameter("lang") == null){
                    parsedURI = parsedURI.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())).build();
                }

                return parsedURI.toString();
            } catch (final Exception e) {

            }
        }
        return url;
    }

    /**
     * May be set before or after show(); only the listener present when destroy() runs is
     * notified.
     */
    public void setWebViewListener(TocaWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Undoes show(): unhooks the close button, leaves the EventBus, releases the back button and
     * queues view removal on the UI thread. Fields are cleared and the listener is called
     * synchronously, so callers see the session as ended even while removal is still pending.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mContext != null) {
            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
            }

            //Remove webview from activity, then destroy it
            final WebView webView = mWebView;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mContext is checked again because a second destroy() can queue a second
                    // task; the first task to run clears mContext, so later ones skip removal.
                    if (mContext != null) {
                        Logging.log(TAG, "destroy() -> Removing view!");
                        ViewGroup root = ViewUtil.getRootContainer(mContext);
                        if (root != null) {
                            // The container is detached before WebView.destroy(), since a WebView
                            // has to be out of the view hierarchy before it is destroyed.
                            root.removeView(mWebViewRootContainer);
                            root.requestLayout();
                            if (webView != null) {
                                webView.destroy();
                            }
                        } else {
                            Logging.log(TAG, "Failed to get root container, can't remove root container.");
                        }

                        mWebViewRootContainer = null;
                        mContext = null;
                    }

                    resumeUnity();
                }
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        finished = true;

        // The listener runs on whichever thread called destroy(), ahead of the queued removal.
        if (listener != null) {
            listener.onWebViewClose();
        }

        resumeUnity();
    }

    //region Event handling
    private void pauseUnity() {
        // Pause and resume are only posted on the default EventBus; whatever acts on them
        // subscribes there.
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    /**
     * Reached only for failures of the start URL: shows the cannot-load toast and tears down. The
     * toast is skipped if an earlier destroy() has already cleared mContext.
     */
    private void onWebViewError(String error) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", error));
        if (mContext != null) {
            TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, 1);
        }

        destroy();
    }
    //endregion

    //region RenraTiaGameActivity.BackButtonListener
    @Override
    public boolean onBackButtonPressed() {
        // Always returns true so the activity does not also handle the press; destroy() has
        // already released the back button by then.
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        destroy();
        // Consume on unsubscribing
        return true;
    }
    //endregion

    //region LifecycleEvents
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent evt) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", evt.getEvent()));
        // PAUSE and RESUME only update activityPaused; DESTROY tears the web view down so it does
        // not outlive the activity.
        switch (evt.getEvent()) {
            case PAUSE:
                activityPaused = true;
                break;
            case RESUME:
                activityPaused = false;
                break;
            case DESTROY:
                destroy();
            default:
                //ignored
                break;
        }
    }
    //endregion

    /**
     * Server check; currently always reports the server as reachable.
     */
    private boolean pingServer(@NonNull final String url) {
        return true;
    }

    /**
     * Implemented inline in show() to route a close request from page script into destroy().
     */
    public interface OnJavascriptEventListener {
        void onJavascriptCloseEvent();
    }

    /**
     * Holds the decorated start URL; errors end the session only when the failing URL string
     * equals it exactly, so a failing image or script on the page is only logged.
     */
    private class TocaWebViewClient extends WebViewClient {

        private String originalUrl;

        public TocaWebViewClient(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks && !request.getUrl().toString().toLowerCase().startsWith("http")) {

                //Forward non-url events to unity
                UnityMessenger.sendMessage("TocaGrowTool",
                        "OnWebViewCustomLink", request.getUrl().toString());

                destroy();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Older overload with the same rule; a null url skips forwarding and gets the default
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);

            if (mProps.forwardNonHttpLinks && url != null && !url.toLowerCase().startsWith("http")) {

                //Forward non-url events to unity
                UnityMessenger.sendMessage("TocaGrowTool",
                        "OnWebViewCustomLink", url);

                destroy();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Only the listed network, host lookup, SSL handshake, file and bad-URL codes can close
         * the view, and only for the start URL; any other code gets the default behaviour.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            switch (error.getErrorCode()) {
                case WebViewClient.ERROR_FILE_NOT_FOUND://-14
                case WebViewClient.ERROR_BAD_URL://-12
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE://-11
                case WebViewClient.ERROR_TIMEOUT://-8
                case WebViewClient.ERROR_IO://-7
                case WebViewClient.ERROR_CONNECT://-6
                case WebViewClient.ERROR_HOST_LOOKUP://-2
                case WebViewClient.ERROR_UNKNOWN://-1
                    if (request.getUrl().toString().equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    } else {
                        Logging.log(TAG, "onReceivedError for " + request.getUrl().toString() + " will be ignored " + "(original: " + originalUrl + ")");
                    }
                    break;

                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        /**
         * Older overload with the same filtering, matching on failingUrl instead of the request.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            switch (errorCode) {
                case WebViewClient.ERROR_FILE_NOT_FOUND://-14
                case WebViewClient.ERROR_BAD_URL://-12
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE://-11
                case WebViewClient.ERROR_TIMEOUT://-8
                case WebViewClient.ERROR_IO://-7
                case WebViewClient.ERROR_CONNECT://-6
                case WebViewClient.ERROR_HOST_LOOKUP://-2
                case WebViewClient.ERROR_UNKNOWN://-1
                    if (failingUrl.equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    } else {
                        Logging.log(TAG, "onReceivedError for " + failingUrl + " will be ignored " + "(original: " + originalUrl + ")");
                    }
                    break;

                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        /**
         * HTTP error statuses such as 404 are only logged; they never close the view, even for the
         * start page.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //Allow cloudfront, stop everything else.

            String errorMessage;
            // Turns the primary error code into a readable label used only in the log line below;
            // any code not listed is logged as Unknown SSL Error.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    errorMessage = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_EXPIRED:
                    errorMessage = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMessage = "SSL ID Mismatch";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorMessage = "SSL Untrusted";
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorMessage = "SSL Date Invalid";
                    break;
                case SslError.SSL_INVALID:
                    errorMessage = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    errorMessage = "SSL Max Error";
                    break;
                default:
                    errorMessage = "Unknown SSL Error";
                    break;
            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(), errorMessage, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            //Any ssl errors relating to cloudfront should be allowed through
            if (error.getUrl().indexOf("cloudfront.net/") > -1)
            {
                Logging.log(TAG, "Ignoring SSL error for cloudfront resource.");
                handler.proceed();
            }
            else
            {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }
}
