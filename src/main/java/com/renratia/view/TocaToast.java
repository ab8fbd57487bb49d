/*
 * Shows one custom toast overlay at the bottom of an activity's root container: it fades in over
 * 300 ms, stays, then fades out and is removed. A lazily created singleton holds the current
 * activity, the container view and a showing flag, shared by toastMessage and the outAnimator
 * runnable posted on a main-looper Handler. If a toast is already showing, a new message reuses
 * its view, replacing the text and icon and restarting the two-second timer instead of inflating
 * another view. All view work runs on the UI thread through runOnUiThread or the main-looper
 * handler.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {

    public enum ToastIcon {
        OK,
        FAIL,
        NONE
    }

    private final static String TAG = "TocaToast";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TocaToast _instance;
    /**
     * Becomes true only when the fade-in starts after the first layout, and false when the
     * fade-out begins; messages arriving outside that window inflate a new view.
     */
    private boolean _isShowing = false;
    /**
     * Bound to the main looper, so outAnimator runs on the UI thread whoever posted it;
     * removeCallbacksAndMessages(null) cancels every pending post on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity _context = null;
    private ViewGroup _container = null;

    public static TocaToast getInstance() {
        if (_instance == null) {
            _instance = new TocaToast();
        }
        return _instance;
    }

    /**
     * Fades the current container to transparent over 300 ms and then removes it from its parent.
     */
    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            if (_context != null && _container != null) {
                _isShowing = false;
                // The reference is captured so the end action removes the view that actually
                // faded, even if _container has been replaced by then.
                final ViewGroup fadingContainer = _container;
                _container.animate().alpha(0.0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Removal is posted to the UI thread. The faded view is the one removed;
                        // the state is cleared only if no newer toast has replaced it meanwhile.
                        _context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup)fadingContainer.getParent()).removeView(fadingContainer);
                                if (_container == fadingContainer) {
                                    _container = null;
                                    _context = null;
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // Reached when the state was already cleared before the timer fired.
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
            }
        }
    };

    private void setIcon(Activity context, ImageView toastIcon, ToastIcon icon) {
        // Every icon other than OK, NONE included, loads the fail drawable; callers hide the image
        // for NONE.
        int idToLoad = icon == ToastIcon.OK ? R.drawable.toast_ok : R.drawable.toast_fail;

        // Context.getDrawable exists only from API 21; older versions go through
        // Resources.getDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toastIcon.setImageDrawable(context.getApplicationContext().getDrawable(idToLoad));
        } else{
            toastIcon.setImageDrawable(context.getResources().getDrawable(idToLoad));
        }

    }

    public void toastMessage(final Activity context, final String message, final ToastIcon icon, int time) {

        // Reuse path: a visible toast with a live container gets new content instead of a second
        // view.
        if (_isShowing && _context != null && _container != null) {
            // Cancels the pending fade-out so the existing toast stays on screen; a new one is
            // posted after the update.
            handler.removeCallbacksAndMessages(null);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView textView = _container.findViewById(R.id.toca_toast_message);
                    textView.setText(message);
                    ImageView toastIcon = _container.findViewById(R.id.toca_toast_icon);
                    setIcon(context, toastIcon, icon);
                    // Visibility is set both ways because the reused view may have hidden its icon
                    // for an earlier NONE message.
                    toastIcon.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    handler.postDelayed(outAnimator, 2000);

                }
            });

        } else {
            // _context is set at once, but _container only when the UI-thread runnable runs.
            _context = context;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logging.log(TAG, "Now on UI thread, will post toast message: " + message);
                    LayoutInflater inflater = context.getLayoutInflater();
                    // Inflated without a parent, so the layout params are built and set explicitly
                    // below.
                    _container = (ViewGroup) inflater.inflate(R.layout.toca_toast, null, false);
                    final ImageView toastIcon = _container.findViewById(R.id.toca_toast_icon);
                    TextView textView = _container.findViewById(R.id.toca_toast_message);

                    // OK and FAIL keep the icon visible as inflated; NONE hides it.
                    switch (icon) {
                        case FAIL:
                        case OK:
                            setIcon(context, toastIcon, icon);
                            break;
                        case NONE:
                            toastIcon.setVisibility(View.GONE);
                    }

                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf"));
                    textView.setText(message);

                    // Anchors the toast at bottom center, with the dimension-resource margin on
                    // the left, right and bottom and none on top.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
                    int margin = (int) context.getResources().getDimension(R.dimen.toast_margins);

                    params.setMargins(margin, 0, margin, margin);

                    _container.setLayoutParams(params);
                    _container.setVisibility(View.VISIBLE);
                    // Starts fully transparent so the fade-in can animate from 0 to 1.
                    _container.setAlpha(0.0f);

                    ViewUtil.getRootContainer(_context).addView(_container);
                    // Waits for the first layout so the fade-in starts on a measured view; the
                    // listener removes itself so it runs only once.
                    _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            _isShowing = true;
                            _container.animate().alpha(1.0f).setDuration(300).start();
                            Logging.log(TAG, "Will animate in TocaToast");

                            // The fade-out is posted 2000 ms after the 300 ms fade-in starts, so
                            // the toast sits fully opaque for about 1700 ms.
                            handler.postDelayed(outAnimator, 2000);
                        }
                    });
                }
            });
        }
    }
}
