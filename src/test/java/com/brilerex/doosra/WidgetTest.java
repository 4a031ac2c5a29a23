/*
 * Robolectric tests of MainActivity and of the app widget. They store data in the "DATA" shared
 * preferences, then drive the widget through AppWidgetManager broadcasts, clicks and direct
 * onReceive calls, and check its views, the clipboard, toasts and log lines. setUp starts
 * MainActivity first, so its static analytics field holds an instance in every test.
 */
package com.brilerex.doosra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shadow lets a test create widget instances and read the views the widget last
        // pushed.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        Robolectric.setupActivity(MainActivity.class);
    }

    private void storeNumber() {
        // commit writes synchronously, so the value is stored before the next update is broadcast.
        context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("appData", "{\"v_mobile_no\":\"919876543210\"}").commit();
    }

    @Test
    public void mainActivityStartsAndSetsAnalytics() {
        // Cleared first because setUp has already set it, so the assertion proves that this
        // onCreate set it.
        MainActivity.mFirebaseAnalytics = null;
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(MainActivity.mFirebaseAnalytics != null);
    }

    @Test
    public void updateShowsStoredNumberAndTapOpensApp() {
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        View view = widgets.getViewFor(id);
        // Before anything is stored, the widget shows the login prompt and hides the copy row.
        assertEquals("Please login", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.widgetcopy).getVisibility());

        storeNumber();
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // views change.
        ShadowLooper.idleMainLooper();
        // Read again to get the views pushed by the update.
        view = widgets.getViewFor(id);
        // The expected text must match exactly, trailing space included.
        assertEquals("98765 43210 ", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetcopy).getVisibility());

        // Tapping the background must start MainActivity.
        view.findViewById(R.id.appwidget_bg).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copyPutsNumberOnClipboard() {
        storeNumber();
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        widgets.getViewFor(id).findViewById(R.id.widgetcopyBtn).performClick();
        // Idling lets the click's work run before the clipboard, the toast and the logs are read.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("9876543210", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Number copied!", ShadowToast.getTextOfLatestToast());
        // Each copy must log under both the FirebaseAnalytics and the IxtelinSDK tags; the
        // expected text is how Bundle renders its extras.
        assertLogged("FirebaseAnalytics", "WIDGET_ACTION_COPY Bundle[{item_id=widget}]");
        assertLogged("IxtelinSDK", "WidgetActionCopy");
    }

    @Test
    public void addedAndRemovedAreLogged() {
        // onReceive is called directly with the enable and disable actions, without any broadcast.
        Widget widget = new Widget();
        widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertLogged("FirebaseAnalytics", "WIDGET_ADDED Bundle[{item_id=widget}]");
        assertLogged("IxtelinSDK", "WidgetAdded");
        assertLogged("FirebaseAnalytics", "WIDGET_REMOVED Bundle[{item_id=widget}]");
        assertLogged("IxtelinSDK", "WidgetRemoved");
    }

    private static void assertLogged(String tag, String message) {
        // Log lines must match exactly; the expected message is also the failure text.
        assertTrue(message, ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message)));
    }
}
