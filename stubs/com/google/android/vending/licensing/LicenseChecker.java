// Stand-in for the Google Play licensing library's checker (not served). It stands in for the
// licence server, which can't be had here, so it always refuses: the answer NOT_LICENSED goes to
// the policy and to the callback, on the main thread after checkAccess returns.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class LicenseChecker {
    private final Policy mPolicy;

    /**
     * Context and key go unused, whereas the library uses the key to verify signed server
     * responses.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPolicy.processServerResponse(Policy.NOT_LICENSED,
                        new ResponseData(Collections.<String, String>emptyMap()));
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
