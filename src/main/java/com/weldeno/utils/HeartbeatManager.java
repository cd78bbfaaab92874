package com.weldeno.utils;

import android.os.Handler;
import android.os.Looper;

import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;

import org.json.JSONObject;

/**
 * Device heartbeat before login: tells the server every minute that the device is running the game.
 */
public class HeartbeatManager {

    public static final long INTERVAL = 60 * 1000L;

    private static HeartbeatManager instance;

    private Handler handler;
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            send();
            handler.postDelayed(this, INTERVAL);
        }
    };

    private HeartbeatManager() {
    }

    public static synchronized HeartbeatManager getInstance() {
        if (instance == null) {
            instance = new HeartbeatManager();
        }
        return instance;
    }

    public void start() {
        stop();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(beat, INTERVAL);
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(beat);
            handler = null;
        }
    }

    private void send() {
        Params params = new Params();
        params.setPassportUrl("stat/heartbeat");
        params.setLocalId();
        HttpClient.postGetJson(params, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                LogUtil.debugLog("Heartbeat ok");
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.debugLog("Heartbeat failed " + code + ":" + msg);
            }
        });
    }
}
