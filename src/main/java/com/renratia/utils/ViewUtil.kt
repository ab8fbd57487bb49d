/*
 * Static view helpers callable from Java; getRootContainer only delegates to the Activity
 * extension of the same name.
 */
package com.renratia.utils

import android.app.Activity
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import com.renratia.extensions.getRootContainer

object ViewUtil {

    /**
     * Follows the first child down from the given view to a view with no children.
     */
    @JvmStatic
    fun getLeafView(view: View): View {
        var leaf = view
        // A ViewGroup with no children counts as a leaf, and a view that is not a ViewGroup is
        // returned unchanged.
        while (leaf is ViewGroup && leaf.childCount > 0) {
            leaf = leaf.getChildAt(0)
        }
        return leaf
    }

    @JvmStatic
    fun getRootContainer(activity: Activity): ViewGroup = activity.getRootContainer()

    /**
     * The view's laid-out size: x is its width, y its height.
     */
    @JvmStatic
    fun getViewDimension(view: View): Point = Point(view.width, view.height)
}
