package com.weldeno.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * Resources looked up by name in the context's package, and a click debounce.
 */
public class ViewUtil {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    public static int getLayoutRs(Context context, String name) {
        return getRs(context, name, "layout");
    }

    public static int getIdRs(Context context, String name) {
        return getRs(context, name, "id");
    }

    public static int getDrawableRs(Context context, String name) {
        return getRs(context, name, "drawable");
    }

    /** Style names may be given in R-field form ("Theme_AppCompat_Empty" for "Theme.AppCompat.Empty"). */
    public static int getStyleRs(Context context, String name) {
        int id = getRs(context, name, "style");
        if (id == 0) {
            id = getRs(context, name.replace('_', '.'), "style");
        }
        return id;
    }

    /** The string resource of that name, "" when there is none. */
    public static String getString(Context context, String name) {
        int id = getRs(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    /** True when less than 500 ms passed since the last click that was let through. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    private static int getRs(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
