/*
 * Shows or hides a progress-bar layout; hiding uses GONE, so the layout also gives up its space.
 */
package com.renratia.activity.tasks

import android.view.View
import android.widget.LinearLayout

internal fun toggleLoadIcon(show: Boolean, progressBarLayout: LinearLayout) {
  if (show) {
    progressBarLayout.visibility = View.VISIBLE
  } else {
    progressBarLayout.visibility = View.GONE
  }
}
