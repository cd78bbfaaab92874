package com.weldeno.utils;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Keeps the screen density seen at init, so a later change by the game does not resize the SDK's
 * views.
 */
public class ScreenUtil {

    private static float density;
    private static float scaledDensity;
    private static int densityDpi;

    public static void saveMetrics(Application application, Activity activity) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        densityDpi = metrics.densityDpi;
    }

    /** Puts the saved density back on the app's and the activity's metrics (nothing before saveMetrics). */
    public static void modifyDensity(Application application, Activity activity) {
        if (density == 0) {
            return;
        }
        apply(application.getResources().getDisplayMetrics());
        apply(activity.getResources().getDisplayMetrics());
    }

    private static void apply(DisplayMetrics metrics) {
        metrics.density = density;
        metrics.scaledDensity = scaledDensity;
        metrics.densityDpi = densityDpi;
    }
}
