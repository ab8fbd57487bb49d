package com.renratia

import android.Manifest
import android.content.pm.PackageManager
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.PermissionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun launchAsksPermissionThenChecksLicence() {
        val activity = launch()
        assertTrue(screen(activity) is PermissionsFragment)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(screen(activity) is LicenseFragment)
    }
}
