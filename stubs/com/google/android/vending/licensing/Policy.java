// Stand-in for the Google Play licensing library (not served): the policy that decides, from the
// licence server's answers, whether the app may run.
package com.google.android.vending.licensing;

public interface Policy {
    /**
     * The library's own Policy gives these three codes other values.
     */
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();

    boolean hasReachedMaxUnlicensedPlays();
}
