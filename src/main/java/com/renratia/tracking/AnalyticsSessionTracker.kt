/*
 * Counts started SessionTrackedActivity instances to tell when the app enters and leaves the
 * foreground. init registers one lifecycle listener on the Application, and its start and stop
 * callbacks change the shared counter. The first start from zero calls Mixpanel.timeEvent for "App
 * Closed". The stop that brings the counter back to zero calls Mixpanel.trackEvent with the same
 * name.
 */
package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renratia.Logging
import com.renratia.plugin.Mixpanel

object AnalyticsSessionTracker {
    private val TAG = AnalyticsSessionTracker::class.java.simpleName

    private var EVENT_APP_CLOSED = "App Closed"

    /**
     * Other activity types never change this counter. A new count begins at 0.
     */
    private var runningActivities = 0

    /**
     * Call this once per process: each extra registration adds another listener, and every start
     * and stop is then counted again.
     */
    fun init(context: Activity) {
        context.application.registerActivityLifecycleCallbacks(lifeCycleListener)
    }

    private val lifeCycleListener = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity?) {
            if (activity is SessionTrackedActivity) registerActivityStop()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            if (activity is SessionTrackedActivity) registerActivityStart()
        }

        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
    }

    private fun registerActivityStart() {
        // Only the 0→1 transition counts as an app start; an activity that starts while another is
        // visible only raises the count.
        if (runningActivities == 0) {
            Logging.log(TAG, "App started")
            Mixpanel.timeEvent(EVENT_APP_CLOSED)
        }

        runningActivities += 1
    }

    private fun registerActivityStop() {
        // Decrementing before the check makes the stop that brings the count from 1 to 0 the one
        // that fires the event.
        runningActivities -= 1

        if (runningActivities == 0) {
            Logging.log(TAG, "No alive activities")
            Mixpanel.trackEvent(EVENT_APP_CLOSED)
        }
    }
}
