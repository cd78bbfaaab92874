/*
 * Static helpers that read named fields from org.json response objects, returning defaults instead
 * of throwing when a field is missing or the object is null. Most field getters return null for a
 * null object and otherwise go through getString, which gives an empty string for a missing key,
 * while getInt gives 0. getJsonData and getJsonArrayData split the "data" field by whether it
 * holds an object or a non-empty array, and getMapFromJson flattens one level of fields into
 * strings.
 */
package com.weldeno.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * 获取返回状态码
     */
    public static int getStatusCode(JSONObject json) {
        return getInt(json, "code");
    }

    /**
     * json类型转换
     */
    public static int getInt(JSONObject json, String jsonKey) {
        // A null object gives 0, and so does a missing key or a value optInt cannot turn into a
        // number, e.g. "12" gives 12 while "abc" gives 0.
        if (json == null) {
            return 0;
        }
        return json.optInt(jsonKey);
    }

    public static String getServerMsg(JSONObject json) {
       return getString(json, "msg");
    }

    /**
     * 读取字符串字段，json 为空或字段不存在时返回空串
     */
    public static String getString(JSONObject json, String jsonKey) {
        if(json==null){
           return "";
        }
        // A non-string value comes back as its text, e.g. the number 5 gives "5".
        return json.optString(jsonKey,"");
    }

    /**
     * 获取newv2 接口返回的暗号
     */
    public static String getCHB(JSONObject jsonObject) {
        if(jsonObject ==null){
            // A null object gives null but a missing field gives an empty string, so callers of
            // this and the getters below must handle both results.
            return null;
        }
        return getString(jsonObject, "chb");
    }


    /**
     * 获取json data中的对象
     */
    public static JSONObject getJsonData(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        Object params = jsonObject.opt("data");
        if (params instanceof JSONArray && ((JSONArray) params).length() == 0) {
            return null;
        }
        // A non-empty array or a plain value under "data" is no object either and gives null.
        return jsonObject.optJSONObject("data");
    }

    /**
     * 玩家掉线原因
     */
    public static String getNotice(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "notice");
    }

    /**
     * 玩家退出方式
     */
    public static String getExchangeType(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "exchange_type");
    }

    /**
     * 获取init 接口 v_ctrl数值
     */
    public static String getVCtrl(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "v_ctrl");
    }

    /**
     * 游戏更新地址
     */
    public static String getGameUpdateUrl(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "apk_url");
    }

    /**
     * 游戏更新内容
     */
    public static String getGameUpdateContent(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "version_state");
    }

    /**
     * 获取服务端版本号
     */
    public static int getServerVersionCode(JSONObject jsonObject) {
        if(jsonObject == null){
            return 0;
        }
        // Unlike the string getters, a null object gives 0 here, the same as a missing field.
        return getInt(jsonObject, "version_code");
    }

    // 获取 ctrl 数值
    public static String getInitCtrl(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        return getString(jsonObject, "ctrl");
    }

    /**
     * 玩家积分
     */
    public static String getSilver(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "silver");
    }

    /**
     * 配置v2接口获取支付Url地址
     */
    public static String getPayUrl(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "payment_url");
    }

    /**
     * 配置v2接口获取实名校验模式
     */
    public static String getGvCheck(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "gv_checked");
    }

    /**
     * 配置v2接口获取提示文案
     */
    public static String getHintContent(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "hint");
    }


    /**
     * 配置v2接口获取 获取实名制最低年龄
     */
    public static String getRealNameMinAge(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "real_name_min_age");
    }

    /**
     * 配置v2接口获取第三方账号用户名
     */
    public static String getReturnUser(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "username");
    }

    /**
     * 配置v2接口获取隐私政策的连接
     */
    public static String getPrivacyPolicy(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData, "fb_privacy");
    }


    /**
     *由于返回json字段非确定单一数据类型。Data字段有可能为JsonObject 或者 JsonArray
     *所以添加此方法获取json中data的数据
     * 返回值不为空 则代表结果字段有服务器返回的非空数组
     */
    public static JSONArray getJsonArrayData(JSONObject json){
        if(json==null){
            return null;
        }
        Object params = json.opt("data");
        // Only a non-empty JSONArray is returned; an object, an empty array or a missing field
        // gives null, the opposite split from getJsonData.
        if(params instanceof JSONArray && ((JSONArray) params).length()>0){
           return (JSONArray) params;
        }else {
            return null;
        }
    }

    // 用户名
    public static String getUserName(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData,"username");
    }
    // 用户id
    public static String getUserid(JSONObject jsonData) {
        if(jsonData == null){
            return null;
        }
        return getString(jsonData,"userid");
    }

    public static HashMap<String,String> getMapFromJson(JSONObject json){
        if(json==null) return null;
        Iterator<String> it = json.keys();
        // A null object or one with no keys gives null rather than an empty map.
        if(!it.hasNext()) return null;
        HashMap<String,String> map = new HashMap<>();
        while (it.hasNext()){
            String key = it.next();
            // Every value goes through getString, so numbers and nested objects or arrays are
            // stored as their text form.
            map.put(key,getString(json,key));
        }
        return map;
    }


}
