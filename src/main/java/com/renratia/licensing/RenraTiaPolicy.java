package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RenraTiaPolicy implements Policy {

    private static final String TAG = "RenraTiaPolicy";
    private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
    private static final String PREF_LICENSING_URL = "licensingUrl";
    private static final String PREF_NUMBER_UNLICENSED_PLAYS = "numberUnlicensedPlays";
    private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";
    private static final String DEFAULT_NUMBER_UNLICENSED_PLAYS = "0";
    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final int NUM_DAYS_CACHE_TIMESTAMP = 30;
    // The maximum number of unlicensed plays we will allow
    private static final int MAX_UNLICENSED_PLAYS = 3;
    // Max number of retries to make after an error
    private static final int MAX_RETRY_COUNT = 2;

    private PreferenceObfuscator mPreferences;
    private int mLastResponse;
    private long mValidityTimestamp, mLastResponseTime = 0;
    private String mLicensingUrl;
    private int mRetryCount = 0;
    private int mNumberUnlicensedPlays;

    /**
     * Constructor. We need a context to get the preferences.
     *
     * @param context
     */
    public RenraTiaPolicy(Context context, Obfuscator obfuscator) {
        // Get the stored preferences
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        // On first run nothing is stored, so the policy starts as RETRY with validity 0 and zero
        // unlicensed plays.
        mLastResponse = Integer.parseInt(mPreferences.getString(PREF_LAST_RESPONSE,
                Integer.toString(Policy.RETRY)));
        mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP,
                DEFAULT_VALIDITY_TIMESTAMP));
        mNumberUnlicensedPlays = Integer.parseInt(mPreferences.getString(PREF_NUMBER_UNLICENSED_PLAYS,
                DEFAULT_NUMBER_UNLICENSED_PLAYS));
    }

    /**
     * Process a new response from the license server.
     * <p/>
     * This data will be used for computing future policy decisions.
     * The following parameters are processed:
     * <ul>
     * <li>LU: The URL that you should open in a browser to let the user
     * buy/renew a license.</li>
     * </ul>
     *
     * @param response the result from validating the server response
     * @param rawData  the raw server response data
     */
    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        // Update the last response
        if (response != mLastResponse) {
            mLastResponse = response;
            // The response time changes only when the response differs from the last one.
            mLastResponseTime = System.currentTimeMillis();
            mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(mLastResponse));
        }

        switch (response) {
            case Policy.RETRY:
                break;
            case Policy.LICENSED:
                // Update server policy data
                setLicensingUrl(null);
                // Licensed access is cached for 30 days, for example now + 30 × 86,400,000 = now +
                // 2,592,000,000 ms.
                setValidityTimestamp(NUM_DAYS_CACHE_TIMESTAMP);
                setNumberUnlicensedPlays(0, false);
                break;
            case Policy.NOT_LICENSED:
                // Update server policy data
                setLicensingUrl(rawData.decodedExtra.get("LU"));
                // "0" parses successfully, so the validity timestamp becomes 0 and the cache
                // counts as already expired.
                setValidityTimestamp(DEFAULT_VALIDITY_TIMESTAMP);
                break;
        }

        // Only consecutive RETRY responses add up; any other response resets the count to zero.
        if (response == Policy.RETRY) {
            mRetryCount++;
        } else {
            mRetryCount = 0;
        }
        // One commit writes all puts made above. setNumberUnlicensedPlays is passed false here so
        // it does not commit separately.
        mPreferences.commit();
    }

    /**
     * Sets the validity timestamp from a numeric string. If this value is
     * missing or not parsable, we'll set a value of now + 1 minute.
     *
     * @param validityTimestamp the VT extra, a numeric value or null
     */
    private void setValidityTimestamp(String validityTimestamp) {
        Long timestamp;
        try {
            timestamp = Long.parseLong(validityTimestamp);
        } catch (NumberFormatException e) {
            // No response or not parsable, expire in one minute.
            Log.w(TAG, "License validity timestamp (VT) missing, caching for a minute");
            // An unparsable value, including null, is stored as now + 60,000 ms.
            timestamp = System.currentTimeMillis() + MILLIS_PER_MINUTE;
            validityTimestamp = Long.toString(timestamp);
        }

        mValidityTimestamp = timestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp);
    }

    /**
     * Set the number of days the licensed access
     * is valid.
     *
     * @param validityDays the number of days the
     *     license is valid by default now
     */
    private void setValidityTimestamp(int validityDays) {
        // validityDays is widened to long because MILLIS_PER_DAY is long, so 30 days does not
        // overflow int.
        Long timestamp = System.currentTimeMillis() + validityDays * MILLIS_PER_DAY;

        mValidityTimestamp = timestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, timestamp.toString());
    }

    /**
     * Set the URL to display in a browser to "manage application
     * licenses".  This is obtained from the extra LU query parameter.
     *
     * @param url
     */
    private void setLicensingUrl(String url) {
        mLicensingUrl = url;
        mPreferences.putString(PREF_LICENSING_URL, url);
    }

    /**
     * Set the number of unlicensed plays so far.  Also
     * commit the value depending on whether the caller
     * will also.
     *
     * @param num    Number to update the unlicensed plays to
     * @param commit Should we immediately commit
     *               to preferences
     */
    private void setNumberUnlicensedPlays(int num, boolean commit) {
        mNumberUnlicensedPlays = num;
        mPreferences.putString(PREF_NUMBER_UNLICENSED_PLAYS, Integer.toString(mNumberUnlicensedPlays));
        if (commit) {
            mPreferences.commit();
        }
    }
    /**
     * Check if the user has reached the maximum number of
     * unlicensed plays we prescribed for them.
     */
    @Override
    public boolean hasReachedMaxUnlicensedPlays()
    {
        // With a limit of 3, this returns true once three unlicensed plays have been counted.
        return mNumberUnlicensedPlays >= MAX_UNLICENSED_PLAYS;
    }
    /**
     * Check if this application is allowed to access the application based on
     * Timestamp information and the last known state for licensing.  The server
     * responses and retries do not count against this timestamp.
     * <p/>
     * The application should disable functionality if this function returns
     * false.
     *
     * @return true if the timestamp and last known licensing state are good
     */
    @Override
    public boolean allowAccess() {
        long ts = System.currentTimeMillis();
        if (mLastResponse == Policy.LICENSED) {
            return ts <= mValidityTimestamp;
        } else if (mLastResponse == Policy.RETRY) {
            // Reached only after at least two RETRY responses in a row. Each allowed call uses up
            // one play and commits it at once, so the count survives a restart.
            if(mRetryCount >= MAX_RETRY_COUNT && mNumberUnlicensedPlays < MAX_UNLICENSED_PLAYS)
            {
                //This is unintuitive. But the initial default assumption is that we have to check
                //with Google Server. If the network is down, we'll allow a limited number of
                //unlicensed plays by incrementing this here.
                int numberUnlicensedPlays = mNumberUnlicensedPlays + 1;
                setNumberUnlicensedPlays(numberUnlicensedPlays, true);
                return true;
            }
        }
        return false;
    }

    private Map<String, String> decodeExtras(String extras) {
        Map<String, String> results = new HashMap<String, String>();
        try
        {
            // The "?" prefix makes URI treat the whole extras string as a query, so
            // URLEncodedUtils parses it as name=value pairs.
            URI rawExtras = new URI("?" + extras);
            List<NameValuePair> extraList = URLEncodedUtils.parse(rawExtras, "UTF-8");
            for (NameValuePair item : extraList) {
                String name = item.getName();
                int i = 0;
                // Duplicate names get numeric suffixes: a second "LU" is stored as "LU1" and a
                // third as "LU2".
                while (results.containsKey(name)) {
                    name = item.getName() + ++i;
                }
                results.put(name, item.getValue());
            }
        }
        catch (URISyntaxException e)
        {
            // On bad syntax the map returned is whatever was parsed before the error, or empty.
            Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
        }

        return results;
    }
}
