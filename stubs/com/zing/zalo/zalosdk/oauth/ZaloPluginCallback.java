// Stand-in for the Zalo SDK's com.zing.zalo.zalosdk.oauth.ZaloPluginCallback (result of a Zalo
// plugin action such as a feed share).
package com.zing.zalo.zalosdk.oauth;

public interface ZaloPluginCallback {

    void onResult(boolean isSuccess, int errorCode, String message, String action);
}
