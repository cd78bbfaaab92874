/*
 * Blocks play with a dialog that neither the back key nor the base cancel setting closes. Exit
 * closes it and calls the game's exit. Switch closes it, logs the account out through RalleRo, and
 * tells the game only once the logout succeeds.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.view.View;

import com.weldeno.base.BaseDialog;
import com.rallero.api.LoginCallBack;
import com.rallero.api.LogoutCallBack;
import com.rallero.api.RalleRo;

/**
 * A minor's play time for the day is used up: the player can only leave or switch account.
 */
public class OnlineTimeOutTipsDialog extends BaseDialog implements View.OnClickListener {

    private final LoginCallBack callBack;
    private View exitBtn;
    private View switchBtn;

    public OnlineTimeOutTipsDialog(Activity activity, LoginCallBack callBack) {
        super(activity, "muu_online_timeout_dialog");
        this.callBack = callBack;
        setCancel(false);
    }

    @Override
    protected void initDialog() {
        exitBtn = getView("muu_timeout_exit_btn");
        switchBtn = getView("muu_timeout_switch_btn");
        exitBtn.setOnClickListener(this);
        switchBtn.setOnClickListener(this);
    }

    @Override
    protected void handleBackAction() {
        // cannot be closed
    }

    @Override
    public void onClick(View view) {
        if (view == exitBtn) {
            // The dialog is closed before the game's exit callback runs.
            dismiss();
            if (callBack != null) {
                callBack.exit();
            }
        } else if (view == switchBtn) {
            dismiss();
            // accountLogout reaches the game only from LogoutSuccess. If the logout never
            // succeeds, the game hears nothing, and the dialog is already gone.
            RalleRo.logoutAccount(activity, new LogoutCallBack() {
                @Override
                public void LogoutSuccess() {
                    if (callBack != null) {
                        callBack.accountLogout();
                    }
                }
            });
        }
    }
}
