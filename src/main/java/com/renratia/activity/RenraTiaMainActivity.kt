/*
 * Acts as the launch screen: it sets orientation and layout, seeds preferences, test settings and
 * analytics unless the ARGS_SKIP_INIT extra is true, then runs a chain of check fragments inside
 * main_container. Each check reports back through onFragmentComplete, which moves from permissions
 * to license and then to the optional expansion check, and finally starts RenraTiaGameActivity and
 * finishes this activity. Activity results and permission results are reposted as events on the
 * default EventBus instead of being handled here. Adjust lifecycle calls run only when an Adjust
 * token is configured.
 */
package com.renratia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.crashlytics.android.Crashlytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.Error as FragmentError
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.extensions.isInteger
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AdjustProperties
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager
import io.fabric.sdk.android.Fabric
import org.greenrobot.eventbus.EventBus
import org.json.JSONException

class RenraTiaMainActivity : AppCompatActivity(), OnFragmentResultListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    Logging.log(TAG, "onCreate()")
    ScreenOrientationManager.setScreenOrientation(this)
    setContentView(R.layout.main)
    TocaConfiguration.init(this)

    // The extra defaults to false, so a plain launch runs all three setup steps; Adjust below is
    // set up whenever a token is present, whatever this flag says.
    if (!this.intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
      initPlayerPrefs()
      initTestKit()
      initAnalytics()
    }
    if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
      initAdjust()
    }

    // super.onCreate runs after setContentView, so any fragment it restores from
    // savedInstanceState finds main_container already in the layout.
    super.onCreate(savedInstanceState)

    // From Android 6.0 (API 23) permissions are granted at runtime, so the flow starts with the
    // permissions screen; older versions start at the license check. A recreated activity keeps the
    // check screen that super.onCreate restored.
    if (savedInstanceState != null) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // commitAllowingStateLoss lets the first check screen be added even if the activity state
      // has already been saved.
      supportFragmentManager.beginTransaction().add(R.id.main_container, PermissionsFragment.newInstance()).commitAllowingStateLoss()
    } else {
      supportFragmentManager.beginTransaction().add(R.id.main_container, LicenseFragment.newInstance()).commitAllowingStateLoss()
    }
  }

  override fun onPause() {
    super.onPause()
    if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
      // The token check repeats the one in onCreate, so the SDK is only called when initAdjust has
      // run.
      if (Adjust.isEnabled()) {
        Adjust.onPause()
      }
    }
  }

  override fun onResume() {
    super.onResume()
    if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
      if (Adjust.isEnabled()) {
        Adjust.onResume()
      }
    }
  }

  private fun initAdjust() {
    // ADJUST_PRODUCTION_ENVIRONMENT picks between the production and sandbox environments.
    val environment = if (TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT) {
      AdjustConfig.ENVIRONMENT_PRODUCTION
    } else {
      AdjustConfig.ENVIRONMENT_SANDBOX
    }
    val adjustConfig = AdjustConfig(this, TocaConfiguration.ADJUST_TOKEN, environment)

    // Forward the attribution data to Mixpanel as super properties
    adjustConfig.setOnAttributionChangedListener { attribution ->
      try {
        // A null attribution makes every field null through the safe calls; if JSON output fails,
        // the error is logged and the Mixpanel super properties stay as they were.
        val adjustProperties = AdjustProperties(attribution?.adgroup, attribution?.campaign, attribution?.creative, attribution?.network)
        Mixpanel.registerSuperProperties(adjustProperties.toJSON())
      } catch (e: JSONException) {
        Logging.log(TAG, "Failed to output Adjust properties as JSON: ${e.message}")
      }
    }
    Adjust.onCreate(adjustConfig)
  }

  /**
   * Copies four launch extras into shared preferences under other key names. For example, extra
   * "port" with value "8080" is stored as the Int 8080 under TocaTestKitPort. A blank value
   * removes the key, any other text is stored as a String, and a missing extra leaves the stored
   * value unchanged.
   */
  private fun initTestKit() {
    Logging.log(TAG, "initTestKit")
    val intentExtras = mapOf(
        "RenraTiaTestArray" to "automatedtest",
        "TocaTestKitIP" to "ipaddress",
        "TocaTestKitPort" to "port",
        "TocaTestDeviceId" to "deviceid"
    )
    val prefs = this.applicationContext
        .getSharedPreferences(ResourceUtil.getSharedPreferenceName(this), Context.MODE_PRIVATE)
    for ((sharedPrefKey, intentExtraKey) in intentExtras) {
      val intentExtraValue = intent.getStringExtra(intentExtraKey)
      if (intentExtraValue == null) {
        Logging.log(TAG, "No string extra for $intentExtraKey")
        continue
      }
      when {
        intentExtraValue.isInteger() ->
          prefs.edit().putInt(sharedPrefKey, Integer.parseInt(intentExtraValue)).apply()
        intentExtraValue.isBlank() -> prefs.edit().remove(sharedPrefKey).apply()
        else -> prefs.edit().putString(sharedPrefKey, intentExtraValue).apply()
      }
    }
  }

  @SuppressLint("ApplySharedPref")
  private fun initPlayerPrefs() {
    Logging.log(TAG, "initPlayerPrefs()")

    val ourPrefs = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
    if (ourPrefs.all.isNotEmpty()) {
      return
    }

    // Copy the game activity's preferences over on first run
    val ourEdit = ourPrefs.edit()
    val unityPrefs =
      this.getSharedPreferences(RenraTiaGameActivity::class.java.simpleName, Context.MODE_PRIVATE)
    for ((k, v) in unityPrefs.all) {
      if (v is Int) {
        ourEdit.putInt(k, v)
      } else if (v is Float) {
        ourEdit.putFloat(k, v)
      } else if (v is String) {
        ourEdit.putString(k, v)
      }
    }
    // commit writes synchronously, which is what the SuppressLint annotation permits, so the copy
    // is finished before onCreate goes on.
    ourEdit.commit()
  }

  private fun initAnalytics() {
    Logging.log(TAG, "initAnalytics")

    // Crashlytics and Mixpanel are enabled independently; session tracking starts only together
    // with Mixpanel.
    if (TocaConfiguration.ENABLE_CRASHLYTICS) {
      Logging.log(TAG, "will init fabric...")
      Fabric.with(this, Crashlytics())
    }
    if (TocaConfiguration.MIXPANEL_TOKEN.isNotBlank()) {
      Logging.log(TAG, "will init mixpanel")
      Mixpanel.initializeMixPanelWithToken(this, TocaConfiguration.MIXPANEL_TOKEN)
      AnalyticsSessionTracker.init(this)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The result is not consumed here; it is reposted unchanged as an event.
    EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
  }

  /**
   * The launch intent's extras, including the skip flag and test-kit values, are copied to the
   * game intent. This activity then finishes, so it does not stay under the game in the task.
   */
  private fun startGameActivity() {
    Logging.log(TAG, "startGameActivity")
    val gameIntent = Intent(this, RenraTiaGameActivity::class.java)
    gameIntent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NO_ANIMATION
    )

    // Pipe through any intent extras
    this.intent?.extras?.let { extras ->
      gameIntent.putExtras(extras)
    }

    Logging.log(TAG, "starting activity")
    startActivity(gameIntent)
    if (!isFinishing) {
      finish()
    }
  }

  override fun onFragmentComplete(result: FragmentResult) {
    Logging.log(TAG, "onFragmentComplete")

    // Each transition replaces the current check and adds it to the back stack, so Back returns to
    // the previous check. It uses a plain commit, unlike the state-loss-tolerant removals below.
    val transitionToNextScreen = { fragment: Fragment ->
      val transaction = supportFragmentManager.beginTransaction()
      transaction.replace(R.id.main_container, fragment)
      transaction.addToBackStack(null)
      transaction.commit()
    }

    when (result) {
      is PermissionsComplete -> {
        Logging.log(TAG, "Permissions check complete")
        transitionToNextScreen(LicenseFragment.newInstance())
      }
      is LicenseComplete -> {
        Logging.log(TAG, "License check complete")
        if (TocaConfiguration.USES_APK_EXPANSION) {
          transitionToNextScreen(ExpansionFragment.newInstance())
        } else {
          // The current check fragment is removed before the game starts, and the same happens in
          // the expansion branch.
          val mainContainer = supportFragmentManager.findFragmentById(R.id.main_container)
          if (null != mainContainer) {
            supportFragmentManager
                .beginTransaction()
                .remove(mainContainer)
                .commitAllowingStateLoss()
          }
          this.startGameActivity()
        }
      }
      is ExpansionComplete -> {
        Logging.log(TAG, "Expansion check complete check complete")
        val mainContainer = supportFragmentManager.findFragmentById(R.id.main_container)
        if (null != mainContainer) {
          supportFragmentManager
              .beginTransaction()
              .remove(mainContainer)
              .commitAllowingStateLoss()
        }
        this.startGameActivity()
      }
      is FragmentError -> Logging.logError(TAG, "An exception occurred: ${result.msg}")
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    Logging.log(TAG, "onRequestPermissionsResult($requestCode, ${permissions.size} perms, ${grantResults.size} grants")
    // Results are reposted on the EventBus with the request code and arrays unchanged.
    EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, permissions, grantResults))
  }

  companion object {
    /**
     * The simple class name, "RenraTiaMainActivity", tags every log line from this activity.
     */
    val TAG = RenraTiaMainActivity::class.java.simpleName
  }

}
