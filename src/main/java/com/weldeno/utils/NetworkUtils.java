package com.weldeno.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.weldeno.http.HttpConsts;
import com.weldeno.local.SdkSession;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile" or "none"; a connected non-mobile network (wifi, ethernet) reports "wifi". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "wifi";
    }

    /**
     * A new mutable map: the params plus "sign" = md5 of "k1=v1&k2=v2..." (keys sorted) followed by
     * the app key (see getAppKey).
     */
    public static Map<String, String> getBodyParameter(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append(getAppKey());
        Map<String, String> body = new HashMap<>(params);
        body.put("sign", CryptionUtil.encodeMd5(sb.toString()));
        return body;
    }

    /** The session's app key; after SdkSession.clear() (logout, before init) the MG_AppKey meta-data. */
    private static String getAppKey() {
        String appKey = SdkSession.getInstance().getAppKey();
        if (!TextUtils.isEmpty(appKey)) {
            return appKey;
        }
        Context context = HttpConsts.getContext();
        return context == null ? "" : MetaDataUtil.getKey(context, "MG_AppKey");
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
