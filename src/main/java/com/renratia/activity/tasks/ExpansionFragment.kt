/*
 * Checks once, when created, whether the main expansion file for the installed version is present,
 * and reports the outcome to the host without showing a view.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.renratia.R
import java.io.File

/**
 * Reports ExpansionComplete when the app's main expansion file is in its OBB folder, an Error
 * naming the missing file otherwise. Nothing is downloaded.
 */
class ExpansionFragment : TaskFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        // Version code 1 of package com.renratia gives obbDir/main.1.com.renratia.obb.
        val file = File(context.obbDir, "main.$versionCode.${context.packageName}.obb")
        complete(if (file.exists()) ExpansionComplete() else Error(getString(R.string.expansion_missing, file.path)))
    }

    companion object {
        fun newInstance() = ExpansionFragment()
    }
}
