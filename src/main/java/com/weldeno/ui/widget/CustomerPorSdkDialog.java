package com.weldeno.ui.widget;

import com.rallero.api.LoginCallBack;
import com.rallero.api.R;

/**
 * The account center in portrait: the same pages as {@link CustomerSdkDialog} in a portrait layout.
 */
public class CustomerPorSdkDialog extends CustomerSdkDialog {

    /** For the system to restore the fragment. */
    public CustomerPorSdkDialog() {
    }

    public CustomerPorSdkDialog(MuuFloatWindow muuFloatWindow, boolean showLogin, LoginCallBack loginCallBack) {
        super(muuFloatWindow, showLogin, loginCallBack);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.muu_customer_sdk_por_dialog;
    }

    @Override
    protected float getWidthRatio() {
        return 0.9f;
    }
}
