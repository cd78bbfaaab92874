package com.weldeno.moduel.logout;

import android.app.Activity;
import android.app.AlertDialog;

import com.weldeno.local.SdkSession;

/**
 * Hidden support message (five quick taps on the exit dialog): SDK version, device no, user id.
 */
public class EggHelper {

    public static void showMsg(Activity activity) {
        SdkSession session = SdkSession.getInstance();
        String msg = "SDK version: " + session.getSdkVersion()
                + "\nDevice no: " + session.getDeviceNo()
                + "\nUser id: " + session.getCurrentUserId();
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
