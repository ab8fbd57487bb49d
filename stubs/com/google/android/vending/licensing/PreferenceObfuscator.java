// Stand-in for the Google Play licensing library (not served): SharedPreferences whose values are
// stored through an Obfuscator. A value that fails to unobfuscate reads as the default.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    public String getString(String key, String defValue) {
        String stored = mPreferences.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(stored, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
