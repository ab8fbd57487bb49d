// Stand-in for the Crashlytics kit (not served): the kit that the app hands to Fabric.with.
package com.crashlytics.android;

/**
 * Empty here, unlike the real Crashlytics kit, which extends Fabric's Kit and has logging methods.
 */
public class Crashlytics {
}
