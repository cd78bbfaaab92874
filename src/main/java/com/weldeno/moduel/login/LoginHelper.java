/*
 * Signs the player in, either silently with the saved account's auto token or through a dialog
 * whose buttons start Facebook or Google sign-in. Both routes go through LoginRequestApi, which
 * fills the session before it calls success. loginFinished then reports to the game's callback and
 * starts the heart and the float window. A failed silent try falls back to the dialog. A failed
 * dialog try leaves the dialog open for another try.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.view.View;

import com.weldeno.base.BaseDialog;
import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.game.GameHeart;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.SpUtil;
import com.rallero.api.LoginCallBack;
import com.rallero.api.RalleRo;

/**
 * Login entry: the saved account's token without UI, else a dialog with Facebook and (when the
 * server allows it) Google. Every successful route ends in {@link #loginFinished}.
 */
public class LoginHelper {

    private static final String TAG = "LoginHelper";

    public static void doLogin(final Activity activity, final LoginCallBack callBack, boolean autoLogin) {
        SdkSession session = SdkSession.getInstance();
        // Both the caller's flag and the session must agree; with either false the player always
        // gets the dialog.
        if (autoLogin && session.canAutoLogin()) {
            // Takes the first entry of the user list that onLogin stores in the session from
            // UserDBHelper.
            String autoToken = session.getUserList().get(0).autoToken;
            LogUtil.debugLog(TAG, "auto login with the saved account");
            LoginRequestApi.tokenLogin(autoToken, new IRequestListener<String>() {
                @Override
                public void success(String userName) {
                    loginFinished(activity, callBack);
                }

                @Override
                public void failed(int code, String msg) {
                    LogUtil.debugLog(TAG, "auto login failed:" + code + "__" + msg);
                    CHToast.show(activity, msg);
                    // The server's message is shown first, then the player can choose an account
                    // by hand.
                    new LoginDialog(activity, callBack).show();
                }
            });
        } else {
            new LoginDialog(activity, callBack).show();
        }
    }

    /**
     * The request API has already filled the session, the saved account and the cert state.
     */
    private static void loginFinished(Activity activity, LoginCallBack callBack) {
        SdkSession session = SdkSession.getInstance();
        String userName = session.getUserName();
        // The login flow is over: a later login() logs this session out first and signs in again.
        RalleRo.isLogin = false;
        // GameHeart is registered before the game hears of the login, so it is already running
        // when the callback runs.
        GameHeart.register(activity);
        if (callBack != null) {
            callBack.success(userName, session.getCurrentUserId(), session.getToken(), false, "");
        }
        // The float window gets the same user name and callback the game received just before.
        MuuFloatClass.getInstance().showFloatWindow(activity, userName, false, true, callBack);
    }

    /**
     * Stays open after a failed try; closing it (back) without a session reports failed(msg).
     */
    static class LoginDialog extends BaseDialog implements View.OnClickListener {

        private final LoginCallBack callBack;
        /**
         * Set only by a successful try, just before dismiss(), so onDismissAction can tell a
         * finished login from a cancel.
         */
        private boolean loggedIn;
        private View fbBtn;
        private View googleBtn;

        LoginDialog(Activity activity, LoginCallBack callBack) {
            super(activity, "muu_login_dialog");
            this.callBack = callBack;
            // The back key still closes the dialog, through handleBackAction, which then reports
            // the cancel.
            setCancel(false);
        }

        @Override
        protected void initDialog() {
            fbBtn = getView("muu_login_fb_btn");
            googleBtn = getView("muu_login_google_btn");
            fbBtn.setOnClickListener(this);
            // The Google button shows only when the stored value is exactly 1; with nothing stored
            // the default 0 keeps it hidden.
            if (SpUtil.getInt(activity, MuuConsts.SP_GOOGLE_LOGIN, 0) == 1) {
                googleBtn.setVisibility(View.VISIBLE);
                googleBtn.setOnClickListener(this);
            } else {
                googleBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // A new listener is built for each click; its failed() only toasts, so the dialog
            // stays open for another button.
            IRequestListener<String> listener = new IRequestListener<String>() {
                @Override
                public void success(String userName) {
                    // This must come before dismiss(), or onDismissAction would also report a
                    // cancel to the callback.
                    loggedIn = true;
                    dismiss();
                    loginFinished(activity, callBack);
                }

                @Override
                public void failed(int code, String msg) {
                    LogUtil.debugLog(TAG, "login failed:" + code + "__" + msg);
                    CHToast.show(activity, msg);
                }
            };
            if (view == fbBtn) {
                FbLogic.getInstance().click(activity, listener);
            } else if (view == googleBtn) {
                // GoogleLoginLogic is initialised again on every tap before its click is started.
                GoogleLoginLogic.init(activity);
                GoogleLoginLogic.click(activity, listener);
            }
        }

        @Override
        protected void handleBackAction() {
            dismiss();
        }

        @Override
        protected void onDismissAction() {
            // Runs on every dismissal, so both a back press and a successful close pass through
            // here.
            if (!loggedIn) {
                // Lets a later RalleRo.login() run again.
                RalleRo.isLogin = false;
                if (callBack != null) {
                    callBack.failed(getString("muu_login_canceled"));
                }
            }
        }
    }
}
