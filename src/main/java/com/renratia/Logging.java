/*
 * Gates Android logcat output behind one static flag that every method checks at call time. The
 * flag starts false, so nothing is logged until enableDebugging is called. Debug, warning and
 * error output and the native-heap summary all depend on it.
 */
package com.renratia;

import android.os.Debug;
import android.util.Log;

public class Logging {
    private static boolean isDebug;

    /**Enable logging*/
    public static void enableDebugging() {
        // Written before the flag is set and without checking it, so this message appears even
        // while logging is off.
        Log.i(Logging.class.getSimpleName(), "Logging enabled");
        isDebug = true;
    }

    public static void disableDebugging(){
        isDebug = false;
    }

    public static boolean isDebuggingEnabled(){
        return isDebug;
    }

    public static void log(String tag, String message){
        if(isDebug){
            Log.d(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (isDebug) {
            Log.w(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        logError(tag, message, null);
    }

    public static void logError(String tag, String message, Throwable e)
    {
        if(isDebug)
        {
            // The two-argument overload passes null here, which selects the message-only form of
            // Log.e.
            if (e == null) {
                Log.e(tag, message);
            } else {
                Log.e(tag, message, e);
            }
        }
    }

    public static void logErrorWithException(String tag, String message, Throwable e){
        if (isDebug) {
            Log.e(tag, message, e);
        }
    }

    public static void logMemory(String tag){
        // The seven counters are read and formatted even when logging is off, but log only writes
        // them to logcat when it is on.
        log(tag, String.format("Native heap size: %s, native heap free size: %s, native heap " +
                        "allocated size: %s, global alloc count: %s, global alloc size: %s, global freed count: %s, global freed size: %s",
                Debug.getNativeHeapSize(), Debug.getNativeHeapFreeSize(),
                Debug.getNativeHeapAllocatedSize(), Debug.getGlobalAllocCount(),
                Debug.getGlobalAllocSize(), Debug.getGlobalFreedCount(),
                Debug.getGlobalFreedSize()));
    }
}
