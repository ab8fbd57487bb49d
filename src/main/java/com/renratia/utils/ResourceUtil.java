/*
 * Looks up string and bool resources by name through getIdentifier, which returns 0 for an unknown
 * name, and builds on that to choose the Unity player's PlayerPrefs file from the "unity_version"
 * string.
 */
package com.renratia.utils;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Reads the app's settings from its resources by name. A missing string reads as "", a missing
 * bool as false.
 */
public class ResourceUtil {

    /**
     * The Unity player generation, which decides where it keeps its PlayerPrefs.
     */
    public enum UnityVersion {
        /** Unity 4 and older read PlayerPrefs from the preferences named after the package. */
        UNITY_4,
        /** Unity 5 and later read them from "<package>.v2.playerprefs". */
        UNITY_5_OR_LATER
    }

    public static String getResourceString(@NonNull Context context, @NonNull String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean getResourceBoolean(@NonNull Context context, @NonNull String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    /**
     * Parses the major number of the "unity_version" setting, such as 4 of "4.7.2"; a missing or
     * unreadable version counts as the current one.
     */
    public static UnityVersion getUnityVersion(@NonNull Context context) {
        String version = getResourceString(context, "unity_version");
        try {
            // Splits on a literal dot: "5.6.3" gives 5 and "2019.4" gives 2019, while "" or "beta"
            // throw NumberFormatException.
            int major = Integer.parseInt(version.split("\\.")[0].trim());
            // Every major of 4 or below, 0 and negative numbers included, maps to UNITY_4.
            return major <= 4 ? UnityVersion.UNITY_4 : UnityVersion.UNITY_5_OR_LATER;
        } catch (NumberFormatException e) {
            return UnityVersion.UNITY_5_OR_LATER;
        }
    }

    /**
     * The preferences file the Unity player reads its PlayerPrefs from.
     */
    public static String getSharedPreferenceName(@NonNull Context context) {
        // For package com.renratia this returns "com.renratia" under Unity 4 and
        // "com.renratia.v2.playerprefs" otherwise.
        if (getUnityVersion(context) == UnityVersion.UNITY_4) {
            return context.getPackageName();
        }
        return context.getPackageName() + ".v2.playerprefs";
    }
}
