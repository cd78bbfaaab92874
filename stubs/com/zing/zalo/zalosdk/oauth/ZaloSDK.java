// Stand-in for the Zalo SDK's com.zing.zalo.zalosdk.oauth.ZaloSDK: the app id comes from the
// manifest meta-data com.zing.zalo.zalosdk.appID of the application given to ZaloSDKApplication.wrap.
package com.zing.zalo.zalosdk.oauth;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public enum ZaloSDK {
    Instance;

    public static final String META_APP_ID = "com.zing.zalo.zalosdk.appID";

    /** The Zalo app id, or null before wrap() or when the meta-data is missing. */
    public String getAppID() {
        if (ZaloSDKApplication.application == null) {
            return null;
        }
        try {
            ApplicationInfo info = ZaloSDKApplication.application.getPackageManager().getApplicationInfo(
                    ZaloSDKApplication.application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(META_APP_ID) == null) {
                return null;
            }
            return String.valueOf(info.metaData.get(META_APP_ID));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
