/*
 * Builds the date string and the three-part CORE_INFO record that the SDK stores for daily online
 * time.
 */
package com.weldeno.utils;

import com.weldeno.base.MuuConsts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** Today as yyyy-MM-dd. */
    public static String getTimeString() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The CORE_INFO record: onlineTime@@date@@isLucky. */
    public static String saveCoreInfo(String onlineTime, String date, String isLucky) {
        return onlineTime + MuuConsts.SPLIT_STRING + date + MuuConsts.SPLIT_STRING + isLucky;
    }
}
