/*
 * Keeps the process-wide FirebaseAnalytics instance in a public static field, set again each time
 * this activity is created; WidgetTest checks that it is set.
 */
package com.brilerex.doosra;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity {
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
