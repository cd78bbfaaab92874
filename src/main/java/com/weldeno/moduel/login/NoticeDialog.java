/*
 * Shows the notice text in a dialog whose only button, OK, closes it. Nothing is reported back
 * when it closes.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weldeno.base.BaseDialog;

/**
 * The start-up notice the server sends with sdk/init.
 */
public class NoticeDialog extends BaseDialog {

    private final String notice;

    public NoticeDialog(Activity activity, String notice) {
        super(activity, "muu_notice_dialog");
        this.notice = notice;
    }

    @Override
    protected void initDialog() {
        ((TextView) getView("muu_notice_content")).setText(notice);
        getView("muu_notice_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is the only action, and no caller learns that the notice was read.
                dismiss();
            }
        });
    }
}
