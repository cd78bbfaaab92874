/*
 * Keeps a per-day online-time counter for the game session and runs the enter-game request with a
 * retry dialog. On success, enterGame notifies the callback, queries purchases and starts a
 * one-minute CountDownTimer stored in onlineTimer. Each time that timer finishes it calls
 * coreHeart, which adds 60 seconds to the counter saved in SpUtil under CORE_INFO and restarts the
 * same timer while the total is below 1800, giving one beat a minute until thirty minutes are
 * reached. On failure, enterGame shows a retry dialog whose OK button calls enterGame again with
 * reTry set to true.
 */
package com.weldeno.moduel.game;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;

import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.moduel.google.GoogleProductMgr;
import com.weldeno.ui.widget.CHAlertDialog;
import com.weldeno.ui.widget.LoadingDialog;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.TimeUtils;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.EnterGameCallBack;
import com.rallero.api.GameCallBack;
import com.rallero.api.RalleRo;

import java.util.Random;

public class GameHelper {

    /**
     * Shared by enterGame, which replaces it after each successful entry with a non-null callback,
     * and coreHeart, which restarts or cancels it; null until then.
     */
    public static CountDownTimer onlineTimer;

    private static void coreHeart(Activity activity) {
        String coreInFo = SpUtil.getString(activity, MuuConsts.CORE_INFO, MuuConsts.DEFAULT_STRING);
        // The parts are read back as indexes 0, 1 and 2, in the same order as the onlineTime,
        // onlineDate, isLucky arguments passed to TimeUtils.saveCoreInfo.
        String[] splitCoreInfo = coreInFo.split(MuuConsts.SPLIT_STRING);
        if (splitCoreInfo != null && splitCoreInfo.length > 0) {
            String onlineTime = splitCoreInfo[0];
            String onlineDate = splitCoreInfo[1];
            String isLucky = splitCoreInfo[2];
            //如果今日心跳没写入过，则写入当天
            String date = TimeUtils.getTimeString();
            LogUtil.debugLog("coreHeart__:" + isLucky + "__" + onlineTime + "__" + onlineDate + "__" + date);
            // A stored date other than today starts a new day: the counter goes back to 0 and the
            // lucky flag to false, so the thirty-minute draw can happen again that day.
            if (!TextUtils.equals(onlineDate, date)) {
                onlineTime = "0";
                isLucky = "false";
                onlineDate = TimeUtils.getTimeString();
                SpUtil.putString(activity, MuuConsts.CORE_INFO, TimeUtils.saveCoreInfo(onlineTime, onlineDate, isLucky));
            }
            // Each beat counts 60 seconds, matching the 60 * 1000L timer length; e.g. 1740 becomes
            // 1800 on the thirtieth beat of the day.
            onlineTime = String.valueOf(Integer.parseInt(onlineTime) + 60);
            SpUtil.putString(activity, MuuConsts.CORE_INFO, TimeUtils.saveCoreInfo(onlineTime, onlineDate, isLucky));
            LogUtil.debugLog("_____User_onlineTime___：" + onlineTime);
            // The exact string match on 1800 means the draw happens only on the beat that reaches
            // thirty minutes. Later beats on the same day give 1860 or more and never draw again.
            if (TextUtils.equals(onlineTime, String.valueOf(1800)) && TextUtils.equals(isLucky, "false")) {
                int random = new Random().nextInt(10);
                LogUtil.debugLog("__Ranwom__:" + random);
                // nextInt(10) gives 0 to 9, so the values 0, 1 and 2 set the lucky flag: a 3 in 10
                // chance.
                if (random <= 2) {
                    SpUtil.putString(activity, MuuConsts.CORE_INFO, TimeUtils.saveCoreInfo(onlineTime, onlineDate, "true"));
                    if (onlineTimer != null) {
                        onlineTimer.cancel();
                    }
                }
            }

            // Below 1800 the same timer is restarted, so onFinish fires again a minute later. At
            // 1800 or more it is cancelled, which ends the beats.
            if (Integer.parseInt(onlineTime) < 1800) {
                if (onlineTimer != null) {
                    onlineTimer.start();
                }
            } else {
                if (onlineTimer != null) {
                    onlineTimer.cancel();
                }
            }
        }
    }

    /**
     * reTry is true when the call comes from the retry dialog; a loading dialog then covers the
     * request and is stopped on both outcomes.
     */
    public static void enterGame(Activity activity, EnterGameCallBack callback, boolean reTry) {
        if (reTry) {
            LoadingDialog.start(activity);
        }

        GameRequestApi.enterGame(new IRequestListener<String>() {
            @Override
            public void success(String data) {
                if (reTry) {
                    LoadingDialog.stop();
                }
                if (callback != null) {
                    callback.success();
                    LogUtil.debugLog("__EnterGame_Success__:");
                    GoogleProductMgr.getInstance().queryPurchases();
                    // onTick is empty because only the 60-second onFinish matters.
                    onlineTimer = new CountDownTimer(60 * 1000L, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            coreHeart(activity);
                        }
                    };
                    onlineTimer.start();
                }
            }

            @Override
            public void failed(int code, String msg) {
                if (reTry) {
                    LoadingDialog.stop();
                }
                // Every failure opens the retry dialog with the server message.
                retry(activity, callback, code, msg);
            }
        });
    }

    // 等级记录
    public static void levelUp(final GameCallBack callback) {
        // Passes the request outcome to the callback; on failure only the message is forwarded and
        // the error code is dropped.
        GameRequestApi.levelUp(new IRequestListener<String>() {
            @Override
            public void failed(int code, String msg) {
                if (callback != null) {
                    callback.failed(msg);
                }
            }

            @Override
            public void success(String data) {
                if (callback != null) {
                    callback.success();
                }
            }
        });
    }

    /**
     * OK dismisses the dialog and calls enterGame with the loading dialog shown. Cancel runs
     * RalleRo.handleBackAction, and its Runnable dismisses the dialog and calls callback.exit().
     */
    private static void retry(final Activity activity, final EnterGameCallBack callback, final int code, String msg) {
        final CHAlertDialog dialog = new CHAlertDialog(activity) {
            // Left empty, so this dialog's back-action hook does nothing and the user must leave
            // through OK or Cancel.
            @Override
            public void handleBackAction() {

            }
        };
        dialog.show();
        dialog.setTitle(ViewUtil.getString(activity, "ch_enter_game_retry_dialog_title"));
        dialog.setContent(ViewUtil.getString(activity, "ch_enter_game_retry_dialog_content") + msg);
        dialog.setOkButton(ViewUtil.getString(activity, "ch_gp_verify_dialog_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                enterGame(activity, callback, true);
            }
        });
        dialog.setCancelButton(ViewUtil.getString(activity, "string_cancel_2"), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RalleRo.handleBackAction(activity, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.exit();
                        }
                    }
                });
            }
        });
    }
}
