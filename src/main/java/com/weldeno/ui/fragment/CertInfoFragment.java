/*
 * Collects a real-name certification form (name, birth date, gender, phone and SMS code) inside
 * one of two SDK host dialogs, then submits it. onCreateView picks a portrait or landscape layout
 * from the session orientation, and initFragment binds the views and pre-fills them from a stored
 * CertInfoBean. The send button requests an SMS code and starts a 60-second resend countdown. The
 * confirm button validates gender and the birth date, converts the date from dd/MM/yyyy to
 * yyyy-MM-dd, submits, saves the result and closes through the host dialog. The host dialog
 * references are static fields filled by newInstance, so closing relies on newInstance having been
 * called.
 */
package com.weldeno.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldeno.bean.CertInfoBean;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.email.EmailRequestApi;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.ui.widget.CustomerPorSdkDialog;
import com.weldeno.ui.widget.CustomerSdkDialog;
import com.weldeno.ui.widget.LoadingDialog;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CertInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the values are shared by every instance; newInstance sets only the field matching
     * the dialog's type, and the other keeps whatever an earlier call stored.
     */
    private static CustomerPorSdkDialog porSdkDialog;
    private static CustomerSdkDialog sdkDialog;
    private Activity activity;
    /**
     * Holds only the typed fields that must be non-blank before confirm is enabled; the birth date
     * is left out because it is filled by the picker, not by typing.
     */
    private List<EditText> editList;
    private EditText editBirthDate, editPhone, editName, editVerifyCode;

    private TextView sendCodeBtn, confirmBtn;

    private CountDownTimer countDownTimer;

    private LinearLayout closeDialogBtn;
    private RadioGroup genderGroup;

    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;

    /**
     * Asks every host dialog that has been set to switch to fragment index 0; if both static
     * fields are set, both are asked.
     */
    private void close() {
        if (sdkDialog != null) {
            sdkDialog.replaceFragment(0);
        }

        if (porSdkDialog != null) {
            porSdkDialog.replaceFragment(0);
        }
    }

    private void initFragment(View view) {
        closeDialogBtn = view.findViewById(R.id.bind_mobile_linear_layout_back);
        editName = view.findViewById(R.id.edit_name);
        editBirthDate = view.findViewById(R.id.edit_date);

        editPhone = view.findViewById(R.id.edti_phonenumber);
        editVerifyCode = view.findViewById(R.id.edit_verify_code);

        sendCodeBtn = view.findViewById(R.id.send_verify_btn_tv);
        confirmBtn = view.findViewById(R.id.confirm_btn_tv);
        genderGroup = view.findViewById(R.id.gender_group);
        maleRadioButton = view.findViewById(R.id.maleRadioButton);
        femaleRadioButton = view.findViewById(R.id.femaleRadioButton);

        editList = Arrays.asList(editName,editPhone, editVerifyCode);

        closeDialogBtn.setOnClickListener(this);
        editBirthDate.setOnClickListener(this);
        sendCodeBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        activity = getActivity();

        for (EditText editText : editList) {
            // The watcher is added to these three fields only, so changes to the birth date field
            // never re-run it.
            editText.addTextChangedListener(watcher);
        }
        // Pre-fills only when a bean with a user id exists. The birth date is stored as yyyy-MM-dd
        // and shown as dd/MM/yyyy, so "1990-05-17" becomes "17/05/1990"; any other shape leaves
        // the field empty.
        CertInfoBean bean = MuuInstance.getInstance().getCertInfoBean();
        if (bean != null && bean.getUserId() != null) {
            editName.setText(bean.getName());
            String editBirthDateText = "";
            String[] splitBirth = bean.getBirth().split("-");

            if (splitBirth.length == 3) {
                editBirthDateText = splitBirth[2] + "/" + splitBirth[1] + "/" + splitBirth[0];
            }
            editBirthDate.setText(editBirthDateText);

            String editPhoneText = "";
            // The mobile is stored as "code-number", as written by submitCertificationInfo; only
            // the number part is shown, and the field is disabled so a pre-filled number cannot be
            // edited.
            String[] splitMobile = bean.getMobile().split("-");

            if (splitMobile.length == 2) {
                editPhoneText = splitMobile[1];
            }
            editPhone.setText(editPhoneText);
            editPhone.setEnabled(false);
            // Gender "1" and "2" match the sex values 1 and 2 sent by submitCertificationInfo; any
            // other value leaves both buttons unchecked.
            maleRadioButton.setChecked(TextUtils.equals(bean.getGender(), "1"));
            femaleRadioButton.setChecked(TextUtils.equals(bean.getGender(), "2"));
        }

    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Enables confirm only when every field in editList is non-blank after trimming; the
            // first blank field ends the loop. The birth date is not checked here, but
            // updateConfirmButtonState and submitCertificationInfo check it.
            boolean result = true;
            for (EditText editText : editList) {
                String text = editText.getText().toString().trim();
                if (text.isEmpty()) {
                    result = false;
                    break;
                }
            }
            confirmBtn.setEnabled(result);
        }
    };

    /**
     * Takes a 1-based month and converts it for Calendar. The date passes if it falls between
     * midnight 80 years ago and midnight 12 years ago, with both ends inclusive. The upper bound
     * is a fixed 12 years and does not come from the configured minimum age that the picker uses.
     */
    private boolean isBirthDateInAllowedRange(int year, int month, int day) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setLenient(false);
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
            // Non-lenient calendar throws here for an invalid date
            selectedDate.getTimeInMillis();
            return !selectedDate.before(minDate) && !selectedDate.after(maxDate);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Only the two known dialog types are stored; any other DialogFragment is ignored, and close
     * then has nothing of its own to notify.
     */
    public static CertInfoFragment newInstance(DialogFragment dialog) {
        if (dialog instanceof CustomerPorSdkDialog) {
            CertInfoFragment.porSdkDialog = (CustomerPorSdkDialog) dialog;
        } else if (dialog instanceof CustomerSdkDialog) {
            CertInfoFragment.sdkDialog = (CustomerSdkDialog) dialog;
        }

        return new CertInfoFragment();
    }

    private void send() {
        String phone = editPhone.getText().toString().trim();
        // A blank phone number shows a prompt, and no request or countdown starts.
        if (TextUtils.isEmpty(phone)) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_please_input_mobile_4"));
            return;
        }

        LoadingDialog.start(activity);
        // The country code "84" is fixed here and also in submitCertificationInfo. The resend
        // countdown starts only after a successful send, and only while the form is still open.
        EmailRequestApi.sendMobileCode(phone, "84", new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                LoadingDialog.stop();
                CHToast.show(activity, ViewUtil.getString(activity, "string_mobile_register_sendcode_tips_4"));
                // The response can arrive after the view has been destroyed; in that case the
                // countdown is skipped so it never touches a torn-down button.
                if (getView() != null) {
                    showVerifyCodeBtn();
                }
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialog.stop();
                CHToast.show(activity, msg);
            }
        });
    }

    /**
     * Posts the color and enabled change to the UI thread, so it can be called from timer
     * callbacks. The view must be a TextView or the cast fails.
     */
    private void setViewEnable(final View view, final boolean enable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.muu_color_tv_click_2));
                } else {
                    ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.ch_white_50));
                }
                view.setEnabled(enable);
            }
        });
    }

    private void showBirthDatePicker() {
        // The picker range runs from 80 years ago to the configured minimum age, which must parse
        // as an integer. Both bounds keep the current time of day.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -80);

        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -Integer.parseInt(MuuInstance.getInstance().getRealNameMinAge()));

        Dialog dialog = new Dialog(activity, R.style.MuuBirthDateDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.muu_birth_date_picker_dialog, null, false);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        final NumberPicker yearPicker = view.findViewById(R.id.muu_birth_year_picker);
        final NumberPicker monthPicker = view.findViewById(R.id.muu_birth_month_picker);
        final NumberPicker dayPicker = view.findViewById(R.id.muu_birth_day_picker);
        TextView cancelBtn = view.findViewById(R.id.muu_birth_cancel_btn);
        TextView confirmBtn = view.findViewById(R.id.muu_birth_confirm_btn);

        // Starts at the latest allowed date unless the field holds a parseable dd/MM/yyyy date
        // within range. Calendar is lenient here, so "31/02/2000" becomes 2 March 2000 rather than
        // failing.
        Calendar initialDate = (Calendar) maxDate.clone();
        String currentBirthDate = editBirthDate.getText().toString().trim();
        String[] currentParts = currentBirthDate.split("/");

        if (currentParts.length == 3) {
            try {
                int day = Integer.parseInt(currentParts[0]);
                int month = Integer.parseInt(currentParts[1]) - 1;
                int year = Integer.parseInt(currentParts[2]);
                initialDate.set(year, month, day);

                if (initialDate.before(minDate) || initialDate.after(maxDate)) {
                    initialDate = (Calendar) maxDate.clone();
                }
            } catch (NumberFormatException ignored) {
                initialDate = (Calendar) maxDate.clone();
            }
        }

        yearPicker.setMinValue(minDate.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
        yearPicker.setWrapSelectorWheel(false);

        // Month and day start with full ranges; updateBirthPickerRange below narrows them to the
        // chosen year and month.
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setWrapSelectorWheel(false);

        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setWrapSelectorWheel(false);

        yearPicker.setValue(initialDate.get(Calendar.YEAR));
        monthPicker.setValue(initialDate.get(Calendar.MONTH) + 1);
        dayPicker.setValue(initialDate.get(Calendar.DAY_OF_MONTH));

        // Only year and month changes re-run the range update, because a day change cannot affect
        // the month or day bounds.
        NumberPicker.OnValueChangeListener dateChangeListener = (picker, oldVal, newVal) ->
                updateBirthPickerRange(yearPicker, monthPicker, dayPicker, minDate, maxDate);
        yearPicker.setOnValueChangedListener(dateChangeListener);
        monthPicker.setOnValueChangedListener(dateChangeListener);
        updateBirthPickerRange(yearPicker, monthPicker, dayPicker, minDate, maxDate);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        confirmBtn.setOnClickListener(v -> {
            // Locale.US keeps the digits ASCII, and the zero padding always gives 10 characters,
            // e.g. "07/03/1995". This is the shape submitCertificationInfo splits on "/" and
            // length-checks.
            String selectedDate = String.format(Locale.US, "%02d/%02d/%04d",
                    dayPicker.getValue(),
                    monthPicker.getValue(),
                    yearPicker.getValue());

            editBirthDate.setText(selectedDate);
            // Needed because the watcher is not attached to the birth date field, so setting its
            // text would not update confirm otherwise.
            updateConfirmButtonState();
            dialog.dismiss();
        });

        dialog.show();

        // The window width is set after show(), to 90% of the screen width.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
    }

    private void updateBirthPickerRange(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker,
                                        Calendar minDate, Calendar maxDate) {
        // Clamps the month to the months allowed in the chosen year, then the day to the days
        // allowed in that month. For example, if the latest allowed date is 15 June of the maximum
        // year, choosing that year limits months to 1–6, moves a chosen September back to June,
        // and limits June to days 1–15.
        int selectedYear = yearPicker.getValue();
        int minMonth = selectedYear == minDate.get(Calendar.YEAR) ? minDate.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = selectedYear == maxDate.get(Calendar.YEAR) ? maxDate.get(Calendar.MONTH) + 1 : 12;

        int selectedMonth = Math.max(minMonth, Math.min(monthPicker.getValue(), maxMonth));
        // Reset to the full range first so the clamped value is accepted before narrowing
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(selectedMonth);
        monthPicker.setMinValue(minMonth);
        monthPicker.setMaxValue(maxMonth);

        Calendar monthDate = Calendar.getInstance();
        // Setting day 1 stops the calendar from rolling into the next month. Without it, today's
        // day (say 31) set on February would give March, and getActualMaximum would report March's
        // length.
        monthDate.set(selectedYear, selectedMonth - 1, 1);

        int minDay = selectedYear == minDate.get(Calendar.YEAR) && selectedMonth == minDate.get(Calendar.MONTH) + 1
                ? minDate.get(Calendar.DAY_OF_MONTH) : 1;
        // getActualMaximum gives the real month length, so February 2000 allows 29 days and
        // February 2001 allows 28.
        int maxDay = monthDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (selectedYear == maxDate.get(Calendar.YEAR) && selectedMonth == maxDate.get(Calendar.MONTH) + 1) {
            maxDay = Math.min(maxDay, maxDate.get(Calendar.DAY_OF_MONTH));
        }

        int selectedDay = Math.max(minDay, Math.min(dayPicker.getValue(), maxDay));
        dayPicker.setMinValue(minDay);
        dayPicker.setMaxValue(maxDay);
        dayPicker.setValue(selectedDay);
    }

    private void showVerifyCodeBtn() {
        // The timer is built once and reused, so start() restarts the same 60-second countdown.
        // The button stays disabled until onFinish restores its label and enables it.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks arrive about once a second and show the whole seconds left.
                    sendCodeBtn.setText(millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    sendCodeBtn.setText(activity.getString(R.string.string_send_verify_code_2));
                    setViewEnable(sendCodeBtn, true);
                }
            };
        }
        countDownTimer.start();
        setViewEnable(sendCodeBtn, false);
    }

    private void submitCertificationInfo() {
        String name = editName.getText().toString().trim();
        String verifyCode = editVerifyCode.getText().toString().trim();
        String phoneNumber = editPhone.getText().toString().trim();
        String editBirthDateText = editBirthDate.getText().toString().trim();
        // Sex is 1 for male, 2 for female and 0 for no selection; 0 stops the submit below.
        int checkedRadioButtonId = genderGroup.getCheckedRadioButtonId();
        int sex;
        if (checkedRadioButtonId == R.id.maleRadioButton) {
            sex = 1;
        } else if (checkedRadioButtonId == R.id.femaleRadioButton) {
            sex = 2;
        } else {
            sex = 0;
        }

        // The checks run in this order: length, gender, the "/" split, number parsing, then the
        // allowed range. Each failure shows its own message and returns before any request is
        // made.
        if (editBirthDateText.length() < 10) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_input_right_date_format"));
            return;
        }

        if (sex == 0) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_check_sex_tips_4"));
            return;
        }

        String[] splitBirthDate = editBirthDateText.split("/");
        if (splitBirthDate.length != 3) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_date_format_error"));
            return;
        }
        int day;
        int month;
        int year;
        try {
            day = Integer.parseInt(splitBirthDate[0]);
            month = Integer.parseInt(splitBirthDate[1]);
            year = Integer.parseInt(splitBirthDate[2]);
        } catch (NumberFormatException ignored) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_date_format_error"));
            return;
        }
        if (!isBirthDateInAllowedRange(year, month, day)) {
            CHToast.show(activity, ViewUtil.getString(activity, "string_birth_format_4"));
            return;
        }
        // Reuses the original string parts, so their zero padding is kept: "07/03/1995" becomes
        // "1995-03-07".
        String birthDate = splitBirthDate[2] + "-" + splitBirthDate[1] + "-" + splitBirthDate[0];
        LoadingDialog.start(activity);

        // Sends the verification code with the form, using the same fixed country code "84" as
        // send(). The loading dialog is stopped in both callbacks.
        UserRequestApi.realName(1, name, sex, birthDate, "84", phoneNumber, verifyCode, new IRequestListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // Saves the form in the same formats initFragment parses back (birth yyyy-MM-dd,
                // mobile "84-number"), so reopening the form shows these values. It also marks
                // real-name certification as done before closing.
                CertInfoBean bean = new CertInfoBean();
                bean.setName(name);
                bean.setGender(String.valueOf(sex));
                bean.setBirth(birthDate);
                bean.setMobile("84" + "-" + phoneNumber);
                bean.setUserId(SdkSession.getInstance().getCurrentUserId());
                MuuInstance.getInstance().setCertInfoBean(bean);
                MuuInstance.getInstance().setCertRealName(true);
                LoadingDialog.stop();
                CHToast.show(activity, ViewUtil.getString(activity, "string_real_cert_success"));
                close();
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialog.stop();
                CHToast.show(activity, msg);
            }
        });
    }

    private void updateConfirmButtonState() {
        // Requires a non-blank birth date and all three fields in editList; one blank value keeps
        // the result false for the rest of the loop.
        boolean result = !TextUtils.isEmpty(editBirthDate.getText().toString().trim());

        for (EditText editText : editList) {
            String text = editText.getText().toString().trim();
            if (!result || text.isEmpty()) {
                result = false;
            }
        }
        confirmBtn.setEnabled(result);
    }

    @Override
    public void onClick(View v) {
        // Each action is guarded by ViewUtil.isFastClick, so a rapid repeat tap is dropped instead
        // of opening a second picker or sending a duplicate request.
        if (v == editBirthDate) {
            if (!ViewUtil.isFastClick()) {
                showBirthDatePicker();
            }
        } else if (v == sendCodeBtn) {
            if (!ViewUtil.isFastClick()) {
                send();
            }
        } else if (v == confirmBtn) {
            if (!ViewUtil.isFastClick()) {
                submitCertificationInfo();
            }
        } else if (v == closeDialogBtn) {
            if (!ViewUtil.isFastClick()) {
                close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int currentOrientation = SdkSession.getInstance().getOrientation();
        // The layout comes from the orientation stored in the SDK session, not from the current
        // Configuration; every orientation other than portrait uses the landscape layout.
        int layoutId = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.muu_cert_info_por_dialog : R.layout.muu_cert_info_dialog;
        View view = inflater.inflate(layoutId, container, false);
        initFragment(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks from writing to a view that no longer exists. Setting the timer
        // to null makes showVerifyCodeBtn build a new one the next time the view is created.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }
}
