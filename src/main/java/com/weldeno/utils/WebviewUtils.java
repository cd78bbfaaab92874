/*
 * Hands a URL to whichever app handles ACTION_VIEW.
 */
package com.weldeno.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class WebviewUtils {

    /** Opens the url in the browser; newTask adds FLAG_ACTIVITY_NEW_TASK. */
    public static void openByBrowser(Activity activity, boolean newTask, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.errorLog("no browser for " + url);
        }
    }
}
