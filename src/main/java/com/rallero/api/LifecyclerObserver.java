package com.rallero.api;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.weldeno.local.SdkSession;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.utils.GameOnlineTimeManager;
import com.weldeno.utils.LogUtil;

/**
 * Process foreground/background observer: the minors' online timing pauses while the game is in
 * the background and starts again on return for a signed-in player it applies to.
 */
public class LifecyclerObserver implements DefaultLifecycleObserver {
    private final Activity activity;

    public LifecyclerObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        LogUtil.debugLog("LifecyclerObserver", "foreground");
        if (SdkSession.getInstance().isLogin()) {
            MuuFloatClass.getInstance().checkOnlineTime(activity);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        LogUtil.debugLog("LifecyclerObserver", "background");
        GameOnlineTimeManager.getInstance().stop();
    }
}
