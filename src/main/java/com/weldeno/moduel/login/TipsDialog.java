/*
 * Shows a custom event's Adjust and Firebase keys, each after its label from the string resources.
 * An OK button closes the dialog.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weldeno.base.BaseDialog;

/**
 * Shown to white-listed testers: the Adjust and Firebase keys of a custom event.
 */
public class TipsDialog extends BaseDialog {

    private final String adjustKey;
    private final String firebaseKey;

    public TipsDialog(Activity activity, String adjustKey, String firebaseKey) {
        super(activity, "muu_tips_dialog");
        this.adjustKey = adjustKey;
        this.firebaseKey = firebaseKey;
    }

    @Override
    protected void initDialog() {
        ((TextView) getView("muu_tips_adjust_key")).setText(getString("muu_tips_adjust_label") + adjustKey);
        ((TextView) getView("muu_tips_firebase_key")).setText(getString("muu_tips_firebase_label") + firebaseKey);
        // A null key is shown as the text "null", because Java string concatenation turns null
        // into that word.
        getView("muu_tips_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
