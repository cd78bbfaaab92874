/*
 * Reads and writes the device's last city and its "lng,lat" location through SpUtil, under the
 * MuuConsts keys. saveLocation also records the save time, so callers can tell how old the
 * location is.
 */
package com.weldeno.local;

import android.content.Context;

import com.weldeno.base.MuuConsts;
import com.weldeno.utils.SpUtil;

/**
 * Last known city and location ("lng,lat") of the device.
 */
public class DataStorage {

    public static String getCity(Context context) {
        // Gives an empty string, not null, when nothing has been saved; getLocation does the same.
        return SpUtil.getString(context, MuuConsts.SP_CITY, "");
    }

    public static void saveCity(Context context, String city) {
        SpUtil.putString(context, MuuConsts.SP_CITY, city);
    }

    public static String getLocation(Context context) {
        return SpUtil.getString(context, MuuConsts.SP_LOCATION, "");
    }

    /** Saves the location and the time it was saved. */
    public static void saveLocation(Context context, String location) {
        SpUtil.putString(context, MuuConsts.SP_LOCATION, location);
        SpUtil.putLong(context, MuuConsts.SP_LOCATION_TIME, System.currentTimeMillis());
    }

    public static long getLocationLastTime(Context context) {
        // Gives 0 when no location has ever been saved.
        return SpUtil.getLong(context, MuuConsts.SP_LOCATION_TIME, 0L);
    }
}
