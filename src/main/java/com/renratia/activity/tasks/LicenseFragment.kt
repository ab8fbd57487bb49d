/*
 * Decides whether the game may start: either it reports LicenseComplete at once, or it starts a
 * check whose answer arrives on another thread and is moved to the UI thread by onAnswer. Allow
 * and application errors are reported through complete. A refusal never calls complete, so the
 * launch goes no further than the dialog.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.alertNeutral
import com.renratia.licensing.RenraTiaPolicy

/**
 * Runs the Google Play licence check when ShouldCheckGoogleLicense() says so, with a spinner while
 * it runs. A refusal is shown in a dialog whose button closes the app; the game is not started.
 */
class LicenseFragment : TaskFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_license, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no check needed, completion happens before the spinner is ever turned on.
        if (!ShouldCheckGoogleLicense()) {
            complete(LicenseComplete())
            return
        }
        toggleLoadIcon(true, view as LinearLayout)
        val context = requireContext()
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val policy = RenraTiaPolicy(context, AESObfuscator(SALT, context.packageName, deviceId))
        LicenseChecker(context, policy, TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY).checkAccess(callback)
    }

    /**
     * Drops the answer when the fragment is no longer added, because requireView and
     * requireActivity need it attached. The spinner is hidden before the answer runs, so a dialog
     * or the next screen never appears over a running spinner.
     */
    private fun onAnswer(answer: () -> Unit) {
        activity?.runOnUiThread {
            if (isAdded) {
                toggleLoadIcon(false, requireView() as LinearLayout)
                answer()
            }
        }
    }

    private val callback = object : LicenseCheckerCallback {
        override fun allow(reason: Int) = onAnswer { complete(LicenseComplete()) }

        // The reason code is only logged; the dialog's button finishes the activity, and complete
        // is never called.
        override fun dontAllow(reason: Int) = onAnswer {
            Logging.log(TAG, "Not licensed ($reason)")
            val activity = requireActivity()
            activity.alertNeutral(getString(R.string.license_title), getString(R.string.license_message),
                getString(R.string.license_close), { activity.finish() })
        }

        override fun applicationError(errorCode: Int) = onAnswer {
            // The error code goes into the message, and completing with Error ends the check
            // instead of leaving the spinner running.
            complete(Error(getString(R.string.license_error, errorCode)))
        }
    }

    companion object {
        private val TAG = LicenseFragment::class.java.simpleName
        private val SALT = byteArrayOf(23, -61, 7, 88, -102, 45, 12, -9, 64, 31, -77, 100, 5, -28, 71, 19)

        fun newInstance() = LicenseFragment()
    }
}
