/*
 * Renders a home-screen widget showing the mobile number stored in the "DATA" preferences and lets
 * the user copy it. onUpdate draws each widget through updateAppWidget, which parses the stored
 * JSON, formats the number and wires taps: the background opens MainActivity, while the copy views
 * send ACTION_UPDATE_CLICK back to this provider. onReceive handles that broadcast by re-reading
 * the same preference, copying the number to the clipboard and logging analytics events. Adding
 * and removing the widget are also reported to Firebase Analytics and IxtelinSDK.
 */
package com.brilerex.doosra;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixtelin.androidsdk.core.IxtelinSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider {
    /**
     * Action of the broadcast fired by the copy views; onReceive matches it to copy the number,
     * not to redraw the widget.
     */
    private static final String ACTION_UPDATE_CLICK = "com.brilerex.doosra.UPDATE_CLICK";

    public void logFirebaseEvent(String event){
        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "widget");
            // Any exception here is caught and printed, so analytics logging never interrupts
            // widget handling.
            MainActivity.mFirebaseAnalytics.logEvent(event, params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void logIxtelinEvent(String event){
        try{
            // Same guard as the Firebase logging: a failure is only printed.
            IxtelinSDK.logAppEvent(event);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        try {
            SharedPreferences appPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            // The default is JSON whose value "Please login" doubles as the logged-out marker;
            // org.json accepts its single quotes.
            String appData = appPreferences.getString("appData", "{\"v_mobile_no\":'Please login'}");
            String appMobileNumber = new JSONObject(appData).getString("v_mobile_no");
            // Drops the first two characters and puts a space after every five, so "919876543210"
            // becomes "9876543210" and then "98765 43210 ", with a trailing space.
            appMobileNumber = appMobileNumber.equals("Please login")?"Please login":appMobileNumber.substring(2).replaceAll(".....", "$0 ");

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setImageViewResource(R.id.img_doosra, R.drawable.mascot_red_widget);
            views.setTextViewText(R.id.appwidget_text, appMobileNumber);

            Intent configIntent = new Intent(context, MainActivity.class);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_bg, configPendingIntent);

            // When logged out, the copy view is hidden and given no click intent, so there is
            // nothing to copy.
            if(appMobileNumber.equals("Please login")){
                views.setViewVisibility(R.id.widgetcopy, View.GONE);
            }else{
                views.setViewVisibility(R.id.widgetcopy, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.widgetcopy,
                        getPendingSelfIntent(context, ACTION_UPDATE_CLICK));
                // Both copy views get matching PendingIntents, since getPendingSelfIntent builds
                // identical intents with request code 0.
                views.setOnClickPendingIntent(R.id.widgetcopyBtn,
                        getPendingSelfIntent(context, ACTION_UPDATE_CLICK));
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }catch (JSONException e){
            // On bad JSON, updateAppWidget is never reached, so this widget is left as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(action);
        // FLAG_IMMUTABLE stops the holder of this intent from changing its target or action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void setClipboard(Context context, String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        // "Copied Text" is only the clip's label; the pasted content is the text argument.
        clipboard.setPrimaryClip(clip);
        logFirebaseEvent("WIDGET_ACTION_COPY");
        logIxtelinEvent("WidgetActionCopy");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still dispatches the standard widget broadcasts to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);

        if (ACTION_UPDATE_CLICK.equals(intent.getAction())) {
            //your onClick action is here

            SharedPreferences appPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            String appData = appPreferences.getString("appData", "{\"v_mobile_no\":'Please login'}");
            String appMobileNumber = null;
            try {
                appMobileNumber = new JSONObject(appData).getString("v_mobile_no");
                // Copies the number without the spaces shown on the widget; in the logged-out
                // case, an empty string is copied.
                appMobileNumber = appMobileNumber.equals("Please login")?"":appMobileNumber.substring(2);
                setClipboard(context, appMobileNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(context,"Number copied!",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        logFirebaseEvent("WIDGET_ADDED");
        // Sent alongside the Firebase event so both analytics services record the first widget
        // being added.
        logIxtelinEvent("WidgetAdded");
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        logFirebaseEvent("WIDGET_REMOVED");
        // Mirrors onEnabled, logging the removal of the last widget to both services.
        logIxtelinEvent("WidgetRemoved");
    }
}
