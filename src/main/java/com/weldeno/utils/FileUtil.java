package com.weldeno.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the SDK in the app's private storage: the device log, the device id, and images to share.
 */
public class FileUtil {

    public static final String LOG_FILE_NAME = "muu_sdk_log.txt";
    public static final String DEVICE_FILE_NAME = "muu_device_id";
    /** Cache sub-folder covered by res/xml/muu_file_paths.xml (FileProvider). */
    public static final String SHARE_FOLDER = "share";

    private static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    /** Appends "yyyy-MM-dd HH:mm:ss.SSS msg" to the device log file. */
    public static synchronized void saveLogToDevice(Context context, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(getLogFile(context), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            LogUtil.errorLog("saveLogToDevice: " + e.getMessage());
        }
    }

    /** The saved device id, "" when none was saved. */
    public static String readDeviceFile(Context context) {
        File file = new File(context.getFilesDir(), DEVICE_FILE_NAME);
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            LogUtil.errorLog("readDeviceFile: " + e.getMessage());
            return "";
        }
    }

    public static void saveDeviceFilePath(Context context, String deviceNo) {
        File file = new File(context.getFilesDir(), DEVICE_FILE_NAME);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(deviceNo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.errorLog("saveDeviceFilePath: " + e.getMessage());
        }
    }

    /** Copies the file into the cache "share" folder as share_image.jpg; null if the copy fails. */
    public static File saveToShareFolder(Activity activity, File source) {
        File dir = new File(activity.getCacheDir(), SHARE_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, "share_image.jpg");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return target;
        } catch (IOException e) {
            LogUtil.errorLog("saveToShareFolder: " + e.getMessage());
            return null;
        }
    }
}
