package com.weldeno.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "MuuSDK";

    public static void debugLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debugLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void errorLog(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void errorLog(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
