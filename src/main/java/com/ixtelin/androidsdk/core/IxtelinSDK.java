/*
 * Writes each event as one info line under the tag "IxtelinSDK", with any attributes rendered as
 * JSON after a space, e.g. apx_survey_launched {"survey_id":"launch"}; the tests match these lines
 * exactly.
 */
package com.ixtelin.androidsdk.core;

import android.util.Log;

/**
 * Logs the app's events. No backend is named, so each event is written to the log with its
 * attributes.
 */
public final class IxtelinSDK {
    private static final String TAG = "IxtelinSDK";

    public static void logAppEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logAppEvent(String event, Attributes attributes) {
        Log.i(TAG, event + " " + attributes);
    }
}
