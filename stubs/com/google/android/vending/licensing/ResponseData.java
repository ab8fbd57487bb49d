// Stand-in for the Google Play licensing library (not served): the licence server's answer, with
// its extras decoded into names and values.
package com.google.android.vending.licensing;

import java.util.Map;

public class ResponseData {
    /**
     * Holds only the extras, unlike the library's fuller response.
     */
    public final Map<String, String> decodedExtra;

    public ResponseData(Map<String, String> decodedExtra) {
        this.decodedExtra = decodedExtra;
    }
}
