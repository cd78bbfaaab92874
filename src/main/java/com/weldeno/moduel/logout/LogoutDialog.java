/*
 * Shows a logout confirmation dialog built from the "ch_dialog_new_logout" layout. Confirm sends
 * the logout request, closes the dialog and notifies the caller's listener 500 ms later; cancel
 * only closes it. When the stored SP_UPLOAD_LOG flag equals 1, opening, closing and confirming
 * each upload a log event. Five quick taps on the content area show a hidden message.
 */
package com.weldeno.moduel.logout;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.weldeno.base.BaseDialog;
import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.utils.SpUtil;

public class LogoutDialog extends BaseDialog implements View.OnClickListener {
    private Button cancel, confirm;
    private IRequestListener<String> listener;
    private long[] eggHits;

    public LogoutDialog(Activity activity,IRequestListener<String> listener) {
        super(activity, "ch_dialog_new_logout");
        this.listener = listener;
        setCancel(true);
    }

    /**
     * Keeps the last five tap times in a sliding window. Each tap shifts the array left and writes
     * the newest time at the end. For example, taps at 0, 150, 300, 450 and 600 ms leave
     * eggHits[0]=0, which is at least 600-800, so the message fires. Resetting the array to null
     * means the next trigger needs five new taps.
     */
    private void handleEgg(){
        try {// 800ms 内连续点击 5 次时显示彩蛋
            if (eggHits == null) {
                eggHits = new long[5];
            }
            System.arraycopy(eggHits, 1, eggHits, 0, eggHits.length - 1);
            eggHits[eggHits.length - 1] = SystemClock.uptimeMillis();
            if (eggHits[0] >= (SystemClock.uptimeMillis() - 800)) {
                eggHits = null;
                EggHelper.showMsg(activity);
            }
        } catch (Exception e) {}
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on every close, including the confirm path, so a confirmed exit logs LOG_EXIT_APP
        // and then LOG_CLOSE_EXIT_DIALOG.
        if(SpUtil.getInt(MuuInstance.getInstance().getApp(), MuuConsts.SP_UPLOAD_LOG,0)==1){
            UserRequestApi.uploadGameLog(MuuConsts.LOG_CLOSE_EXIT_DIALOG,"",null);
        }
    }

    @Override
    protected void initDialog() {
        cancel = (Button) getView("ch_dialog_logout_cancel");
        confirm = (Button) getView("ch_dialog_logout_ok");
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        getView("ch_dialog_logout_content").setOnClickListener(v -> handleEgg());

        if(SpUtil.getInt(MuuInstance.getInstance().getApp(),MuuConsts.SP_UPLOAD_LOG,0)==1){
            UserRequestApi.uploadGameLog(MuuConsts.LOG_OPEN_EXIT_DIALOG,"",null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == confirm) {
            if(SpUtil.getInt(MuuInstance.getInstance().getApp(),
                    MuuConsts.SP_UPLOAD_LOG,0)==1){
                UserRequestApi.uploadGameLog(MuuConsts.LOG_EXIT_APP,"",null);
            }
            // The null callback means the server result is ignored, and the listener below fires
            // after the delay whether or not logout succeeds.
            LogoutRequestApi.logout(activity, null);
            dismiss();
            // A Handler built here posts to the looper of the thread running onClick.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(listener!=null){
                        listener.success(null);
                    }
                }
            }, 500);
        } else if (view == cancel) {
            dismiss();
        }
    }
}
