/*
 * Both public calls go through postRole, which sends the token and the role fields of the
 * session's GameInfo to the given path. It then turns the JSON reply into a string for the caller.
 * When no GameInfo is set, the request still goes out with only the token.
 */
package com.weldeno.moduel.game;

import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;
import com.weldeno.local.SdkSession;

import org.json.JSONObject;

/**
 * Tells the server about the role of the session's GameInfo.
 */
public class GameRequestApi {

    public static void enterGame(IRequestListener<String> listener) {
        postRole("game/enterGame", listener);
    }

    public static void levelUp(IRequestListener<String> listener) {
        postRole("game/levelUp", listener);
    }

    private static void postRole(String path, final IRequestListener<String> listener) {
        Params params = new Params();
        params.setPassportUrl(path);
        params.setTokenID();
        GameInfo gameInfo = SdkSession.getInstance().getGameInfo();
        if (gameInfo != null) {
            params.setKV("server_no", gameInfo.serverNo);
            params.setKV("server_name", gameInfo.serverName);
            params.setKV("role_id", gameInfo.roleId);
            params.setKV("role_name", gameInfo.roleName);
            params.setKV("role_level", gameInfo.roleLevel);
        }
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // A null reply body reaches the caller as an empty string, never as null.
                listener.success(data == null ? "" : data.toString());
            }

            @Override
            public void failed(int code, String msg) {
                // Failures are passed on with the server's code and message unchanged.
                listener.failed(code, msg);
            }
        });
    }
}
