/*
 * Holds the colour and size helpers for the survey views: colours come from config strings with a
 * colour-resource fallback, are applied in the way that suits each view type, and dp values are
 * turned into pixels.
 */
package com.ixtelin.androidsdk.plugins.survey;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class SurveyStyles {
    private static Resources resources;

    /**
     * Hands over the resources that the fallback colours come from; SurveyActivity calls it as it
     * starts.
     */
    public static void setResources(Resources res) {
        resources = res;
    }

    /**
     * The "#RRGGBB" or "#AARRGGBB" colour, or the colour resource's value when the string is empty
     * or names no colour.
     */
    public static int parseColor(String color, int colorRes) {
        // org.json's optString returns "" for a missing key, so an absent config colour reaches
        // the fallback here, and so does a string that Color.parseColor rejects.
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignore) {
            }
        }
        // setResources must have run first, since resources is a static field shared by all
        // callers.
        return resources.getColor(colorRes, null);
    }

    public static void applyColor(int color, TextView view) {
        view.setTextColor(color);
    }

    public static void applyColor(int color, Button button) {
        button.setBackgroundColor(color);
    }

    public static void applyColor(int color, ImageView view) {
        view.setColorFilter(color);
    }

    public static void applyColor(int color, GradientDrawable drawable) {
        drawable.setColor(color);
    }

    public static int dpToPx(double densityDpi, int dp) {
        // Scales by the screen's dpi over the 160 dpi baseline and rounds to the nearest pixel,
        // e.g. 16 dp at 480 dpi gives 48 px.
        return (int) Math.round(dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
