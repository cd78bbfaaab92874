package com.weldeno.http;

import android.content.Context;

import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.utils.MetaDataUtil;

public class HttpConsts {

    public static final boolean HOST_RECHARGE_ONLINE = true;

    /** Manifest meta-data holding the server base address, e.g. "https://sdk.example/". */
    public static final String META_SERVER_URL = "MG_Server_Url";

    public static final int CODE_SUCCESS = 200;
    /** The server could not be reached (or the address is not valid). */
    public static final int CODE_NET_ERROR = -1;
    /** The server answered with something that is not the expected JSON. */
    public static final int CODE_BAD_RESPONSE = -2;

    public static final int DEFAULT_TIME_OUT = 10000;

    /** The session's app context, else the app, else the game activity. */
    public static Context getContext() {
        Context context = SdkSession.getInstance().getAppContext();
        if (context == null) {
            context = MuuInstance.getInstance().getApp();
        }
        if (context == null) {
            context = MuuInstance.getInstance().getGameActivity();
        }
        return context;
    }

    /** The server base address read from the manifest, always ending with "/". */
    public static String getServerUrl() {
        Context context = getContext();
        String url = context == null ? "" : MetaDataUtil.getKey(context, META_SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
