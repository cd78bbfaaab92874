/*
 * Lazily created singleton that logs named Firebase Analytics events, each with an empty parameter
 * bundle. setContext must be given the Application first; until then customFirebase only writes a
 * debug line and drops the event.
 */
package com.weldeno.moduel.firebase;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.weldeno.utils.LogUtil;

/**
 * Firebase Analytics events.
 */
public class FirebaseMgr {

    private static final String TAG = "FirebaseMgr";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile FirebaseMgr instance;

    private Application context;

    private FirebaseMgr() {
    }

    public static FirebaseMgr getInstance() {
        if (instance == null) {
            synchronized (FirebaseMgr.class) {
                if (instance == null) {
                    instance = new FirebaseMgr();
                }
            }
        }
        return instance;
    }

    public void setContext(Application app) {
        this.context = app;
    }

    public void customFirebase(String key) {
        if (context == null) {
            LogUtil.debugLog(TAG, "customFirebase before setContext:" + key);
            return;
        }
        LogUtil.debugLog(TAG, "customFirebase:" + key);
        FirebaseAnalytics.getInstance(context).logEvent(key, new Bundle());
    }
}
