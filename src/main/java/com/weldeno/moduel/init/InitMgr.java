/*
 * Resets the SDK session and runs one init task that loads local data, posts the init request and
 * then drives the start-up UI. The hooks of AbstractAsyncTask run in this order: onPreExecute may
 * show a splash, doInBackground runs the loading steps and stores the server's UpdateEntry, and
 * onPostExecute uses that entry. onPostExecute then hides the splash, tells the InitCallBack
 * whether an update URL came back, shows the update and notice dialogs, and may open a floating
 * window. The updateEntry field is written during loading and read afterwards. setShowSplash and
 * setCallback must both run before execute.
 */
package com.weldeno.moduel.init;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldeno.base.MuuConsts;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.login.NoticeDialog;
import com.weldeno.moduel.update.UpdateEntry;
import com.weldeno.moduel.web.WebActivity;
import com.weldeno.muufloat.MuuFloat;
import com.weldeno.muufloat.anim.DefaultAnimator;
import com.weldeno.muufloat.enums.ShowPattern;
import com.weldeno.muufloat.enums.SidePattern;
import com.weldeno.muufloat.interfaces.OnFloatCallbacks;
import com.weldeno.ui.widget.CHAlertDialog;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.ManualTimer;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.InitCallBack;
import com.rallero.api.R;

public class InitMgr extends LocalDataLoader {

    /**
     * Set only in onPreExecute when isShowSplash is true, so it stays null without a splash;
     * onPostExecute checks for that.
     */
    private SplashView splashView;
    /**
     * Dereferenced with no null check in onPostExecute and in the update dialog's dismiss action,
     * so a callback must be set before execute.
     */
    private InitCallBack initListener;
    private boolean isShowSplash;

    /**
     * Result of InitRequestApi.initSdk; null when the init request failed, which onPostExecute
     * treats as no update.
     */
    private UpdateEntry updateEntry;

    private InitMgr(Activity activity, Application application) {
        super(activity, application);
    }

    /**
     * The session is cleared before it is re-initialised, so a second init starts from empty
     * state. Note the constructor takes the activity first and the application second, the reverse
     * of this method's parameters.
     */
    public static void init(Application application, Activity activity, int orientation, boolean showSplash, InitCallBack initListener) {

        SdkSession.clear();

        SdkSession.init(activity, orientation);

        final InitMgr initMgr = new InitMgr(activity, application);

        initMgr.setShowSplash(showSplash);
        initMgr.setCallback(initListener);

        initMgr.execute();

    }

    /**
     * Fills SdkSession with saved users, manifest and asset data, MAC and device number, and only
     * then posts the init request as the last step; getDeviceNo may itself send the activation
     * request.
     */
    private void load() {
        getUserList();
        getLongitudeAndLatiude();
        loadDataFromResource();
        saveMac();
        getDeviceNo();
        postInitSdkParams();
    }

    private void postInitSdkParams() {
        updateEntry = InitRequestApi.initSdk();
    }


