package com.weldeno.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MetaDataUtil {

    private static final String SOURCE_INFO_FILE_NAME = "RALLERO/SourceInfo.xml";

    /**
     * The application meta-data value as a string ("2" and "true" are stored as Integer/Boolean);
     * "null" when the key is missing.
     */
    public static String getKey(Context context, String key) {
        Object value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                value = appInfo.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.errorLog("getKey " + key + ": " + e.getMessage());
        }
        return String.valueOf(value);
    }

    /** The text of assets/RALLERO/SourceInfo.xml, "" when it can't be read. */
    public static String getXmlString(Application application) {
        try (InputStream in = application.getAssets().open(SOURCE_INFO_FILE_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
