package com.weldeno.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {

    /** Android hands this to apps instead of the real MAC address. */
    private static final String PLACEHOLDER_MAC = "02:00:00:00:00:00";

    /**
     * The Google advertising id; "" when Google Play services can't give one. Blocking: call it off
     * the main thread.
     */
    public static String getAdid(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.getId() == null ? "" : info.getId();
        } catch (Exception e) {
            LogUtil.debugLog("getAdid failed: " + e);
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** MAC from WifiManager. */
    public static String getMacFromWifiManager(Activity activity) {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            return info == null ? "" : realMac(info.getMacAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** MAC of wlan0 read from sysfs. */
    public static String getMacFromSysfs() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"))) {
            return realMac(reader.readLine());
        } catch (Exception e) {
            return "";
        }
    }

    /** Hardware address of the wlan0 interface. */
    public static String getMacOfWlan0() {
        try {
            return realMac(format(NetworkInterface.getByName("wlan0")));
        } catch (Exception e) {
            return "";
        }
    }

    /** Hardware address of the first interface that has one (e.g. eth0). */
    public static String getMacOfFirstInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String mac = realMac(format(ni));
                if (!mac.isEmpty()) {
                    return mac;
                }
            }
        } catch (Exception e) {
            LogUtil.debugLog("getMacOfFirstInterface failed: " + e);
        }
        return "";
    }

    /** SIM operator code (MCC+MNC), "" without a SIM. */
    public static String getOperators(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** Seconds since the epoch. */
    public static String getUnixTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String format(NetworkInterface ni) throws java.net.SocketException {
        byte[] addr = ni == null ? null : ni.getHardwareAddress();
        if (addr == null || addr.length != 6) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : addr) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String realMac(String mac) {
        if (mac == null) {
            return "";
        }
        mac = mac.trim().toLowerCase();
        return PLACEHOLDER_MAC.equals(mac) ? "" : mac;
    }
}
