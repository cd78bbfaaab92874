/*
 * Builds the passport sign-in requests, for a third-party account or a saved auto token, and posts
 * them through HttpClient. On a JSON reply, onLogin writes the session, saves the account, sets
 * the certification state on MuuInstance and sends one Adjust event. Only then does the listener
 * get the user name. The type argument matters only for choosing the Adjust registration event.
 * Failures are logged and passed on with the same code and message.
 */
package com.weldeno.moduel.login;

import android.content.Context;
import android.text.TextUtils;

import com.weldeno.bean.CertInfoBean;
import com.weldeno.http.HttpClient;
import com.weldeno.http.HttpConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.adjust.AdjustMgr;
import com.weldeno.utils.JsonUtil;
import com.weldeno.utils.LogUtil;

import org.json.JSONObject;

/**
 * Sign-in requests. On success the session, the saved account, the certification state and the
 * Adjust events are done before the listener gets the user name.
 */
public class LoginRequestApi {

    public static final String TYPE_FACEBOOK = "1";
    public static final String TYPE_GOOGLE = "2";

    /** Sign-in with a third-party account: type "1" Facebook, "2" Google. */
    public static void loginThird(String type, String thirdId, String thirdToken, IRequestListener<String> listener) {
        Params params = new Params();
        params.setPassportUrl("login/thirdLogin");
        params.setLocalId();
        params.setKV("type", type);
        params.setKV("third_id", thirdId);
        params.setKV("third_token", thirdToken);
        // The type goes on to onLogin so that a new account is counted as a Facebook or Google
        // registration.
        login(params, type, listener);
    }

    /** Sign-in with the auto-login token of a saved account. */
    public static void tokenLogin(String autoToken, IRequestListener<String> listener) {
        Params params = new Params();
        params.setPassportUrl("login/tokenLogin");
        params.setLocalId();
        params.setKV("auto_token", autoToken);
        // The type is null here, so a new account reached by token sign-in falls to the plain
        // registerEvent.
        login(params, null, listener);
    }

    private static void login(Params params, final String type, final IRequestListener<String> listener) {
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                String userName = onLogin(data, type);
                // The listener runs only after onLogin has updated every store, so callers can
                // read the session right away.
                listener.success(userName);
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.debugLog("login failed " + code + ":" + msg);
                listener.failed(code, msg);
            }
        });
    }

    private static String onLogin(JSONObject data, String type) {
        String userId = JsonUtil.getUserid(data);
        String userName = JsonUtil.getUserName(data);
        String accountType = JsonUtil.getString(data, "account_type");

        SdkSession session = SdkSession.getInstance();
        session.setToken(JsonUtil.getString(data, "token"));
        session.setUserId(userId);
        session.setUserName(userName);
        session.setAccountType(accountType);
        session.setLogin(true);

        // Saved account (keeps the alias it already has), newest first.
        Context context = HttpConsts.getContext();
        // The existing row, if any, is read only so that its alias carries over to the new row.
        LoginUserInfo saved = UserDBHelper.getUser(context, userId);
        LoginUserInfo info = new LoginUserInfo();
        info.userId = userId;
        info.userName = userName;
        info.alias = saved == null ? null : saved.alias;
        // The auto token in this reply replaces the stored one, and doLogin reads it on the next
        // auto login.
        info.autoToken = JsonUtil.getString(data, "auto_token");
        info.accountType = accountType;
        UserDBHelper.saveUser(context, info);
        // The session's list is reloaded from the database, so it matches the row that was just
        // saved.
        session.saveUserList(UserDBHelper.getUserList(context));

        // Certification state sent by the server.
        MuuInstance muu = MuuInstance.getInstance();
        // Only a value of exactly 1 marks the account certified; any other number counts as not
        // certified.
        muu.setCertRealName(JsonUtil.getInt(data, "is_cert") == 1);
        muu.setReCert(JsonUtil.getInt(data, "is_re_cert") == 1);
        JSONObject cert = data.optJSONObject("cert_info");
        CertInfoBean bean = null;
        // A cert_info object with an empty name is ignored, and so is a missing one.
        if (cert != null && !TextUtils.isEmpty(JsonUtil.getString(cert, "name"))) {
            bean = new CertInfoBean();
            bean.setUserId(userId);
            bean.setName(JsonUtil.getString(cert, "name"));
            bean.setGender(JsonUtil.getString(cert, "gender"));
            bean.setBirth(JsonUtil.getString(cert, "birth"));
            bean.setMobile(JsonUtil.getString(cert, "mobile"));
        }
        // A null bean is also stored, which clears certification details left by an earlier
        // account.
        muu.setCertInfoBean(bean);

        // For example, is_new 1 with type "2" sends googleRegisterEvent. is_new 0 sends loginEvent
        // whatever the type is.
        if (JsonUtil.getInt(data, "is_new") == 1) {
            if (TYPE_FACEBOOK.equals(type)) {
                AdjustMgr.getInstance().fbRegisterEvent(userId);
            } else if (TYPE_GOOGLE.equals(type)) {
                AdjustMgr.getInstance().googleRegisterEvent(userId);
            } else {
                AdjustMgr.getInstance().registerEvent(userId);
            }
        } else {
            AdjustMgr.getInstance().loginEvent(userId);
        }
        return userName;
    }
}
