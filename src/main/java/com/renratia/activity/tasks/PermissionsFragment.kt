/*
 * Runs the storage-permission step. On creation it completes at once if the permission is held;
 * otherwise it requests the permission and waits for the host to relay the answer as an event. The
 * fragment is on the EventBus only while attached, so an answer that arrives after detach is not
 * delivered here and does not complete the step.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renratia.Logging
import com.renratia.events.Events
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Asks for the storage permission that the camera roll's legacy path writes with. The answer
 * reaches the host's onRequestPermissionsResult, which posts it on the EventBus. The app runs
 * without the permission, so any answer completes the check.
 */
class PermissionsFragment : TaskFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(requireContext(), PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            complete(PermissionsComplete())
        } else {
            Logging.log(TAG, "Requesting $PERMISSION")
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(PERMISSION), REQUEST_CODE)
        }
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        // Only the request code is compared, not the grant results, so a denial completes the step
        // too; answers to other requests are ignored.
        if (event.requestCode == REQUEST_CODE) {
            complete(PermissionsComplete())
        }
    }

    companion object {
        private val TAG = PermissionsFragment::class.java.simpleName
        const val REQUEST_CODE = 4711
        const val PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

        fun newInstance() = PermissionsFragment()
    }
}
