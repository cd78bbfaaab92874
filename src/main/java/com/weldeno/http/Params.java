package com.weldeno.http;

import android.content.Context;
import android.text.TextUtils;

import com.weldeno.local.DataStorage;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.init.SourceInfo;
import com.weldeno.utils.DeviceUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.NetworkUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One server request: the path and the form values. Every request also carries game_id, device_no,
 * sdk_version, platform_id, timestamp and the sign (NetworkUtils.getBodyParameter).
 */
public class Params {

    private String path = "";
    private int timeOut = HttpConsts.DEFAULT_TIME_OUT;
    private final Map<String, String> values = new LinkedHashMap<>();

    public void setPassportUrl(String path) {
        this.path = path;
    }

    public void setKV(String key, Object value) {
        values.put(key, value == null ? "" : String.valueOf(value));
    }

    /** The signed-in user: session token and user id. */
    public void setTokenID() {
        setKV("token", SdkSession.getInstance().getToken());
        setKV("userid", SdkSession.getInstance().getCurrentUserId());
    }

    /** From assets RALLERO/SourceInfo.xml: the source ids, and the source version when asked. */
    public void setSourceInfo(boolean withSource, boolean withVersion) {
        SourceInfo info = SdkSession.getInstance().getSourceInfoEntry();
        if (info == null) {
            return;
        }
        if (withSource) {
            setKV("source_id", info.sourceId);
            setKV("source_user_id", info.userId);
        }
        if (withVersion) {
            setKV("source_version", info.version);
        }
    }

    /** The stored location ("lng,lat"), "0" when none is known. */
    public void setLongLatitude() {
        Context context = HttpConsts.getContext();
        String location = context == null ? null : DataStorage.getLocation(context);
        String lng = "0";
        String lat = "0";
        if (!TextUtils.isEmpty(location)) {
            String[] split = location.split(",");
            if (split.length > 1) {
                lng = split[0];
                lat = split[1];
            }
        }
        setKV("lng", lng);
        setKV("lat", lat);
    }

    /** The device's own ids: the raw device id and the MAC. */
    public void setLocalId() {
        setKV("local_id", SdkSession.getInstance().getAdid());
        setKV("mac", SdkSession.getInstance().getMac());
    }

    public void setTimeOut(int millis) {
        this.timeOut = millis;
    }

    String getPath() {
        return path;
    }

    int getTimeOut() {
        return timeOut;
    }

    String getUrl() {
        return HttpConsts.getServerUrl() + path;
    }

    /** The values plus the common ones, signed. */
    Map<String, String> getBody() {
        SdkSession session = SdkSession.getInstance();
        Map<String, String> map = new LinkedHashMap<>(values);
        map.put("game_id", getGameId());
        map.put("device_no", session.getDeviceNo() == null ? "" : session.getDeviceNo());
        map.put("sdk_version", session.getSdkVersion());
        map.put("platform_id", String.valueOf(session.getPlatformId()));
        map.put("timestamp", DeviceUtil.getUnixTimestamp());
        return NetworkUtils.getBodyParameter(map);
    }

    /** The session's app id; after SdkSession.clear() it is read again from meta-data MG_AppID. */
    private static String getGameId() {
        int appId = SdkSession.getInstance().getAppId();
        if (appId != 0) {
            return String.valueOf(appId);
        }
        Context context = HttpConsts.getContext();
        return context == null ? "0" : MetaDataUtil.getKey(context, "MG_AppID");
    }
}
