// Stand-in for Fabric, the crash-reporting service's start-up (not served): it logs which kits
// the app starts and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns nothing, unlike Fabric's own with, which returns its instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}
