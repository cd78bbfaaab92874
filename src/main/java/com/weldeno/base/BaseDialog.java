/*
 * Base for dialogs: it puts a layout, looked up by name, in a borderless window with a transparent
 * background. Subclasses build their content in initDialog(), which show() calls once, lazily, and
 * they look up views and strings by resource name. setCancel drives the back key and outside
 * touches together. onDismissAction runs only when a dialog that was showing is dismissed.
 */
package com.weldeno.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.weldeno.utils.ViewUtil;

/**
 * Dialog whose content is a layout looked up by name. initDialog() runs once, at the first show().
 */
public class BaseDialog extends Dialog {

    protected Activity activity;
    private boolean cancelable = true;
    /**
     * Set at the first show(); a later show() after dismiss reuses the built views instead of
     * building them again.
     */
    private boolean initialized;

    public BaseDialog(Activity activity, String layoutName) {
        super(activity);
        this.activity = activity;
        // Must come before setContentView, because Android rejects a window feature requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ViewUtil.getLayoutRs(activity, layoutName));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected void initDialog() {
    }

    protected View getView(String idName) {
        return findViewById(ViewUtil.getIdRs(activity, idName));
    }

    protected String getString(String resName) {
        return ViewUtil.getString(activity, resName);
    }

    /**
     * The flag is kept here for handleBackAction, which replaces Dialog's own back handling.
     */
    public void setCancel(boolean cancel) {
        this.cancelable = cancel;
        setCancelable(cancel);
        setCanceledOnTouchOutside(cancel);
    }

    /** Back key; by default closes the dialog when it is cancelable. */
    protected void handleBackAction() {
        if (cancelable) {
            dismiss();
        }
    }

    /** Called after each dismissal of a shown dialog. */
    protected void onDismissAction() {
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    @Override
    public void show() {
        if (!initialized) {
            initialized = true;
            initDialog();
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // isShowing is read before super.dismiss clears it; dismissing a dialog that is already
        // hidden triggers no onDismissAction.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing) {
            onDismissAction();
        }
    }
}
