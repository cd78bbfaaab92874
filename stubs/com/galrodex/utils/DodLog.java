// Stand-in for the game's platform-layer logger com.galrodex.utils.DodLog.
package com.galrodex.utils;

import android.util.Log;

public class DodLog {

    public static final String TAG = "DodSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
