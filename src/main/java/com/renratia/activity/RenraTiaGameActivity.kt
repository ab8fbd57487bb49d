/*
 * Runs the Unity player as the activity's only view and keeps it in step with Android: each
 * lifecycle callback first drives the player, then posts an OnLifecycleEvent for other parts to
 * follow. The activity is on the default EventBus from onCreate to onDestroy, so the pause and
 * resume subscriptions only fire in that span. Back presses go to one optional listener before the
 * default handling.
 */
package com.renratia.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renratia.Logging
import com.renratia.events.Events
import com.renratia.tracking.SessionTrackedActivity
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Hosts the Unity player. Overlays pause and resume the player through PauseUnityEvent and
 * ResumeUnityEvent; lifecycle changes and activity results are posted on the EventBus.
 */
class RenraTiaGameActivity : Activity(), SessionTrackedActivity {

  /**
   * Gets the Back button first; returning true consumes it.
   */
  interface BackButtonListener {
    fun onBackButtonPressed(): Boolean
  }

  /**
   * Assigned in onCreate; every other method uses it, so none of them may run before onCreate.
   */
  private lateinit var unityPlayer: UnityPlayer
  private var backButtonListener: BackButtonListener? = null

  fun setBackButtonListener(listener: BackButtonListener?) {
    backButtonListener = listener
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    unityPlayer = UnityPlayer(this)
    setContentView(unityPlayer)
    unityPlayer.requestFocus()
    // Registered only after the player exists, so pauseUnity and resumeUnity never meet an
    // unassigned unityPlayer.
    EventBus.getDefault().register(this)
  }

  override fun onResume() {
    super.onResume()
    unityPlayer.resume()
    EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
  }

  override fun onPause() {
    super.onPause()
    unityPlayer.pause()
    EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))
  }

  override fun onDestroy() {
    // DESTROY is posted while still registered and before quit, so subscribers see it while the
    // player is still running.
    EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
    EventBus.getDefault().unregister(this)
    unityPlayer.quit()
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
  }

  @Deprecated("Back is handled here for every Android version")
  override fun onBackPressed() {
    // A null listener, or one that returns false, gives a value that is not true, so the default
    // handling runs and finishes the activity.
    if (backButtonListener?.onBackButtonPressed() != true) {
      super.onBackPressed()
    }
  }

  @Subscribe
  fun pauseUnity(event: Events.PauseUnityEvent) {
    Logging.log(TAG, "pauseUnity")
    unityPlayer.pause()
  }

  @Subscribe
  fun resumeUnity(event: Events.ResumeUnityEvent) {
    Logging.log(TAG, "resumeUnity")
    unityPlayer.resume()
  }

  companion object {
    private val TAG = RenraTiaGameActivity::class.java.simpleName

    /**
     * A Boolean extra: when true, RenraTiaMainActivity skips preference copying, test setup and
     * analytics.
     */
    const val ARGS_SKIP_INIT = "ARGS_SKIP_INIT"
  }
}
