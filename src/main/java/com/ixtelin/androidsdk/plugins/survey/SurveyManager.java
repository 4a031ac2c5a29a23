/*
 * Reports survey responses by writing one info line: "complete" or "partial", the milliseconds
 * since the survey was shown, then the response JSON. SurveyTest parses these lines back.
 */
package com.ixtelin.androidsdk.plugins.survey;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/**
 * Hands on the survey responses. No backend is named, so each payload is written to the log.
 */
public final class SurveyManager {
    private static final String TAG = "SurveyManager";
    private static final SurveyManager INSTANCE = new SurveyManager();

    public static SurveyManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param createdAt when the survey was shown, on the elapsed-realtime clock
     * @param complete  false when only the answers given so far are sent
     */
    public void submit(JSONObject response, long createdAt, boolean complete) {
        // Both times are on the elapsed-realtime clock; e.g. shown at 10000 and submitted at 25000
        // logs "after 15000 ms".
        long elapsed = SystemClock.elapsedRealtime() - createdAt;
        Log.i(TAG, (complete ? "complete" : "partial") + " after " + elapsed + " ms: " + response);
    }
}
