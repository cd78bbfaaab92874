package com.weldeno.ui.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weldeno.base.BaseDialog;

/**
 * Title, content, OK and an optional cancel button; the setters may be called after show().
 */
public class CHAlertDialog extends BaseDialog {

    public CHAlertDialog(Activity activity) {
        super(activity, "ch_alert_dialog");
    }

    public void setTitle(String title) {
        ((TextView) getView("ch_alert_title")).setText(title);
    }

    public void setContent(String content) {
        ((TextView) getView("ch_alert_content")).setText(content);
    }

    public void setOkButton(String text, View.OnClickListener listener) {
        setButton("ch_alert_ok", text, listener);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        setButton("ch_alert_cancel", text, listener);
    }

    private void setButton(String idName, String text, View.OnClickListener listener) {
        TextView button = (TextView) getView(idName);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
