package com.weldeno.moduel.init;

import android.app.Activity;
import android.app.Application;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.ThreadUtils;

import java.util.concurrent.Executors;

/**
 * Clears the third-party sign-in state when the player switches account.
 */
public class SwitchAccountMgr {

    private static final String TAG = "SwitchAccountMgr";

    public static void doSwitch(Activity activity, Application application, final Runnable onDone) {
        // FbLogic tears itself down after every login outcome, so the SDK's own state is the test
        // for a Facebook session that may still hold a token.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
        // Fire and forget: the next sign-in must not be auto-selected; the answer is only logged.
        CredentialManager.create(application).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                new CancellationSignal(),
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        LogUtil.debugLog(TAG, "google credential state cleared");
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        LogUtil.debugLog(TAG, "google credential clear failed:" + e.getMessage());
                    }
                });
        ThreadUtils.runOnMainThread(onDone);
    }
}
