package com.weldeno.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.weldeno.base.MuuConsts;
import com.weldeno.muufloat.MuuFloat;

/**
 * The overlay permission ("display over other apps") and the SDK's float icon.
 */
public class MuuFloatWindow {

    public static boolean isAppOpsOn(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    /** Opens the system page where the user grants this app the overlay permission. */
    public static void openOpsSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /** Shows the SDK's float icon again after it was hidden. */
    public void show() {
        MuuFloat.show(MuuConsts.FLOAT_TAG_GAME_ICON);
    }
}
