// Stand-in for the Zalo SDK's com.zing.zalo.zalosdk.oauth.OpenAPIService: shareFeed hands the feed
// to the Zalo app (package com.zing.zalo) with an ACTION_SEND intent, as a client of the app does.
// The share result comes from the Zalo app itself (broadcast com.zing.zalo.shareFeedResultInfo).
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public class OpenAPIService {

    public static final String ZALO_PACKAGE = "com.zing.zalo";
    public static final String ACTION_SHARE = "share";
    /** The Zalo app is not installed. */
    public static final int ERROR_ZALO_NOT_INSTALLED = -1001;

    private static final OpenAPIService instance = new OpenAPIService();

    public static OpenAPIService getInstance() {
        return instance;
    }

    /**
     * @param useZaloApp the real SDK's choice of sharing through the Zalo app; this stand-in
     *                   always shares through the app (it has no web fallback)
     */
    public void shareFeed(Activity activity, FeedData feed, ZaloPluginCallback callback, boolean useZaloApp) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(feed.getMsg())) {
            text.append(feed.getMsg());
        }
        if (!TextUtils.isEmpty(feed.getLink())) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(feed.getLink());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(ZALO_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (!TextUtils.isEmpty(feed.getAppName())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, feed.getAppName());
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (callback != null) {
                callback.onResult(false, ERROR_ZALO_NOT_INSTALLED, "Zalo app is not installed", ACTION_SHARE);
            }
            return;
        }
        activity.startActivity(intent);
    }
}
