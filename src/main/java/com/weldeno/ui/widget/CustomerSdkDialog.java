package com.weldeno.ui.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallero.api.LoginCallBack;
import com.rallero.api.LogoutCallBack;
import com.rallero.api.R;
import com.rallero.api.RalleRo;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.ui.fragment.CertInfoFragment;

/**
 * The account center opened from the float icon (landscape). Page 0 shows the signed-in account
 * with the way to the real-name page and account switching; page 1 is {@link CertInfoFragment}.
 * Closing it shows the float icon again.
 */
public class CustomerSdkDialog extends DialogFragment implements View.OnClickListener {

    private LoginCallBack loginCallBack;
    private View accountPage;
    private View pageContainer;

    /** For the system to restore the fragment. */
    public CustomerSdkDialog() {
    }

    /**
     * The account center has no login page and shows the float icon itself when closed, so only
     * the callback is kept ({@code muuFloatWindow} and {@code showLogin} choose nothing here).
     */
    public CustomerSdkDialog(MuuFloatWindow muuFloatWindow, boolean showLogin, LoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;
    }

    protected int getLayoutId() {
        return R.layout.muu_customer_sdk_dialog;
    }

    /** Dialog width as a share of the screen width. */
    protected float getWidthRatio() {
        return 0.6f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        accountPage = view.findViewById(R.id.customer_account_page);
        pageContainer = view.findViewById(R.id.customer_page_container);
        SdkSession session = SdkSession.getInstance();
        ((TextView) view.findViewById(R.id.customer_account_name_tv)).setText(session.getUserName());
        ((TextView) view.findViewById(R.id.customer_account_id_tv))
                .setText(getString(R.string.muu_customer_user_id, session.getCurrentUserId()));
        view.findViewById(R.id.customer_close_btn).setOnClickListener(this);
        view.findViewById(R.id.customer_real_name_btn).setOnClickListener(this);
        view.findViewById(R.id.customer_switch_account_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * getWidthRatio()),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** 0: the account page; 1: the real-name page. */
    public void replaceFragment(int pageIndex) {
        // CertInfoFragment keeps the last dialog of each kind, which may be closed by now
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (pageIndex == 1) {
            fm.beginTransaction().replace(R.id.customer_page_container, CertInfoFragment.newInstance(this)).commit();
        } else {
            Fragment page = fm.findFragmentById(R.id.customer_page_container);
            if (page != null) {
                fm.beginTransaction().remove(page).commit();
            }
        }
        accountPage.setVisibility(pageIndex == 0 ? View.VISIBLE : View.GONE);
        pageContainer.setVisibility(pageIndex == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.customer_close_btn) {
            dismiss();
        } else if (id == R.id.customer_real_name_btn) {
            replaceFragment(1);
        } else if (id == R.id.customer_switch_account_btn) {
            Activity activity = getActivity();
            dismiss();
            RalleRo.logoutAccount(activity, new LogoutCallBack() {
                @Override
                public void LogoutSuccess() {
                    if (loginCallBack != null) {
                        loginCallBack.accountLogout();
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MuuFloatClass.getInstance().show();
    }
}
