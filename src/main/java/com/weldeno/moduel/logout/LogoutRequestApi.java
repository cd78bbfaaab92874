/*
 * exit() tears down local state: it stops the online timer and closes the float window, the
 * product client, the heart registration and GameHelper's timer, then clears the session and the
 * login flag. logout() only tells the server the current user is logging out and never calls
 * exit(), so callers that need both must call each.
 */
package com.weldeno.moduel.logout;

import android.app.Activity;
import android.text.TextUtils;

import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.game.GameHeart;
import com.weldeno.moduel.game.GameHelper;
import com.weldeno.moduel.google.GoogleProductMgr;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.utils.GameOnlineTimeManager;
import com.weldeno.utils.VerifyFormatUtil;
import com.rallero.api.RalleRo;

import org.json.JSONObject;

public class LogoutRequestApi {
    private static final String TAG = "LogoutRequestApi";
    private static final long UPDATE_INTERVAL = 86400000;

    public static void exit(){
        GameOnlineTimeManager.getInstance().stop();
        MuuFloatClass.getInstance().closeFloatWindow();
        GoogleProductMgr.getInstance().destoryClient();
        GameHeart.unregister(SdkSession.getInstance().getAppContext());
        // Setting the timer to null after cancel keeps a second exit() call from cancelling it
        // again.
        if (GameHelper.onlineTimer != null) {
            GameHelper.onlineTimer.cancel();
            GameHelper.onlineTimer = null;
        }
        SdkSession.clear();
        RalleRo.isLogin = false;
    }

    public static void logout(Activity activity,final IRequestListener<String> callback) {
        // With no current user id there is nothing to log out, so success is reported at once with
        // no network call.
        if(TextUtils.isEmpty(SdkSession.getInstance().getCurrentUserId())){
            if(callback!=null){
                callback.success(null);
            }
            return;
        }
        Params params = new Params();
        params.setPassportUrl("login/userLogout");
        params.setTokenID();
        String userName = SdkSession.getInstance().getUserName();
        // "ut" is 2 when the user name passes VerifyFormatUtil.isPhoneNum and 1 otherwise.
        params.setKV("ut", VerifyFormatUtil.isPhoneNum(userName) ? 2 : 1);
        params.setKV("un", userName);
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {

            @Override
            public void failed(int stateCode, String message) {
                if(callback!=null){
                    callback.failed(stateCode,message);
                }
            }

            @Override
            public void success(JSONObject data) {
                // The response body is discarded, so callers only learn that the request
                // succeeded.
                if(callback!=null){
                    callback.success(null);
                }
            }
        });
    }

}
