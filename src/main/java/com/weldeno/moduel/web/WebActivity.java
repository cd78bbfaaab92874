package com.weldeno.moduel.web;

import android.app.Activity;

import com.weldeno.utils.WebviewUtils;

/**
 * Web pages of the SDK (update, gift pages) open in the device browser.
 */
public class WebActivity {

    public static void openByBrowser(Activity activity, String url) {
        WebviewUtils.openByBrowser(activity, false, url);
    }
}
