/*
 * Base class for a clickable ImageView tile, with an enabled flag and a one-second click debounce.
 */
package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.utils.ViewUtil

abstract class Tile {
    var tile: ImageView? = null
    private var enabled = true
    /**
     * Starts at construction time, so any click within the first 1000 ms is rejected.
     */
    var lastClick = System.currentTimeMillis()
        protected set
    val clickThreshold = 1000

    fun isEnabled(): Boolean {
        return enabled
    }

    protected fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    /**
     * Compares the tile's y with the y of the dimension ViewUtil reports for the root container.
     */
    protected fun tileIsVisible(activity: Activity): Boolean {
        return tile != null && tile!!.visibility == View.VISIBLE &&
                tile!!.y < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y
    }

    fun canBeClicked(): Boolean {
        // With lastClick 0, a call at 1500 passes and sets lastClick to 1500. A call at 2400
        // fails, since 900 is not above 1000. A call at 2500 fails too, because the test is
        // strict.
        if (System.currentTimeMillis() - lastClick > clickThreshold && enabled) {
            lastClick = System.currentTimeMillis()
            return true
        }
        return false
    }

    fun setEnabled(newEnabled: Boolean, parent: Activity) {
        Logging.log(javaClass.simpleName, "setEnabled($newEnabled) called.")

        // A null tile leaves the enabled flag unchanged.
        if (tile == null) { return }

        // The flag changes at once on the calling thread, while the alpha update runs later on the
        // UI thread.
        enabled = newEnabled

        parent.runOnUiThread {
            tile!!.alpha = if (newEnabled) 1f else 0.5f
            Logging.log(javaClass.simpleName, "Tile enabled: false. Invalidating.")
            tile!!.invalidate()
            tile!!.requestLayout()
        }
    }
}
