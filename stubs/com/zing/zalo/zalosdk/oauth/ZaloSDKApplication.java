// Stand-in for the Zalo SDK's com.zing.zalo.zalosdk.oauth.ZaloSDKApplication (the Zalo Android SDK
// is not served by any registry reachable here). wrap() keeps the game's Application for the SDK.
package com.zing.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication {

    static Application application;

    public static void wrap(Application app) {
        application = app;
    }
}
