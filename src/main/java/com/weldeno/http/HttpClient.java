/*
 * Sends a Params request as a form POST with OkHttp and turns the answer into a RequestSyncResult
 * holding the code, the msg and the raw "data" value. postSyncJson blocks the calling thread. post
 * enqueues the call on OkHttp's threads, and deliver hands the result to the listener on the main
 * thread. postGetJson and postGetJsonArray wrap post and narrow data to an object or a non-empty
 * array. Transport failures become CODE_NET_ERROR, a non-2xx status becomes that HTTP code, and an
 * unparsable body becomes CODE_BAD_RESPONSE.
 */
package com.weldeno.http;

import com.weldeno.utils.JsonUtil;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts Params as a form to the SDK server and reads its answer {"code":200,"msg":..,"data":..}.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * One shared client; newCall derives a copy per request with that request's timeouts, and the
     * copy shares the connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Blocking post, for worker threads. */
    public static RequestSyncResult postSyncJson(Params params) {
        try {
            // Any exception, including a bad URL while the call is built, becomes a CODE_NET_ERROR
            // result instead of propagating.
            Response response = newCall(params).execute();
            return read(params, response);
        } catch (Exception e) {
            return error(params, e);
        }
    }

    /** Async post; success gets the answer's "data" object (null when data is no object). */
    public static void postGetJson(Params params, final IRequestListener<JSONObject> listener) {
        post(params, new IRequestListener<RequestSyncResult>() {
            @Override
            public void success(RequestSyncResult result) {
                // A success whose data is an array, a string or absent still reaches the listener,
                // with null.
                listener.success(result.data instanceof JSONObject ? (JSONObject) result.data : null);
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    /** Async post; success gets the answer's "data" array (null when it is empty or no array). */
    public static void postGetJsonArray(Params params, final IRequestListener<JSONArray> listener) {
        post(params, new IRequestListener<RequestSyncResult>() {
            @Override
            public void success(RequestSyncResult result) {
                // An empty array is passed on as null, so callers only need to test for null.
                listener.success(result.data instanceof JSONArray && ((JSONArray) result.data).length() > 0
                        ? (JSONArray) result.data : null);
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    /**
     * Async post on OkHttp's threads; the listener is called on the main thread, success only for
     * code 200, else failed(code, msg) (CODE_NET_ERROR when the server can't be reached).
     */
    public static void post(final Params params, final IRequestListener<RequestSyncResult> listener) {
        Call call;
        try {
            // Building the call can throw, for example on an unparsable server URL; that failure
            // reaches the listener like a network error.
            call = newCall(params);
        } catch (Exception e) {
            deliver(error(params, e), listener);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(error(params, e), listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // read closes the body; it runs on an OkHttp thread, so the parsing stays off the
                // main thread.
                deliver(read(params, response), listener);
            }
        });
    }

    private static void deliver(final RequestSyncResult result, final IRequestListener<RequestSyncResult> listener) {
        // With a null listener the result is dropped, although the request has still been sent.
        if (listener == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only code 200 is a success: a 2xx HTTP answer whose JSON code differs goes to
                // failed with the server's code and msg.
                if (result.isSuccess()) {
                    listener.success(result);
                } else {
                    listener.failed(result.code, result.msg);
                }
            }
        });
    }

    private static Call newCall(Params params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.getBody().entrySet()) {
            // Null values are posted as empty strings.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(params.getUrl()).post(form.build()).build();
        LogUtil.debugLog(TAG, "post " + params.getUrl());
        // The same timeout in milliseconds applies to connect, read and write; the Params default
        // of 10000 means ten seconds for each.
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(params.getTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(params.getTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(params.getTimeOut(), TimeUnit.MILLISECONDS)
                .build();
        return timed.newCall(request);
    }

    private static RequestSyncResult read(Params params, Response response) {
        RequestSyncResult result = new RequestSyncResult();
        try (ResponseBody body = response.body()) {
            // A non-2xx status keeps the HTTP code, so 500 gives code 500 and msg "HTTP 500"; it
            // can never equal 200, so it reaches failed.
            if (!response.isSuccessful()) {
                result.code = response.code();
                result.msg = "HTTP " + response.code();
                return result;
            }
            // A missing body is parsed as "", which makes JSONObject throw and yields
            // CODE_BAD_RESPONSE.
            String text = body == null ? "" : body.string();
            LogUtil.debugLog(TAG, params.getPath() + " -> " + text);
            JSONObject json = new JSONObject(text);
            // code and msg come from JsonUtil; data is whatever value the "data" key holds, or
            // null when the key is absent.
            result.code = JsonUtil.getStatusCode(json);
            result.msg = JsonUtil.getServerMsg(json);
            result.data = json.opt("data");
        } catch (IOException e) {
            // An IOException while reading the body counts as a network error, the same as a
            // failed connection.
            return error(params, e);
        } catch (JSONException e) {
            // Text that is not JSON, such as an HTML error page, becomes CODE_BAD_RESPONSE with
            // the parser's message.
            result.code = HttpConsts.CODE_BAD_RESPONSE;
            result.msg = "Bad server answer: " + e.getMessage();
        }
        return result;
    }

    private static RequestSyncResult error(Params params, Exception e) {
        LogUtil.errorLog(TAG, params.getPath() + " failed: " + e);
        RequestSyncResult result = new RequestSyncResult();
        // -1 lies outside the HTTP range, so callers can tell a network failure from a server
        // answer.
        result.code = HttpConsts.CODE_NET_ERROR;
        result.msg = "Network error: " + e.getMessage();
        return result;
    }
}
