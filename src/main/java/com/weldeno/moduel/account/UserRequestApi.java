/*
 * Builds Params for user-scoped endpoints and posts them through HttpClient, adapting the JSON
 * answer to what each caller wants: a Map through MapListener, a one-item list or a string from
 * "order_no", or the raw object or array. Every request except getGoogleTranslate adds the session
 * token and user id with setTokenID. sendGift and getPayOrder also add the current role and server
 * through putRole. Log uploads accept a null listener and fall back to LogListener, which only
 * writes the outcome to the debug log.
 */
package com.weldeno.moduel.account;

import com.android.billingclient.api.ProductDetails;
import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.game.GameInfo;
import com.weldeno.utils.JsonUtil;
import com.weldeno.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Requests of the signed-in user: logs, gifts, translation, orders, coupons, real name.
 */
public class UserRequestApi {

    private static final String TAG = "UserRequestApi";

    /** Game log upload; the listener may be null. */
    public static void uploadGameLog(String eventName, String content, IRequestListener<JSONArray> listener) {
        Params params = new Params();
        params.setPassportUrl("log/gameLog");
        params.setTokenID();
        params.setKV("event", eventName);
        params.setKV("content", content);
        // postGetJsonArray's wrapper calls the listener unconditionally, so a null listener is
        // replaced by a LogListener tagged with the endpoint path.
        HttpClient.postGetJsonArray(params, listener == null ? new LogListener<JSONArray>("log/gameLog") : listener);
    }

    /** Custom event log with the role id; the listener may be null. */
    public static void uploadGameEventLog(String eventKey, String roleId, IRequestListener<JSONObject> listener) {
        Params params = new Params();
        params.setPassportUrl("log/eventLog");
        params.setTokenID();
        params.setKV("event_key", eventKey);
        params.setKV("role_id", roleId);
        // Same null fallback as uploadGameLog, but the answer is read as an object.
        HttpClient.postGetJson(params, listener == null ? new LogListener<JSONObject>("log/eventLog") : listener);
    }

    public static void sendGift(int giftType, IRequestListener<Map<String, String>> listener) {
        // Delegates with no post id, so post_id is left out of the form entirely rather than sent
        // empty.
        sendGift(giftType, null, listener);
    }

    /** Claims the gift of a share/review; postId is the Facebook post id (type 7). */
    public static void sendGift(int giftType, String postId, final IRequestListener<Map<String, String>> listener) {
        Params params = new Params();
        params.setPassportUrl("user/sendGift");
        params.setTokenID();
        params.setKV("gift_type", giftType);
        // Sent only when given; setKV would otherwise post null as an empty string.
        if (postId != null) {
            params.setKV("post_id", postId);
        }
        // When the session has no game info, role_id and server_no are left out.
        putRole(params);
        HttpClient.postGetJson(params, new MapListener(listener));
    }

    /** Server translation; success map holds "text". */
    public static void getGoogleTranslate(String content, String targetLang, IRequestListener<Map<String, String>> listener) {
        Params params = new Params();
        params.setPassportUrl("translate/google");
        params.setKV("content", content);
        params.setKV("target_lang", targetLang);
        // No token or user id is sent; only the common fields plus content and target_lang.
        HttpClient.postGetJson(params, new MapListener(listener));
    }

    /** Creates the server order; success list: [server order no]. */
    public static void getPayOrder(String gameOrderNo, float totalPrice, String extra, String productName,
                                   ProductDetails productDetails, final IRequestListener<List<String>> listener) {
        Params params = new Params();
        params.setPassportUrl("pay/createOrder");
        params.setTokenID();
        params.setKV("game_order_no", gameOrderNo);
        // setKV turns the float into text with String.valueOf, so 0.99f is posted as "0.99" and
        // 10f as "10.0".
        params.setKV("total_price", totalPrice);
        params.setKV("extra", extra);
        params.setKV("product_name", productName);
        // productDetails must not be null; only its product id is sent.
        params.setKV("product_id", productDetails.getProductId());
        putRole(params);
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                List<String> list = new ArrayList<>();
                // The list always has exactly one element, the order_no value; JsonUtil.getString
                // decides what a missing key or null data yields.
                list.add(JsonUtil.getString(data, "order_no"));
                listener.success(list);
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    /** Has the server check a Google Play purchase of its order; success data = order no. */
    public static void verifyGooglePay(String orderNo, String purchaseJson, String signature, final IRequestListener<String> listener) {
        Params params = new Params();
        params.setPassportUrl("pay/googleVerify");
        params.setTokenID();
        params.setKV("order_no", orderNo);
        params.setKV("purchase_data", purchaseJson);
        params.setKV("signature", signature);
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // Passes back the server's order_no, which the caller can compare with the orderNo
                // it sent.
                listener.success(JsonUtil.getString(data, "order_no"));
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    /** The user's coupons; success array is null when there are none. */
    public static void getCouponList(int type, IRequestListener<JSONArray> listener) {
        Params params = new Params();
        params.setPassportUrl("coupon/list");
        params.setTokenID();
        params.setKV("type", type);
        // The listener gets null when there are no coupons, because postGetJsonArray maps an empty
        // array to null.
        HttpClient.postGetJsonArray(params, listener);
    }

    /** Real-name certification (certType 1 self, 2 guardian); success data holds is_need_guardian. */
    public static void realName(int certType, String name, int sex, String birth, String countryCode, String phone,
                                String verifyCode, IRequestListener<JSONObject> listener) {
        Params params = new Params();
        params.setPassportUrl("user/realName");
        params.setTokenID();
        // Numbers go through setKV as text, so certType 2 and sex 1 are posted as "2" and "1".
        params.setKV("cert_type", certType);
        params.setKV("name", name);
        params.setKV("sex", sex);
        params.setKV("birth", birth);
        params.setKV("cc", countryCode);
        params.setKV("phone", phone);
        params.setKV("code", verifyCode);
        HttpClient.postGetJson(params, listener);
    }

    /**
     * Public helper; it adds nothing when the session has no game info.
     */
    public static void putRole(Params params) {
        GameInfo gameInfo = SdkSession.getInstance().getGameInfo();
        if (gameInfo != null) {
            params.setKV("role_id", gameInfo.roleId);
            params.setKV("server_no", gameInfo.serverNo);
        }
    }

    /**
     * Turns a raw JSON answer into a map for callers that want string pairs; failures pass through
     * unchanged.
     */
    private static class MapListener implements IRequestListener<JSONObject> {
        private final IRequestListener<Map<String, String>> listener;

        MapListener(IRequestListener<Map<String, String>> listener) {
            this.listener = listener;
        }

        @Override
        public void success(JSONObject data) {
            // How the object is flattened is up to JsonUtil.getMapFromJson; data can be null when
            // the answer's data is not an object.
            listener.success(JsonUtil.getMapFromJson(data));
        }

        @Override
        public void failed(int code, String msg) {
            listener.failed(code, msg);
        }
    }

    /** Stands in for a null listener: only logs the answer. */
    private static class LogListener<T> implements IRequestListener<T> {
        private final String path;

        LogListener(String path) {
            this.path = path;
        }

        @Override
        public void success(T data) {
            // Only the path and the outcome are logged; the data itself is dropped.
            LogUtil.debugLog(TAG, path + " ok");
        }

        @Override
        public void failed(int code, String msg) {
            // Failures are also logged at debug level and never reach any caller.
            LogUtil.debugLog(TAG, path + " failed " + code + ":" + msg);
        }
    }
}
