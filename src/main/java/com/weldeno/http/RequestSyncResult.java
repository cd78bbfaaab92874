package com.weldeno.http;

/**
 * Result of one request: the server's code/msg and its "data" value (JSONObject, JSONArray, String or null).
 */
public class RequestSyncResult {

    public int code;
    public String msg;
    public Object data;

    public boolean isSuccess() {
        return code == HttpConsts.CODE_SUCCESS;
    }
}
