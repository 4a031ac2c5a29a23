/*
 * Sends an error message and its throwable to the platform log at error level.
 */
package com.ixtelin.androidsdk.core.utils;

import android.util.Log;

public final class Logger {
    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
