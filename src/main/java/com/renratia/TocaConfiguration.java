package com.renratia;

import android.content.Context;

import androidx.annotation.NonNull;

import com.renratia.utils.ResourceUtil;

/**
 * This class is the place to store configuration values.
 * The values are read from the app's resources in {@link #init(Context)}.
 */
public class TocaConfiguration {

    public enum Platform {
        GooglePlay,
        Kindle,
        KindleFreeTime,
        AmazonTeal,
        SmartEducation,
        Leapfrog,
        Putao,
        Thales,
        Bemobi,
        Fingerprint,
        Ziosk,
        Panasonic,
        SamsungStore,
        Vanilla,
        Timwe,
        Appland,
        Renxo,
        Hatch,
        Nextbook,
        Turkcell,
        Unknown
    }
    /**
     * Stays Unknown until init parses the "platform" resource, and also when parsing fails.
     */
    public static Platform platform = Platform.Unknown;

    /**
     * The token the app uses to communicate with the Adjust server.
     */
    public static String ADJUST_TOKEN = "";
    /**
     * Is the app running in a production server environment? False means sandbox environment.
     */
    public static boolean ADJUST_PRODUCTION_ENVIRONMENT = false;

    /**
     * The Google Play license key.
     */
    public static String GOOGLE_PLAY_LICENSE_KEY = "";
    /**
     * Does the app need sensitive landscape support?
     */
    public static boolean NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = false;
    /**
     * Does the app use APK expansion files?
     */
    public static boolean USES_APK_EXPANSION = false;
    /**
     * Is this app meant to run in landscape mode?
     */
    public static boolean IS_LANDSCAPE_APP = false;

    /**
     * Will this app initialize Crashlytics?
     */
    public static boolean ENABLE_CRASHLYTICS = false;

    /**
     * The application's name used for Mixpanel.
     */
    public static String MIXPANEL_APPNAME = "";

    /**
     * Contains the Mixpanel token.
     */
    public static String MIXPANEL_TOKEN = "";

    /**
     * The version of the Unity player.
     */
    public static ResourceUtil.UnityVersion UNITY_VERSION = null;

    /**
     * The screen orientation of the app.
     */
    public static String SCREEN_ORIENTATION = "";

    /**
     * The minimum SDK Android version required by this application.
     */
    public static String MIN_SDK = "";

    /**
     * Must run before any of these fields are read; until then they keep their empty, false or
     * null defaults. Reads every value from app resources by name through ResourceUtil.
     */
    public static void init(@NonNull Context context){
        GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, "google_play_license_key");
        NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = ResourceUtil.getResourceBoolean(context, "needs_sensitive_landscape_orientation");
        USES_APK_EXPANSION = ResourceUtil.getResourceBoolean(context, "uses_apk_expansion");
        IS_LANDSCAPE_APP = ResourceUtil.getResourceBoolean(context, "is_landscape_app");
        ENABLE_CRASHLYTICS = ResourceUtil.getResourceBoolean(context, "enable_crashlytics");
        MIXPANEL_APPNAME = ResourceUtil.getResourceString(context, "mixpanel_app_name");
        MIXPANEL_TOKEN = ResourceUtil.getResourceString(context, "mixpanel_token");
        UNITY_VERSION = ResourceUtil.getUnityVersion(context);
        SCREEN_ORIENTATION = ResourceUtil.getResourceString(context, "screenorientation");
        MIN_SDK = ResourceUtil.getResourceString(context, "minsdk");

        ADJUST_TOKEN = ResourceUtil.getResourceString(context, "adjust_app_token");
        ADJUST_PRODUCTION_ENVIRONMENT = ResourceUtil.getResourceBoolean(context, "adjust_production_environment");

        try {
            // Enum.valueOf needs the exact, case-sensitive constant name, such as "GooglePlay".
            // Any other string throws, and platform keeps its previous value.
            platform = Platform.valueOf(ResourceUtil.getResourceString(context,"platform"));
        }catch (Exception e){
            // The failure shows only when debugging is enabled. The resource is read a second time
            // here just to build the message.
            Logging.log(TocaConfiguration.class.getSimpleName(), String.format("Failed to parse platform for string: %s", ResourceUtil.getResourceString(context, "platform")));
        }

    }
}
