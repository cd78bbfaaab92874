/*
 * Collects real-name certification data (name, gender, birth date, phone and SMS code) for the
 * player or a guardian in a dialog and submits it. initDialog binds the views and wires the
 * listeners. The shared watcher and the date picker's confirm both call updateConfirmButtonState,
 * which enables confirm only when every field is filled. send requests an SMS code and, on
 * success, starts a 60-second countdown that onDismissAction cancels. submitCertificationInfo
 * validates the dd/MM/yyyy birth date and posts it. On success it stores a CertInfoBean or starts
 * online-time tracking, and it may chain a new guardian dialog.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldeno.base.BaseDialog;
import com.weldeno.base.SDKInitFlag;
import com.weldeno.bean.CertInfoBean;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.email.EmailRequestApi;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.ui.widget.LoadingDialog;
import com.weldeno.utils.GameOnlineTimeManager;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.LoginCallBack;
import com.rallero.api.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * realType selects the form: 1 is the guardian form (guardian texts, a mobile that must differ
 * from the stored one, certType 2), 2 prefills and locks fields from the stored CertInfoBean, and
 * any other value is the player's own form.
 */
public class RealCertificationDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Fixed value sent with both requests and used as the prefix of the stored mobile, in the form
     * "84-<phone>".
     */
    private final String countryCode;
    private CountDownTimer countDownTimer;
    private ImageView closeDialogBtn;
    private TextView confirmBtn;
    private TextView editBirthDate;
    /**
     * Holds name, phone and verify code; the birth date is a TextView set by the picker, so it is
     * checked separately.
     */
    private List<EditText> editList;
    private EditText editName;
    private EditText editPhone;
    private EditText editVerifyCode;
    private RadioButton femaleRadioButton;
    private RadioGroup genderGroup;
    private LoginCallBack mLoginCallBack;
    private RadioButton maleRadioButton;
    private final int realType;
    private TextView realCertificationTitle;
    private TextView realCertifyTips;
    private TextView sendCodeBtn;
    /**
     * One instance is attached to all three edit texts, so any edit re-evaluates the confirm
     * button.
     */
    TextWatcher watcher;

    public RealCertificationDialog(Activity activity, int realType, LoginCallBack callBack) {
        // The layout resource name depends on the session orientation: the portrait layout in
        // portrait, otherwise the landscape one.
        super(activity, SdkSession.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT ? "muu_real_certification_por_dialog" : "muu_real_certification_dialog");
        this.countryCode = "84";
        this.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                RealCertificationDialog.this.updateConfirmButtonState();
            }
        };
        this.realType = realType;
        this.mLoginCallBack = callBack;
    }

    /**
     * Nulling the field makes the next showVerifyCodeBtn build a new timer instead of restarting a
     * cancelled one.
     */
    private void closeDownTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    // Birth date must lie between 80 and 12 years ago; invalid dates are rejected by the non-lenient calendar
    private boolean isBirthDateInAllowedRange(int year, int month, int day) {
        // selectedDate is the entered date at midnight. minDate and maxDate are the bounds, 80 and
        // 12 years ago, also at midnight, so the comparison is by day and both ends are inclusive.
        Calendar selectedDate = Calendar.getInstance();
        boolean inRange = false;
        selectedDate.setLenient(false);
        // Calendar months are zero-based, so "05/03/2000" becomes set(2000, 2, 5, 0, 0, 0).
        selectedDate.set(year, month - 1, day, 0, 0, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -80);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -12);
        maxDate.set(Calendar.HOUR_OF_DAY, 0);
        maxDate.set(Calendar.MINUTE, 0);
        maxDate.set(Calendar.SECOND, 0);
        maxDate.set(Calendar.MILLISECOND, 0);
        try {
            // A non-lenient calendar only validates fields when it recomputes, so this call makes
            // a date like 31/02 throw here; it is caught below and false is returned.
            selectedDate.getTimeInMillis();
            if (!selectedDate.before(minDate) && !selectedDate.after(maxDate)) {
                inRange = true;
            }
        } catch (IllegalArgumentException unused) {
        }
        return inRange;
    }

    /**
     * The tips dialog is created first so the listener can later show that same instance; if the
     * limit is already exceeded for the current user, it is shown at once and tracking is not
     * started.
     */
    private void openOnlineTimeover(Activity activity, LoginCallBack callBack) {
        final OnlineTimeOutTipsDialog onlineTimeOutTipsDialog = new OnlineTimeOutTipsDialog(activity, callBack);
        if (GameOnlineTimeManager.getInstance().isTimeExceeded(MuuInstance.getInstance().getApp(), SdkSession.getInstance().getCurrentUserId())) {
            onlineTimeOutTipsDialog.show();
        } else {
            GameOnlineTimeManager.getInstance().start(MuuInstance.getInstance().getApp(), SdkSession.getInstance().getCurrentUserId(), new GameOnlineTimeManager.OnTimeExceededListener() {
                @Override
                public void onTimeExceeded() {
                    onlineTimeOutTipsDialog.show();
                }
            });
        }
    }

    private void send() {
        String phone = this.editPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_please_input_mobile_4"));
            return;
        }
        CertInfoBean certInfoBean = MuuInstance.getInstance().getCertInfoBean();
        // On the guardian form, the typed phone is compared in stored form, for example "84-" plus
        // the trimmed input, so the guardian cannot reuse the player's certified mobile.
        if (this.realType == 1 && certInfoBean != null && certInfoBean.getMobile().equals(this.countryCode + "-" + this.editPhone.getText().toString().trim())) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_diff_mobile_tips_4"));
            return;
        }
        // Every request path stops the loading dialog in both callbacks, whether the request fails
        // or succeeds.
        LoadingDialog.start(this.activity);
        EmailRequestApi.sendMobileCode(phone, this.countryCode, new IRequestListener<JSONObject>() {
            @Override
            public void failed(int code, String msg) {
                LoadingDialog.stop();
                CHToast.show(RealCertificationDialog.this.activity, msg);
            }

            @Override
            public void success(JSONObject obj) {
                LoadingDialog.stop();
                CHToast.show(RealCertificationDialog.this.activity, ViewUtil.getString(RealCertificationDialog.this.activity, "string_mobile_register_sendcode_tips_4"));
                // The countdown starts only after the server accepted the request, so a failed
                // send leaves the button usable.
                RealCertificationDialog.this.showVerifyCodeBtn();
            }
        });
    }

    /**
     * Disabling a ViewGroup does not disable its children in Android, so each radio button is
     * disabled too.
     */
    private void setRadioGroupEnabled(RadioGroup group, boolean enabled) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Posts to the UI thread so it can be called from timer or network callbacks; the view must be
     * a TextView because its text colour follows the enabled state.
     */
    private void setViewEnable(final View view, final boolean enable) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    ((TextView) view).setTextColor(RealCertificationDialog.this.getContext().getResources().getColor(R.color.muu_color_tv_click_2));
                } else {
                    ((TextView) view).setTextColor(RealCertificationDialog.this.getContext().getResources().getColor(R.color.ch_white_50));
                }
                view.setEnabled(enable);
            }
        });
    }

    /**
     * Opens the date picker. minDate is the earliest allowed birth date (80 years ago). maxDate
     * is the latest: 18 years ago for realType 1, otherwise the configured minimum age ago.
     */
    private void showBirthDatePicker() {
        final Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -80);
        final Calendar maxDate = Calendar.getInstance();
        // The configured minimum age is a string parsed here; with "16", maxDate becomes today
        // minus 16 years.
        maxDate.add(Calendar.YEAR, this.realType != 1 ? -Integer.parseInt(MuuInstance.getInstance().getRealNameMinAge()) : -18);
        final Dialog dialog = new Dialog(this.activity, R.style.MuuBirthDateDialog);
        FrameLayout frameLayout = new FrameLayout(this.activity);
        // Inflating against a parent with attachToRoot false keeps the XML layout params, so the
        // width read on the next line is set rather than null.
        View contentView = LayoutInflater.from(this.activity).inflate(R.layout.muu_birth_date_picker_dialog, frameLayout, false);
        int fixedWidth = contentView.getLayoutParams().width;
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        final NumberPicker yearPicker = contentView.findViewById(R.id.muu_birth_year_picker);
        final NumberPicker monthPicker = contentView.findViewById(R.id.muu_birth_month_picker);
        final NumberPicker dayPicker = contentView.findViewById(R.id.muu_birth_day_picker);
        TextView cancelBtn = contentView.findViewById(R.id.muu_birth_cancel_btn);
        TextView confirmDateBtn = contentView.findViewById(R.id.muu_birth_confirm_btn);
        // The initial selection defaults to maxDate. A "dd/MM/yyyy" value already in the field is
        // used instead, unless it is unparsable or outside the range, in which case it falls back
        // to maxDate.
        Calendar initialDate = (Calendar) maxDate.clone();
        String[] split = this.editBirthDate.getText().toString().trim().split("/");
        if (split.length == 3) {
            try {
                initialDate.set(Integer.parseInt(split[2]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[0]));
                if (initialDate.before(minDate) || initialDate.after(maxDate)) {
                    initialDate = (Calendar) maxDate.clone();
                }
            } catch (NumberFormatException unused) {
                initialDate = (Calendar) maxDate.clone();
            }
        }
        // Month and day start at their full ranges; updateBirthPickerRange below narrows them to
        // the allowed dates for the selected year.
        yearPicker.setMinValue(minDate.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
        yearPicker.setWrapSelectorWheel(false);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setWrapSelectorWheel(false);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(initialDate.get(Calendar.YEAR));
        monthPicker.setValue(initialDate.get(Calendar.MONTH) + 1);
        dayPicker.setValue(initialDate.get(Calendar.DAY_OF_MONTH));
        // Only year and month changes can shift the allowed month and day ranges, so the day
        // picker gets no listener.
        NumberPicker.OnValueChangeListener rangeListener = (picker, oldVal, newVal) ->
                updateBirthPickerRange(yearPicker, monthPicker, dayPicker, minDate, maxDate);
        yearPicker.setOnValueChangedListener(rangeListener);
        monthPicker.setOnValueChangedListener(rangeListener);
        updateBirthPickerRange(yearPicker, monthPicker, dayPicker, minDate, maxDate);
        cancelBtn.setOnClickListener(view -> dialog.dismiss());
        confirmDateBtn.setOnClickListener(view -> {
            // Locale.US keeps the digits ASCII whatever the device locale; day 5, month 3, year
            // 2000 gives "05/03/2000", the form that is split on "/" elsewhere.
            this.editBirthDate.setText(String.format(Locale.US, "%02d/%02d/%04d", dayPicker.getValue(), monthPicker.getValue(), yearPicker.getValue()));
            updateConfirmButtonState();
            dialog.dismiss();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // This must run after show(), once the window exists.
            window.setLayout(fixedWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * An existing timer is reused and restarted; after a dismiss the field is null, so a new one
     * is built.
     */
    private void showVerifyCodeBtn() {
        if (this.countDownTimer == null) {
            this.countDownTimer = new CountDownTimer(60000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 42700 ms left shows "42s".
                    RealCertificationDialog.this.sendCodeBtn.setText((millisUntilFinished / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    RealCertificationDialog.this.sendCodeBtn.setText(RealCertificationDialog.this.getString("string_send_verify_code_2"));
                    RealCertificationDialog.this.setViewEnable(RealCertificationDialog.this.sendCodeBtn, true);
                }
            };
        }
        this.countDownTimer.start();
        setViewEnable(this.sendCodeBtn, false);
    }

    private void submitCertificationInfo() {
        final int sex;
        final String realName = this.editName.getText().toString().trim();
        final String verifyCode = this.editVerifyCode.getText().toString().trim();
        final String phone = this.editPhone.getText().toString().trim();
        String birthDate = this.editBirthDate.getText().toString().trim();
        int checkedRadioButtonId = this.genderGroup.getCheckedRadioButtonId();
        // sex becomes 1 for male, 2 for female and 0 when neither button is checked.
        if (checkedRadioButtonId == R.id.maleRadioButton) {
            sex = 1;
        } else if (checkedRadioButtonId == R.id.femaleRadioButton) {
            sex = 2;
        } else {
            sex = 0;
        }
        // Anything shorter than the ten characters of "dd/MM/yyyy" is rejected here, including an
        // empty field.
        if (birthDate.length() < 10) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_input_right_date_format"));
            return;
        }
        if (sex == 0) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_check_sex_tips_4"));
            return;
        }
        // The parts are used as day, month and year; anything other than three parts is a format
        // error.
        String[] split = birthDate.split("/");
        if (split.length != 3) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_date_format_error"));
            return;
        }
        try {
            int year = Integer.parseInt(split[2]);
            int month = Integer.parseInt(split[1]);
            int day = Integer.parseInt(split[0]);
            // A date outside the allowed range, or an invalid one, falls through to the toast
            // after this block.
            if (isBirthDateInAllowedRange(year, month, day)) {
                // Reorders to yyyy-MM-dd, so "05/03/2000" becomes "2000-03-05"; initDialog splits
                // the stored value on "-" to restore it.
                final String birth = split[2] + "-" + split[1] + "-" + split[0];
                LoadingDialog.start(this.activity);
                // The guardian form sends certType 2, and every other realType sends 1.
                int certType = this.realType == 1 ? 2 : 1;
                UserRequestApi.realName(certType, realName, sex, birth, this.countryCode, phone, verifyCode, new IRequestListener<JSONObject>() {
                    @Override
                    public void failed(int code, String msg) {
                        LoadingDialog.stop();
                        CHToast.show(RealCertificationDialog.this.activity, msg);
                    }

                    @Override
                    public void success(JSONObject data) {
                        try {
                            // Only the player's own certification is stored; send and initDialog
                            // later read this bean for the mobile check and the prefill.
                            if (RealCertificationDialog.this.realType != 1) {
                                CertInfoBean certInfoBean = new CertInfoBean();
                                certInfoBean.setName(realName);
                                certInfoBean.setGender(String.valueOf(sex));
                                certInfoBean.setBirth(birth);
                                certInfoBean.setMobile(RealCertificationDialog.this.countryCode + "-" + phone);
                                certInfoBean.setUserId(SdkSession.getInstance().getCurrentUserId());
                                MuuInstance.getInstance().setCertInfoBean(certInfoBean);
                                MuuInstance.getInstance().setCertRealName(true);
                            } else if (LanguageUtils.isVNLanguage()) {
                                RealCertificationDialog.this.openOnlineTimeover(RealCertificationDialog.this.activity, RealCertificationDialog.this.mLoginCallBack);
                            }
                            LoadingDialog.stop();
                            RealCertificationDialog.this.dismiss();
                            CHToast.show(RealCertificationDialog.this.activity, ViewUtil.getString(RealCertificationDialog.this.activity, "string_real_cert_success"));
                            // getInt throws JSONException when the key is absent; the catch below
                            // then shows its message after the dialog is already dismissed.
                            if (data.getInt("is_need_guardian") == 1 && LanguageUtils.isVNLanguage()) {
                                new RealCertificationDialog(RealCertificationDialog.this.activity, 1, RealCertificationDialog.this.mLoginCallBack).show();
                            }
                        } catch (Exception e) {
                            CHToast.show(RealCertificationDialog.this.activity, e.getMessage().toString());
                        }
                    }
                });
                return;
            }
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_birth_format_4"));
        } catch (NumberFormatException unused) {
            CHToast.show(this.activity, ViewUtil.getString(this.activity, "string_date_format_error"));
        }
    }

    // Restricts the month and day pickers to dates between the earliest and latest allowed birth dates
    private void updateBirthPickerRange(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker, Calendar minDate, Calendar maxDate) {
        int minDay;
        int year = yearPicker.getValue();
        // The month is only restricted in the boundary years, for example from minDate's month
        // onward in minDate's year.
        int minMonth = year == minDate.get(Calendar.YEAR) ? minDate.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = year == maxDate.get(Calendar.YEAR) ? maxDate.get(Calendar.MONTH) + 1 : 12;
        // Clamps the current month into the new bounds, so month 1 becomes minMonth in the
        // earliest year.
        int month = Math.max(minMonth, Math.min(monthPicker.getValue(), maxMonth));
        // The range is widened before setValue, because NumberPicker clamps a value to its current
        // bounds; a stale narrow range would otherwise move the value off the clamped month.
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);
        monthPicker.setMinValue(minMonth);
        monthPicker.setMaxValue(maxMonth);
        Calendar monthDate = Calendar.getInstance();
        // Day 1 is used so a lenient Calendar cannot roll a day like 31 into the next month before
        // the month length is read.
        monthDate.set(year, month - 1, 1);
        if (year == minDate.get(Calendar.YEAR) && month == minDate.get(Calendar.MONTH) + 1) {
            minDay = minDate.get(Calendar.DAY_OF_MONTH);
        } else {
            minDay = 1;
        }
        // The day limit is the month length, for example 29 for February 2000 and 28 for February
        // 2001, further capped by maxDate's day in maxDate's own month.
        int actualMaximum = monthDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (year == maxDate.get(Calendar.YEAR) && month == maxDate.get(Calendar.MONTH) + 1) {
            actualMaximum = Math.min(actualMaximum, maxDate.get(Calendar.DAY_OF_MONTH));
        }
        // Keeps the chosen day valid after a month change, so day 31 becomes 30 when April is
        // selected.
        int day = Math.max(minDay, Math.min(dayPicker.getValue(), actualMaximum));
        // As with the month, the range is widened to the full month before setValue, so the
        // clamped day is not altered by the old bounds.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(monthDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        dayPicker.setValue(day);
        dayPicker.setMinValue(minDay);
        dayPicker.setMaxValue(actualMaximum);
    }

    private void updateConfirmButtonState() {
        // An empty birth date skips the loop; otherwise the first empty trimmed edit text disables
        // confirm.
        boolean isFilled = !TextUtils.isEmpty(this.editBirthDate.getText().toString().trim());
        if (isFilled) {
            Iterator<EditText> it = this.editList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (TextUtils.isEmpty(it.next().getText().toString().trim())) {
                    isFilled = false;
                    break;
                }
            }
        }
        this.confirmBtn.setEnabled(isFilled);
    }

    @Override
    protected void handleBackAction() {
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        LogUtil.debugLog("realType:" + this.realType);
        this.closeDialogBtn = (ImageView) getView("dialog_close_btn");
        this.editName = (EditText) getView("edit_name");
        // The birth date is filled by clicking to open the picker, not by typing, so it gets a
        // click listener rather than the watcher.
        this.editBirthDate = (TextView) getView("edit_date");
        this.editPhone = (EditText) getView("edti_phonenumber");
        this.editVerifyCode = (EditText) getView("edit_verify_code");
        this.sendCodeBtn = (TextView) getView("send_verify_btn_tv");
        this.confirmBtn = (TextView) getView("confirm_btn_tv");
        this.genderGroup = (RadioGroup) getView("gender_group");
        this.maleRadioButton = (RadioButton) getView("maleRadioButton");
        this.femaleRadioButton = (RadioButton) getView("femaleRadioButton");
        this.realCertificationTitle = (TextView) getView("tv_real_certification_title");
        this.realCertifyTips = (TextView) getView("tv_real_certification_tips");
        // Arrays.asList gives a fixed-size list, so fields cannot be added to it later.
        this.editList = Arrays.asList(this.editName, this.editPhone, this.editVerifyCode);
        this.closeDialogBtn.setOnClickListener(this);
        this.sendCodeBtn.setOnClickListener(this);
        this.confirmBtn.setOnClickListener(this);
        this.editBirthDate.setOnClickListener(this);
        for (EditText editText : this.editList) {
            editText.addTextChangedListener(this.watcher);
        }
        // On realType 2, fields are prefilled only when a stored bean with a userId exists. Birth
        // "2000-03-05" is shown as "05/03/2000", the mobile keeps the part after "-", and each
        // prefilled field is locked, leaving only the verify code to enter.
        if (this.realType == 2) {
            CertInfoBean certInfoBean = MuuInstance.getInstance().getCertInfoBean();
            if (certInfoBean != null && certInfoBean.getUserId() != null) {
                this.editName.setText(certInfoBean.getName());
                this.editName.setEnabled(false);
                String[] splitBirth = certInfoBean.getBirth().split("-");
                String birthText = "";
                if (splitBirth.length == 3) {
                    birthText = splitBirth[2] + "/" + splitBirth[1] + "/" + splitBirth[0];
                }
                this.editBirthDate.setText(birthText);
                this.editBirthDate.setEnabled(false);
                String[] splitMobile = certInfoBean.getMobile().split("-");
                String phoneText = "";
                if (splitMobile.length == 2) {
                    phoneText = splitMobile[1];
                }
                this.editPhone.setText(phoneText);
                this.editPhone.setEnabled(false);
                this.maleRadioButton.setChecked(TextUtils.equals(certInfoBean.getGender(), "1"));
                this.femaleRadioButton.setChecked(TextUtils.equals(certInfoBean.getGender(), "2"));
                setRadioGroupEnabled(this.genderGroup, false);
            }
        }
        // When real-name certification is required, the close button cannot be used to leave
        // the dialog.
        if (SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_NEED_REAL)) {
            this.closeDialogBtn.setVisibility(View.INVISIBLE);
        } else {
            this.closeDialogBtn.setVisibility(View.VISIBLE);
        }
        // The guardian form sets its own title, tips and hints and returns early, so the player
        // texts below are not applied.
        if (this.realType == 1) {
            this.realCertificationTitle.setText(ViewUtil.getString(this.activity, "string_real_cerification_title_4"));
            this.realCertifyTips.setText(ViewUtil.getString(this.activity, "string_real_certification_guard_tip4"));
            this.editName.setHint(R.string.string_guard_name_4);
            this.editPhone.setHint(R.string.string_guard_phone_number_4);
            return;
        }
        this.realCertificationTitle.setText(ViewUtil.getString(this.activity, "string_real_certification_tip1"));
        this.realCertifyTips.setText(ViewUtil.getString(this.activity, "string_real_certification_tip2"));
        this.editName.setHint(R.string.string_real_certification_name);
        this.editPhone.setHint(R.string.string_please_register_mobile_4);
    }

    @Override
    public void onClick(View view) {
        // Each branch ignores rapid repeat clicks through ViewUtil.isFastClick, so a double tap
        // cannot open two pickers or send two requests.
        if (view == this.editBirthDate) {
            if (!ViewUtil.isFastClick()) {
                showBirthDatePicker();
            }
        } else if (view == this.closeDialogBtn) {
            if (!ViewUtil.isFastClick()) {
                dismiss();
            }
        } else if (view == this.sendCodeBtn) {
            if (!ViewUtil.isFastClick()) {
                send();
            }
        } else if (view == this.confirmBtn && !ViewUtil.isFastClick()) {
            submitCertificationInfo();
        }
    }

    @Override
    protected void onDismissAction() {
        // The countdown is cancelled on dismiss so it cannot keep updating the send button of a
        // closed dialog.
        super.onDismissAction();
        closeDownTimer();
    }
}
