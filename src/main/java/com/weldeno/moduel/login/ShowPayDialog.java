/*
 * Offers two pay routes. Any tap closes the dialog first, then calls the matching method on the
 * listener.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.view.View;

import com.weldeno.base.BaseDialog;
import com.weldeno.listener.OnDialogPayListener;

/**
 * Lets the player choose Google Play (online) pay or the web recharge page.
 */
public class ShowPayDialog extends BaseDialog implements View.OnClickListener {

    private final OnDialogPayListener listener;
    private View onlinePayBtn;
    private View goToPayBtn;

    public ShowPayDialog(Activity activity, OnDialogPayListener listener) {
        super(activity, "muu_show_pay_dialog");
        // The listener is used without a null check in onClick, so callers must pass one.
        this.listener = listener;
    }

    @Override
    protected void initDialog() {
        onlinePayBtn = getView("muu_pay_online_btn");
        goToPayBtn = getView("muu_pay_web_btn");
        onlinePayBtn.setOnClickListener(this);
        goToPayBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Closing comes before the listener, so a pay screen it opens is not hidden behind this
        // dialog.
        dismiss();
        if (view == onlinePayBtn) {
            listener.onlinePayClick();
        } else if (view == goToPayBtn) {
            listener.goToPayClick();
        }
    }
}
