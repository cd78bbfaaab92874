/*
 * Shows and manages the draggable game-icon float for a signed-in player, and runs the post-login
 * checks that go with it. showFloatWindow is the main entry: it stores the activity and login
 * callback in this singleton, builds the float, may request coupons, may open real-name dialogs,
 * and ends by calling checkOnlineTime. openSdkDialog and checkOnlineTime read the stored callback,
 * so they behave fully only after showFloatWindow has run once. The other public methods show,
 * hide, expand or dismiss floats by tag through MuuFloat, and any caller can use them.
 */
package com.weldeno.moduel.init;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldeno.base.MuuConsts;
import com.weldeno.base.SDKInitFlag;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.CouponDialog;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.account.bean.CouponBean;
import com.weldeno.moduel.login.OnlineTimeOutTipsDialog;
import com.weldeno.moduel.login.RealCertificationDialog;
import com.weldeno.muufloat.MuuFloat;
import com.weldeno.muufloat.anim.DefaultAnimator;
import com.weldeno.muufloat.enums.ShowPattern;
import com.weldeno.muufloat.enums.SidePattern;
import com.weldeno.muufloat.interfaces.OnFloatCallbacks;
import com.weldeno.muufloat.interfaces.OnTouchRangeListener;
import com.weldeno.muufloat.utils.DragUtils;
import com.weldeno.ui.widget.CustomerPorSdkDialog;
import com.weldeno.ui.widget.CustomerSdkDialog;
import com.weldeno.ui.widget.MuuFloatWindow;
import com.weldeno.utils.GameOnlineTimeManager;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.TimeUtils;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.LoginCallBack;
import com.rallero.api.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuuFloatClass {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile MuuFloatClass instance;

    private CountDownTimer timer;

    private CountDownTimer hintTimer;

    private MuuFloatWindow muuFloatWindow;

    private TextView recharge;

    private ImageView logoView;

    private LinearLayout constraintLayout;

    /**
     * Set on each showFloatWindow call; checkOnlineTime-related code and the SDK_TYPE check after
     * the float is built read it from here.
     */
    private Activity mActivity;

    private boolean isShowFloat;

    /**
     * Stays null until showFloatWindow runs, so the SDK dialogs and the online-time dialog get a
     * null callback if they open before then.
     */
    private LoginCallBack mLoginCallBack;

    private MuuFloatClass() {
    }

    /**
     * Asks for the coupon list at most once per day, tracked by a check flag and a date stored
     * together in preferences.
     */
    private void couponRequest(Activity activity) {
        // The stored value is "<flag><SPLIT_STRING><date>"; the default gives flag "0" with a date
        // that never matches today, so a first run always falls into the reset branch.
        String couponDate = SpUtil.getString(activity, MuuConsts.SP_COUPON_CHECK, "0" + MuuConsts.SPLIT_STRING + "0");
        String[] cDate = couponDate.split(MuuConsts.SPLIT_STRING);
        if (null != cDate && cDate.length > 0) {
            String isCheck = cDate[0];
            String lastDate = cDate[1];
            // On a new day the flag goes back to "0" and the date becomes today. A value other
            // than "0" on the same day skips the request.
            if (!TextUtils.equals(lastDate, TimeUtils.getTimeString())) {
                lastDate = TimeUtils.getTimeString();
                isCheck = "0";
            }
            // Written back before the request, so today's date is saved even if the request fails.
            SpUtil.putString(activity, MuuConsts.SP_COUPON_CHECK, isCheck + MuuConsts.SPLIT_STRING + lastDate);
            if (TextUtils.equals(isCheck, "0")) {
                // Only the JSONArray success path does anything; failures are ignored.
                UserRequestApi.getCouponList(1, new IRequestListener<JSONArray>() {
                    @Override
                    public void failed(int errorCode, String info) {
                    }

                    @Override
                    public void success(JSONArray data) {
                        if (null != data && data.length() > 0) {
                            List<CouponBean> couponBeanList = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    CouponBean bean = new CouponBean();
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    bean.setTitle(jsonObject.getString("title"));
                                    bean.setCouponId(jsonObject.getString("coupon_id"));
                                    bean.setType(jsonObject.getString("type"));
                                    bean.setOrderCoin(jsonObject.getString("order_coin"));
                                    bean.setGiveCoin(jsonObject.getString("give_coin"));
                                    bean.setReduceCoin(jsonObject.getString("reduce_amt"));
                                    bean.setUsageNum(jsonObject.getString("usage_num"));
                                    bean.setLimitTime(jsonObject.getString("limit_time"));
                                    bean.setUserCouponId(jsonObject.getString("user_coupon_id"));
                                    // Remaining uses are usage_num minus use_num, for example 3
                                    // and 1 give 2.
                                    bean.setRemainTimes(Integer.parseInt(jsonObject.getString("usage_num")) - Integer.parseInt(jsonObject.getString("use_num")));
                                    couponBeanList.add(bean);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The dialog only opens if at least one element parsed, so an array of
                            // bad elements shows nothing.
                            if (couponBeanList.size() > 0) {
                                CouponDialog dialog = new CouponDialog(activity, couponBeanList);
                                dialog.show();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * from both creating one.
     */
    public static MuuFloatClass getInstance() {
        if (instance == null) {
            synchronized (MuuFloatClass.class) {
                if (instance == null) {
                    instance = new MuuFloatClass();
                }
            }
        }
        return instance;
    }

    /**
     * 判断是否未满18岁
     *
     * @param birth "2025-01-01"
     * @return true=未满18岁
     */
    private boolean isUnder18YearsOld(String birth) {
        // A missing birth date counts as adult, so the under-18 checks do not fire.
        if (TextUtils.isEmpty(birth)) return false;
        // 解析出生日期（格式固定为 "yyyy-MM-dd"）
        String[] parts = birth.split("-");
        // Anything that does not split into exactly three parts on "-" also counts as adult.
        if (parts.length != 3) return false;
        try {
            int birthYear = Integer.parseInt(parts[0]);
            int birthMonth = Integer.parseInt(parts[1]);
            int birthDay = Integer.parseInt(parts[2]);

            Calendar birthDate = Calendar.getInstance();
            // In non-lenient mode, computing the time below throws for an impossible date such as
            // month 13, instead of rolling it over into the next year.
            birthDate.setLenient(false);
            birthDate.set(birthYear, birthMonth - 1, birthDay, 0, 0, 0);
            birthDate.set(Calendar.MILLISECOND, 0);
            // 非宽松模式下计算时间以校验日期是否合法
            birthDate.getTimeInMillis();

            // 获取当前时间
            Calendar currentDate = Calendar.getInstance();
            // 检查出生日期是否在未来
            if (birthDate.after(currentDate)) {
                // A birth date in the future is treated as adult.
                return false;
            }

            // 计算18岁生日（出生日期 + 18年）
            Calendar eighteenthBirthday = (Calendar) birthDate.clone();
            // Birth date plus 18 years, so someone born in year Y stays under 18 until the same
            // month and day of year Y+18.
            eighteenthBirthday.add(Calendar.YEAR, 18);

            // 判断当前时间是否在18岁生日之前
            return currentDate.before(eighteenthBirthday);
        } catch (IllegalArgumentException e) {
            // 解析错误（如数字非法）
            LogUtil.debugLog("实名出生日期格式错误：" + birth);
            // Non-numeric parts throw NumberFormatException, a subclass of
            // IllegalArgumentException, so they end here together with invalid dates and give
            // false.
            return false;
        }
    }

    /**
     * If the current user has already used up their online time, the timeout dialog shows now.
     * Otherwise tracking starts and the same dialog shows when the limit is reached.
     */
    private void openOnlineTimeover(Activity activity, LoginCallBack callBack) {
        // Created before the check so that both the immediate path and the listener show this one
        // instance.
        OnlineTimeOutTipsDialog onlineTimeOutTipsDialog = new OnlineTimeOutTipsDialog(activity, callBack);
        if (GameOnlineTimeManager.getInstance().isTimeExceeded(
                MuuInstance.getInstance().getApp(),
                SdkSession.getInstance().getCurrentUserId()
        )) {
            onlineTimeOutTipsDialog.show();
        } else {
            GameOnlineTimeManager.getInstance().start(
                    MuuInstance.getInstance().getApp(),
                    SdkSession.getInstance().getCurrentUserId(),
                    new GameOnlineTimeManager.OnTimeExceededListener() {
                        @Override
                        public void onTimeExceeded() {
                            onlineTimeOutTipsDialog.show();
                        }
                    }
            );
        }
    }

    /**
     * Returns true only when the overlay permission is already granted; otherwise it opens the
     * system settings and returns false, so the caller must check again later.
     */
    public boolean FloatOpenSettings(Activity activity) {
        if (!MuuFloatWindow.isAppOpsOn(activity)) {
            MuuFloatWindow.openOpsSettings(activity);
            return false;
        }
        return true;
    }

    public void addViewShow() {
        if (muuFloatWindow != null) {
            muuFloatWindow.show();
        }
    }

    /**
     * The login flag is cleared before the icon float is dismissed, so anything that reacts to the
     * dismissal sees a logged-out session.
     */
    public void closeFloatWindow() {
        // 设置登录标志为false
        SdkSession.getInstance().setLogin(false);
        // 关闭悬浮窗
        MuuFloat.dismiss(MuuConsts.FLOAT_TAG_GAME_ICON);
    }

    /**
     * Dismisses only the float tagged FLOAT_TAG_18; the game icon float is left as it is.
     */
    public void exitApp() {
        MuuFloat.dismiss(MuuConsts.FLOAT_TAG_18);
    }

    /**
     * Hides the icon float without dismissing it, so show() can bring the same float back.
     */
    public void hide() {
        MuuFloat.hide(MuuConsts.FLOAT_TAG_GAME_ICON);
    }

    public boolean isFloatShow() {
        View view = MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_GAME_ICON);
        // Alpha is exactly 0.5f only after the float has docked, since that is the adsorb alpha
        // set in showFloatWindow. An expanded or missing float gives false.
        return view != null && view.getAlpha() == 0.5f;
    }

    public void openSdkDialog(Activity activity, boolean showLogin) {
        // Hides the icon first so it does not sit over the dialog.
        hide();
        int orientation = SdkSession.getInstance().getOrientation();
        // Chooses the landscape or portrait dialog from the session orientation; any other
        // orientation value opens nothing.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            CustomerSdkDialog customerDialog = new CustomerSdkDialog(muuFloatWindow, showLogin, mLoginCallBack);
            customerDialog.show(activity.getFragmentManager(), "android");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            CustomerPorSdkDialog customerPorDialog = new CustomerPorSdkDialog(muuFloatWindow, showLogin, mLoginCallBack);
            customerPorDialog.show(activity.getFragmentManager(), "android");
        }
    }

    /**
     * Calls MuuFloat.expand on the icon float, which undoes the docked state that isFloatShow
     * reports.
     */
    public void setFloatToShow() {
        MuuFloat.expand(MuuConsts.FLOAT_TAG_GAME_ICON);
    }

    public void show() {
        MuuFloat.show(MuuConsts.FLOAT_TAG_GAME_ICON);
    }

    /**
     * userName, isSwitchAccount and isLogin are not read here. The float is built on MuuInstance's
     * game activity, while the dialogs and preferences use the activity passed in.
     */
    public void showFloatWindow(Activity activity, String userName, boolean isSwitchAccount, boolean isLogin, LoginCallBack loginCallBack) {
        this.mActivity = activity;
        mLoginCallBack = loginCallBack;
        String hint = SpUtil.getString(activity, MuuConsts.SP_HINT_CONTENT, "");
        String showBsFloat = MetaDataUtil.getKey(activity, "BS_Float_Show");
        String sdkType = MetaDataUtil.getKey(activity, "SDK_TYPE");
        // Skips the float only when SDK_TYPE is "2" and BS_Float_Show is not "true"; for example
        // SDK_TYPE "1" always shows it.
        if (!TextUtils.equals(sdkType, "2") || TextUtils.equals(showBsFloat, "true")) {
            // Starts at x 0 and y 350, snaps to the left edge with a border of -50, and fades to
            // alpha 0.5 after 5000 ms at rest.
            MuuFloat.with(MuuInstance.getInstance().getGameActivity())
                    .setLayout(R.layout.ch_floatwindow_view)
                    .setShowPattern(ShowPattern.CURRENT_ACTIVITY)
                    .setSidePattern(SidePattern.RESULT_LEFT)
                    .setTag(MuuConsts.FLOAT_TAG_GAME_ICON)
                    .setDragEnable(true)
                    .hasEditText(false)
                    .setLocation(0, 350)
                    .setImmersionStatusBar(true)
                    .setLayoutChangedGravity(Gravity.START)
                    .setBorder(-50)
                    .setMatchParent(false, false)
                    .setAnimator(new DefaultAnimator())
                    .setAdsorbAlpha(0.5f)
                    .setAdsorbAlphaTime(5 * 1000)
                    .setHideViewId(TextUtils.isEmpty(hint) ? 0 : R.id.hint_content)
                    .registerCallbacks(new OnFloatCallbacks() {

                        @Override
                        public void createdResult(boolean isCreated, String msg, View view) {
                            if (isCreated && view != null) {
                                TextView hintTv = view.findViewById(R.id.hint_content);
                                // Read again because the view only exists now; it fills or hides
                                // the same hint that chose the hide-view id above.
                                String hint = SpUtil.getString(activity, MuuConsts.SP_HINT_CONTENT, "");
                                if (TextUtils.isEmpty(hint)) {
                                    hintTv.setVisibility(View.GONE);
                                } else {
                                    hintTv.setVisibility(View.VISIBLE);
                                    hintTv.setText(hint);
                                }
                                String arraignment = MetaDataUtil.getKey(activity, "SDK_Arraignment");
                                ImageView ig = view.findViewById(R.id.float_window_logo_img);
                                // "true" and "1" share the first logo, "2" and "3" each have their
                                // own, and any other value, including a missing key, gets the
                                // default.
                                if (TextUtils.equals(arraignment, "true") || TextUtils.equals(arraignment, "1")) {
                                    ig.setImageResource(R.drawable.ch_float_logo_img);
                                } else if (TextUtils.equals(arraignment, "2")) {
                                    ig.setImageResource(R.drawable.ch_float_logo_img_3);
                                } else if (TextUtils.equals(arraignment, "3")) {
                                    ig.setImageResource(R.drawable.ch_float_logo_img_4);
                                } else {
                                    ig.setImageResource(R.drawable.ch_float_logo_img_2);
                                }

                                ig.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Fast repeat taps are ignored so one tap opens only one
                                        // SDK dialog.
                                        if (!ViewUtil.isFastClick()) {
                                            openSdkDialog(activity, false);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void dismiss() {
                        }

                        @Override
                        public void drag(View view, MotionEvent event) {
                            // While dragging, a close target from muu_float_bottom_view_layout is
                            // shown; entering its range recolours its text and icon.
                            DragUtils.registerDragClose(event, new OnTouchRangeListener() {
                                @Override
                                public void touchInRange(boolean isInRange, View view) {
                                    ImageView ig = view.findViewById(R.id.float_bottom_image_close);
                                    TextView tv = view.findViewById(R.id.float_bottom_close_tv);
                                    if (isInRange) {
                                        tv.setTextColor(MuuInstance.getInstance().getApp().getColor(R.color.muu_color_tv_click));
                                        ig.setImageResource(R.drawable.muu_float_bottom_close_check_icon);
                                    } else {
                                        tv.setTextColor(MuuInstance.getInstance().getApp().getColor(R.color.ch_white));
                                        ig.setImageResource(R.drawable.muu_float_bottom_close_icon);
                                    }
                                }

                                @Override
                                public void touchUpInRange() {
                                    // Letting go inside the close target dismisses the icon float
                                    // with MuuFloat.dismiss(tag, true).
                                    MuuFloat.dismiss(MuuConsts.FLOAT_TAG_GAME_ICON, true);
                                }
                            }, R.layout.muu_float_bottom_view_layout, ShowPattern.CURRENT_ACTIVITY, new DefaultAnimator());
                        }

                        @Override
                        public void dragEnd(View view) {
                        }

                        @Override
                        public void show(View view) {
                        }

                        @Override
                        public void hide(View view) {
                        }

                        @Override
                        public void touchEvent(View view, MotionEvent motionEvent) {
                        }
                    })
                    .show();
        }
        // Runs even when the float was skipped; coupons load only when SDK_TYPE is not "2" and the
        // stored control flag equals 1.
        if (!TextUtils.equals(MetaDataUtil.getKey(mActivity, "SDK_TYPE"), "2")) {
            int couponFlag = SpUtil.getInt(mActivity, MuuConsts.SP_COUPON_LIST_CTRL, 0);
            if (couponFlag == 1) {
                couponRequest(activity);
            }
        }
        // Logs the state that the certification checks below depend on: certified, re-cert,
        // certification flag, whether cert info is present, and whether the user is under 18.
        LogUtil.debugLog("认证:" + MuuInstance.getInstance().isCertRealName() + "__" + MuuInstance.getInstance().isReCert()
                + "__" + SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_REAL_CERTIFICATION)
                + "__" + (MuuInstance.getInstance().getCertInfoBean() != null) + "__" +
                (MuuInstance.getInstance().getCertInfoBean() != null
                        && isUnder18YearsOld(MuuInstance.getInstance().getCertInfoBean().getBirth())));
        String language = LanguageUtils.getSystemPreferredLanguage().getLanguage();
        // Real-name mode 0 opens only for Vietnamese when certification is required and not yet
        // done.
        if (SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_REAL_CERTIFICATION) && !MuuInstance.getInstance().isCertRealName()) {
            // 实名认证，未通过认证且符合条件时进行实名认证
            if (TextUtils.equals(language, "vi"))
                new RealCertificationDialog(activity, 0, mLoginCallBack).show();
        }
        // Mode 2 re-certification also needs Vietnamese and opens without a callback.
        if (MuuInstance.getInstance().isReCert() && TextUtils.equals(language, "vi")) {
            new RealCertificationDialog(activity, 2, null).show();
        }

        // Always called last, so the online-time limit applies right after the float appears.
        checkOnlineTime(activity);
    }

    /**
     * Also called when the game comes back to the foreground (LifecyclerObserver).
     */
    public void checkOnlineTime(Activity activity) {
        // Every condition must hold: certification required, already certified, Vietnamese
        // language, cert info present and under 18. Otherwise nothing happens.
        if (SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_REAL_CERTIFICATION)
                && MuuInstance.getInstance().isCertRealName() && LanguageUtils.isVNLanguage()
                && MuuInstance.getInstance().getCertInfoBean() != null && isUnder18YearsOld(MuuInstance.getInstance().getCertInfoBean().getBirth()))
            openOnlineTimeover(activity, mLoginCallBack);
    }
}