    /**
     * Back presses do nothing and cancel is disabled, so the dialog stays up until it is
     * dismissed. Dismissal fires updateDialogClosed; OK dismisses first, so that callback runs
     * before the browser opens updateUrl.
     */
    private void showUpdateDialog() {
        final CHAlertDialog dialog = new CHAlertDialog(getActivity()) {
            @Override
            protected void handleBackAction() {
                // nothing
            }

            @Override
            public void onDismissAction() {
                initListener.updateDialogClosed();
            }
        };
        dialog.setCancel(false);
        dialog.show();

        dialog.setTitle(ViewUtil.getString(getActivity(), "ch_update_dialog_title"));
        dialog.setContent(updateEntry.updateContent);
        dialog.setOkButton(ViewUtil.getString(getActivity(), "ch_update_dialog_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WebActivity.openByBrowser(getActivity(), updateEntry.updateUrl);
            }
        });

    }

    @Override
    public Object doInBackground() {
        final ManualTimer timer = new ManualTimer(3000);

        timer.start();
        load();
        timer.end();

        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // When the activity is finishing, nothing runs, not even initFinished. A null activity
        // passes this check.
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        // True only with a non-empty update URL. A failed request (null entry) gives false, and so
        // does a successful one whose URL is empty.
        boolean needUpdate = false;
        if (updateEntry != null && !TextUtils.isEmpty(updateEntry.updateUrl)) {
            needUpdate = true;
        }

        if (splashView != null) {
            splashView.dismissSplash();
        }

        // Reported before any dialog is shown, so the listener learns of the pending update first.
        initListener.initFinished(needUpdate);

        if (needUpdate) {
            showUpdateDialog();
        }

        // The notice is put in the session by initSdk; a dialog appears on each init that returns
        // non-empty text.
        String notice = SdkSession.getInstance().getNotice();
        if (!TextUtils.isEmpty(notice)) {
            final NoticeDialog dialog = new NoticeDialog(getActivity(), notice);
            dialog.show();
        }
        
        // The floating window appears only when the system language is "vi" and either SDK_TYPE is
        // "2" or SP_ARRAIGN_SWITCH holds 1, a value initSdk writes from FLAG_FLOAT_18.
        String sdkType = MetaDataUtil.getKey(getActivity(), "SDK_TYPE");
        //系统首选语言
        String systemLanguage = LanguageUtils.getSystemPreferredLanguage().getLanguage();

            // 系统语言为越南语，且 SDK_TYPE 为 "2" 或开启了悬浮窗开关
            if (TextUtils.equals(systemLanguage, "vi") && (TextUtils.equals(sdkType, "2") || SpUtil.getInt(getActivity(), MuuConsts.SP_ARRAIGN_SWITCH, 0) == 1)) {
                // With SDK_TYPE "2" the arraign layout is used with adsorb alpha 1.0; otherwise
                // the formal layout is used with alpha 0.8.
                boolean isFormal = TextUtils.equals(sdkType, "2");

                // Attached to the game activity held by MuuInstance, not to this task's activity.
                // It is tagged FLOAT_TAG_18 and uses arraign_tv_img as its hide view.
                MuuFloat.with(MuuInstance.getInstance().getGameActivity())
                        .setLayout(isFormal ? R.layout.arraign_floatwindow_view : R.layout.formal_floatwindow_view)
                        .setShowPattern(ShowPattern.CURRENT_ACTIVITY)
                        .setSidePattern(SidePattern.RESULT_LEFT)
                        .setTag(MuuConsts.FLOAT_TAG_18)
                        .setDragEnable(true)
                        .setLocation(0, 150)
                        .setImmersionStatusBar(true)
                        .setGravity(Gravity.CENTER_VERTICAL, 0, 200)
                        .setLayoutChangedGravity(Gravity.START)
                        .setBorder(-50)
                        .setMatchParent(false, false)
                        .setAnimator(new DefaultAnimator())
                        .setAdsorbAlpha(isFormal ? 1.0f : 0.8f)
                        .setHideViewId(R.id.arraign_tv_img)
                        .registerCallbacks(new OnFloatCallbacks() {
                            @Override
                            public void createdResult(boolean isCreated, String msg, View view) {
                                // The icon depends on the real-name minimum age that initSdk
                                // stored: "18", "12" and "16" each pick a drawable, and any other
                                // value keeps the layout's default image.
                                if (isCreated && view != null) {
                                    String minAge = MuuInstance.getInstance().getRealNameMinAge();
                                    ImageView floatImageView = view.findViewById(R.id.float_window_logo_img);
                                    final ImageView arraignTvImg = view.findViewById(R.id.arraign_tv_img);

                                    if (TextUtils.equals(minAge, "18")) {
                                        floatImageView.setImageResource(R.drawable.arraign_float_icon);
                                    } else if (TextUtils.equals(minAge, "12")) {
                                        floatImageView.setImageResource(R.drawable.arraign_float_icon_1);
                                    } else if (TextUtils.equals(minAge, "16")) {
                                        floatImageView.setImageResource(R.drawable.arraign_float_icon_2);

                                    }

                                    // Each tap on the logo toggles arraign_tv_img between visible
                                    // and gone; the null check covers a layout that lacks that
                                    // view.
                                    floatImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (arraignTvImg != null) {
                                                if (arraignTvImg.getVisibility() == View.VISIBLE) {
                                                    arraignTvImg.setVisibility(View.GONE);
                                                } else {
                                                    arraignTvImg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            // The remaining float callbacks are intentionally empty.
                            @Override
                            public void show(View view) {

                            }

                            @Override
                            public void hide(View view) {

                            }

                            @Override
                            public void touchEvent(View view, MotionEvent motionEvent) {

                            }

                            @Override
                            public void dismiss() {

                            }

                            @Override
                            public void drag(View view, MotionEvent motionEvent) {

                            }

                            @Override
                            public void dragEnd(View view) {

                            }
                        })
                        .show();
        }
    }

    public void setCallback(InitCallBack initListener) {
        this.initListener = initListener;
    }

    public void setShowSplash(boolean isShowSplash) {
        this.isShowSplash = isShowSplash;
    }

    @Override
    public void onPreExecute() {
        // The splash is created here, so it appears before any loading starts.
        if (isShowSplash) {
            splashView = new SplashView(getActivity());
            splashView.showSplash();
        }
    }
}
