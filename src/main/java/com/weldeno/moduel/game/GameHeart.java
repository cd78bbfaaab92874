/*
 * Keeps one repeating timer on the main looper that posts user/heart with the token and the role
 * fields from UserRequestApi.putRole. register cancels any earlier timer and then checks the
 * stored switch before starting a new one, and unregister removes the pending runnable. The first
 * beat runs one INTERVAL after register. Each beat schedules the next, so the loop keeps going
 * until unregister is called.
 */
package com.weldeno.moduel.game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.SpUtil;

import org.json.JSONObject;

/**
 * User heartbeat: while signed in, tells the server every minute that the player is online.
 * Runs only when sdk/init turned it on (SP "muu_heart_ctrl" == 1).
 */
public class GameHeart {

    /**
     * 60 * 1000 ms = 60000 ms, one minute between beats.
     */
    public static final long INTERVAL = 60 * 1000L;

    private static Handler handler;
    private static Runnable beat;

    public static void register(Context context) {
        // Calling register twice still leaves at most one timer; with the switch off, this call
        // alone stops one that is already running.
        unregister(context);
        if (SpUtil.getInt(context, "muu_heart_ctrl", 0) != 1) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        beat = new Runnable() {
            @Override
            public void run() {
                if (SdkSession.getInstance().isLogin()) {
                    send();
                }
                // Rescheduled even when nobody is signed in, so beats resume after a later sign-in
                // without calling register again.
                handler.postDelayed(this, INTERVAL);
            }
        };
        handler.postDelayed(beat, INTERVAL);
    }

    public static void unregister(Context context) {
        if (beat != null) {
            handler.removeCallbacks(beat);
            beat = null;
        }
    }

    private static void send() {
        Params params = new Params();
        params.setPassportUrl("user/heart");
        params.setTokenID();
        UserRequestApi.putRole(params);
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                LogUtil.debugLog("GameHeart ok");
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.debugLog("GameHeart failed " + code + ":" + msg);
            }
        });
    }
}
