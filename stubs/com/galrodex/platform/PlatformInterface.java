// Stand-in for the game's bridge com.galrodex.platform.PlatformInterface (the game side of the
// platform layer). It keeps the config and role data the game (the example, the tests) sets, and
// prints and records in `messages` what the SDK tells the game.
package com.galrodex.platform;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformInterface {

    /** What the SDK told the game, oldest first: "name" or "name argument". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> config = new HashMap<>();

    private static String roleID;
    private static String roleName;
    private static String level;
    private static String areaID;
    private static String areaName;
    private static String roleCreateTime;
    private static String vipLv;
    private static String rMBVal;
    private static String gameUnionName;
    private static String roleJob;
    private static String gender;

    private static void record(String message) {
        System.out.println("[game] " + message);
        messages.add(message);
    }

    // ---- config ----

    public static synchronized void SetDodSdkCfg(String key, String value) {
        config.put(key, value);
    }

    public static synchronized String GetDodSdkCfg(String key) {
        return config.get(key);
    }

    // ---- what the SDK tells the game ----

    public static void onLoginSuccess(JSONObject data) {
        record("onLoginSuccess " + data);
    }

    public static void PlatformToGameLogout() {
        record("PlatformToGameLogout");
    }

    public static void OnPlatformExit(boolean value) {
        record("OnPlatformExit " + value);
    }

    public static void onPayCancel(int code) {
        record("onPayCancel " + code);
    }

    public static void sendU3dMessage(String method, JSONObject data) {
        record("sendU3dMessage " + method + " " + data);
    }

    // ---- role data ----

    public static void setRoleID(String value) { roleID = value; }

    public static String getRoleID() { return roleID; }

    public static void setRoleName(String value) { roleName = value; }

    public static String getRoleName() { return roleName; }

    public static void setLevel(String value) { level = value; }

    public static String getLevel() { return level; }

    public static void setAreaID(String value) { areaID = value; }

    public static String getAreaID() { return areaID; }

    public static void setAreaName(String value) { areaName = value; }

    public static String getAreaName() { return areaName; }

    public static String getRoleCreateTime() { return roleCreateTime; }

    public static String getVipLv() { return vipLv; }

    public static String getRMBVal() { return rMBVal; }

    public static String getGameUnionName() { return gameUnionName; }

    public static String getRoleJob() { return roleJob; }

    public static void setGender(String value) { gender = value; }

    public static String getGender() { return gender; }
}
