/*
 * Lazily created singleton that shows the Play in-app review prompt in two asynchronous steps.
 * requestReviewFlow first fetches a ReviewInfo, and only if that succeeds does launchReviewFlow
 * show it over the given activity. Neither step reports back to the caller, and both outcomes go
 * only to the debug log.
 */
package com.weldeno.moduel.google;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.weldeno.utils.LogUtil;

/**
 * Google Play in-app review.
 */
public class GoogleCoreMgr {

    private static final String TAG = "GoogleCoreMgr";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GoogleCoreMgr instance;

    private GoogleCoreMgr() {
    }

    public static GoogleCoreMgr getInstance() {
        if (instance == null) {
            synchronized (GoogleCoreMgr.class) {
                if (instance == null) {
                    instance = new GoogleCoreMgr();
                }
            }
        }
        return instance;
    }

    public void launchReviewFlow(final Activity activity) {
        // A new ReviewManager is made on each call and kept final, so the second step runs on the
        // same manager that produced the ReviewInfo.
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                // A failed request ends here, so no prompt is shown and only the exception is
                // logged.
                if (!task.isSuccessful()) {
                    LogUtil.debugLog(TAG, "requestReviewFlow failed:" + task.getException());
                    return;
                }
                manager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> flow) {
                        // Play does not tell whether the player reviewed, only that the flow ended.
                        LogUtil.debugLog(TAG, "launchReviewFlow finished:" + flow.isSuccessful());
                    }
                });
            }
        });
    }
}
