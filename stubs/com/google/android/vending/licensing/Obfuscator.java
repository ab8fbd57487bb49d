// Stand-in for the Google Play licensing library (not served): turns stored licence data into
// text that can't be read or edited unnoticed, and back.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
