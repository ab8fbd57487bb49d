/*
 * Decides, when the host activity is created, how Firebase analytics and remote config start, then
 * tells the host through OnFragmentResultListener that this step is finished. A test-runner
 * package, or remote config that has already synced, skips setup and reports at once. In debug
 * builds whose package contains "tocalifeworld", alertFirebase offers either the default
 * FirebaseApp or a staging app built from R.array.firebase_staging. Every other path goes straight
 * to defaultAnalyticsFlow. That flow sets up Crashlytics and analytics unless the intent asks to
 * skip them, then starts remote config if it is enabled and the permission is granted.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.extensions.alertFirebase
import com.renratia.extensions.isDebugApp
import com.renratia.plugin.AndroidDeviceInfo
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.utils.RemoteConfigInitCallback
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import com.renratia.utils.RemoteConfigState.CANCELLED
import com.renratia.utils.RemoteConfigState.FAILED
import com.renratia.utils.RemoteConfigState.FAILED_ID
import com.renratia.utils.RemoteConfigState.FAILED_TOKEN
import com.renratia.utils.RemoteConfigState.SUCCESS

class AnalyticsFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so any completion that arrives while detached is
     * dropped.
     */
    private var mListener: OnFragmentResultListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If context is null, the comparison is false and normal setup continues.
        if (context?.packageName == "com.UnityTestRunner.UnityTestRunner") {
            Log.d(TAG, "This is a unity test runner build. Will skip initialising analytics.")
            onComplete()
            return
        }

        if (RemoteConfigManager.getInstance(requireActivity().application).hasSyncedWithCloud) {
            Logging.log(TAG, "remote config has already initialized and synced. Call onComplete()")
            onComplete()
            return
        }

        // This is a substring match, so any package containing the text takes this branch.
        if (requireActivity().packageName.contains("tocalifeworld")) {
            Logging.log(TAG, "onActivityCreated: init firebase for tocalifeworld")
            initTocaLifeWorldFirebase()
        } else {
            defaultAnalyticsFlow()
        }
    }

    private fun initTocaLifeWorldFirebase() {
        // Release builds never see the prompt; they always use the default FirebaseApp.
        if (!requireActivity().isDebugApp()) {
            defaultAnalyticsFlow()
            return
        }

        // If activity is null, nothing runs here and onComplete is never reached from this path.
        this@AnalyticsFragment.activity?.alertFirebase(
            { defaultAnalyticsFlow() },
            { initFirebaseManually(R.array.firebase_staging) }
        )
    }

    /**
     * Picks the index of the application id in the Firebase string array: a package containing
     * "amazon" gives 2, and any other package gives 1.
     */
    private fun getMobileAppId(): Int {
        val packageName = requireActivity().packageName
        if (packageName.contains("amazon")) {
            return AMAZON_ID
        }

        return DEFAULT_ID
    }

    /**
     * Expects the array to hold, in this order: 0 project id, 1 default app id, 2 amazon app id, 3
     * api key, 4 storage bucket, 5 app name. The app is registered under the name at index 5.
     */
    private fun initFirebaseManually(firebaseAttrArrayRes: Int) {
        Logging.log(TAG, "initFirebaseManually")
        val options = FirebaseOptions.Builder()
            .setProjectId(resources.getStringArray(firebaseAttrArrayRes)[PROJECT_ID])
            .setApplicationId(resources.getStringArray(firebaseAttrArrayRes)[getMobileAppId()])
            .setApiKey(resources.getStringArray(firebaseAttrArrayRes)[API_KEY])
            .setStorageBucket(resources.getStringArray(firebaseAttrArrayRes)[STORAGE_BUCKET])
            .build()
        val app = FirebaseApp.initializeApp(requireContext(), options, resources.getStringArray(firebaseAttrArrayRes)[APP_NAME])

        Logging.log(TAG, "firebaseApp ${app.name}")
        defaultAnalyticsFlow(app)
    }

    /**
     * When no app is passed, the default FirebaseApp is used. The app chosen here reaches only
     * remote config; initAnalytics always uses the default Crashlytics and analytics instances.
     */
    private fun defaultAnalyticsFlow(manualFirebaseApp: FirebaseApp? = null) {
        val app = manualFirebaseApp ?: FirebaseApp.getInstance()

        Logging.logWarning(TAG, "FirebaseApp instance: ${app.name}")
        Logging.logWarning(TAG, "Initializing Analytics!")

        // When loading analytics from RenraTiaGameActivity, we can skip analytics init if the flag ARGS_SKIP_INIT is true
        val skipInitAnalytics = activity?.intent?.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false) ?: false
        // The flag counts as false when there is no activity, no intent or no extra.
        if (!skipInitAnalytics) {
            initAnalytics()
        }

        if (TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            // Without WRITE_EXTERNAL_STORAGE, remote config is skipped and only a log line records
            // it.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initRemoteConfig(app)
            } else {
                Logging.log(TAG, "Missing required permission to launch RemoteConfig")
            }
        }

        // Runs whether or not remote config was started, so the host hears back right away; the
        // remote config callback reports again when it fires.
        onComplete()
    }

    private fun initRemoteConfig(firebaseApp: FirebaseApp) {
        Logging.log(TAG, "initRemoteConfig()")
        // The fragment may already be detached when this runs, so it returns without starting
        // remote config.
        if (activity == null) {
            Logging.logWarning(TAG, "initRemoteConfig() failed activity is null")
            return
        }
        Logging.log(TAG, "initRemoteConfig()")
        RemoteConfigManager.getInstance(requireActivity().application).initConfig(
            firebaseApp,
            object : RemoteConfigInitCallback {
                // SUCCESS completes directly; every other state goes through
                // notifyRemoteConfigInitFailed, which also completes, so the host hears back on
                // failure too.
                override fun onRemoteConfigState(state: RemoteConfigState) {
                    when (state) {
                        SUCCESS -> {
                            Logging.log(TAG, "remote config initialized successfully")
                            onComplete()
                        }
                        else -> notifyRemoteConfigInitFailed(state)
                    }
                }
            }
        )
    }

    /**
     * Maps the state to a log message; the else branch covers SUCCESS and any other state. The
     * toast appears only in debug builds, and completion happens only while an activity is still
     * attached.
     */
    private fun notifyRemoteConfigInitFailed(state: RemoteConfigState) {
        val message = when(state) {
            FAILED -> "Exception: trying to fetch and activate Remote config"
            FAILED_TOKEN -> "Error: trying to get firebase token"
            FAILED_ID -> "Error: trying to get installation id"
            CANCELLED -> "Remote config init cancelled"
            else -> "success"
        }
        Logging.log(TAG, message)
        activity?.let {
            if (it.isDebugApp()) {
                Toast.makeText(it, message, Toast.LENGTH_LONG).show()
            }
            onComplete()
        }
    }

    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")
        Logging.log(TAG, "Will Init Firebase Crashlytics with Enabled State: " + TocaConfiguration.ENABLE_CRASHLYTICS)
        // An IllegalStateException from Crashlytics is logged and skipped, so analytics setup
        // below still runs.
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(TocaConfiguration.ENABLE_CRASHLYTICS)
            FirebaseCrashlytics.getInstance().setUserId(AndroidDeviceInfo.getHashedAndroidId(requireActivity()))
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.message!!)
        }

        this@AnalyticsFragment.activity?.let {
            // getIdentifier returns 0 when the package has no string resource of that name; the
            // analytics manager is then never initialized and its events are not sent.
            val identifier = resources.getIdentifier("google_api_key", "string", it.packageName)
            if (identifier != 0) {
                Logging.log(TAG, "will init firebase analytics")
                FirebaseAnalyticsManager.initializeFirebaseAnalytics(it)
            } else {
                Logging.logError(TAG, "Failed to initialize FirebaseAnalyticsManager: google_api_key is not exist")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnFragmentResultListener; any other host makes
        // attaching fail with a RuntimeException.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun onComplete() {
        Logging.logWarning(TAG, "AnalyticsComplete")
        mListener?.onFragmentComplete(AnalyticsComplete())

    }

    companion object {
        private val TAG = AnalyticsFragment::class.java.simpleName
        /**
         * Indices into the Firebase string array read by initFirebaseManually.
         */
        private const val PROJECT_ID = 0
        private const val DEFAULT_ID = 1
        private const val AMAZON_ID = 2
        private const val API_KEY = 3
        private const val STORAGE_BUCKET = 4
        private const val APP_NAME = 5

        /**
         * Attaches an empty arguments Bundle; nothing in this class reads it.
         */
        fun newInstance(): AnalyticsFragment {
            val fragment = AnalyticsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
