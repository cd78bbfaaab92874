/*
 * Base init task that holds the activity and application and supplies the loading steps
 * InitMgr.load calls in order. Those steps read saved users, the MAC address, the app id and key
 * from manifest meta-data, SourceInfo.xml from assets, and a device number. Each result goes into
 * SdkSession. getDeviceNo also sends the activation request on the first run. getContext and
 * getActivity both return the stored activity.
 */
package com.weldeno.moduel.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.weldeno.base.AbstractAsyncTask;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.adjust.AdjustMgr;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.utils.CryptionUtil;
import com.weldeno.utils.DeviceUtil;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.XmlUtil;
import com.rallero.api.RalleRoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

public abstract class LocalDataLoader extends AbstractAsyncTask<Object> {

	private Activity activity;
	private Application mApplication;

	/**
	 * Asset path read by readXml.
	 */
	private static final String SOURCE_INFO_FILE_NAME = "RALLERO/SourceInfo.xml";
	/**
	 * Manifest meta-data keys that readMetaData requires.
	 */
	private static final String CH_APP_ID = "MG_AppID";
	private static final String CH_APP_KEY = "MG_AppKey";
	private static final String TAG = "LocalDataLoader";

	public LocalDataLoader(Activity activity, Application application) {
		this.activity = activity;
		mApplication = application;
	}

	/**
	 * 配置mac地址
	 */
	protected void saveMac() {
		// The session is left unchanged when no source yields a MAC.
		String mac = getMac();
		if(!TextUtils.isEmpty(mac)) {
			SdkSession.getInstance().setMac(mac);
		}
	}

	protected void getLongitudeAndLatiude() {
	}

	protected void getUserList() {
		// Copies the users stored in UserDBHelper into the session.
		List<LoginUserInfo> listInfo = UserDBHelper.getUserList(getContext());
		SdkSession.getInstance().saveUserList(listInfo);
	}

	/**
	 * 加载资源文件信息
	 */
	protected void loadDataFromResource() {

		String packageName = getContext().getPackageName();

		// readMetaData runs first, so if it throws, readXml is skipped. Any exception from either
		// step is logged rather than passed on, so init carries on.
		try {
			readMetaData(mApplication, packageName);
			readXml(this.getContext());
		} catch (Exception e) {

			LogUtil.errorLog(TAG, "loadDataFromResource:" + e.getMessage() + ","
					+ e.toString());
		}

	}

	protected Context getContext() {
		return activity;
	}

	/**
	 * 获取设备id
	 */
	protected void getDeviceNo() {
        // The device number is kept in a file. Only when that file reads empty is a new id
        // derived, saved and activated.
        String readDeviceNo = FileUtil.readDeviceFile(this.getContext());
        LogUtil.debugLog("读取本地设备id:" + readDeviceNo);
        boolean isActive = false;
        String deviceNo = "";
        if (readDeviceNo == null || TextUtils.isEmpty(readDeviceNo)) {
            isActive = true;
			String sdkType = MetaDataUtil.getKey(getContext(), "SDK_TYPE");
			LogUtil.debugLog("SDK_TYPE_:" + sdkType);
			String gmsAdid = DeviceUtil.getAdid(this.getContext());

			String androidId = DeviceUtil.getAndroidId(this.getContext());
			// The advertising id is used unless it is empty or the all-zero id, then the Android
			// id. If neither is usable, deviceNo stays the empty string.
			if (gmsAdid != null && !TextUtils.isEmpty(gmsAdid) && !TextUtils.equals(gmsAdid, "00000000-0000-0000-0000-000000000000")) {
				// 优先使用gms_adid
				deviceNo = gmsAdid;
	            LogUtil.debugLog("获取GMS_ADID:" + deviceNo);

            } else if (androidId != null && !TextUtils.isEmpty(androidId)) {
				// 其次使用android_id
                deviceNo = androidId;
	            LogUtil.debugLog("获取AndroidID:" + deviceNo);
            }

            if(deviceNo != null) {
                FileUtil.saveDeviceFilePath(this.getContext(), deviceNo);
            }
        } else {
            deviceNo = readDeviceNo;
        }

        // The raw id is stored as adid and its MD5 as deviceNo. Activation is sent the MD5, while
        // AdjustMgr gets the raw id.
        SdkSession.getInstance().setAdid(deviceNo);

		String md5DeviceNo = CryptionUtil.encodeMd5(deviceNo);
		SdkSession.getInstance().setDeviceNo(md5DeviceNo);
		if(isActive) {
			InitRequestApi.active(md5DeviceNo);
			AdjustMgr.getInstance().gameActive(deviceNo);
		}
		LogUtil.debugLog(TAG, "deviceNo:" + md5DeviceNo);
	}

	/**
	 * 读取AndroidManifest中的游戏信息
	 */
	private void readMetaData(Context context, String packageName) throws PackageManager.NameNotFoundException {

		PackageManager pm = context.getPackageManager();
		// MG_AppID goes through String.valueOf and then Integer.valueOf, so a missing key becomes
		// "null" and throws NumberFormatException. An id of 0 or an empty key throws
		// RalleRoException; loadDataFromResource catches both.
		ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
				PackageManager.GET_META_DATA);

		int gameId = Integer.valueOf(String.valueOf(appInfo.metaData
				.get(CH_APP_ID)));
		String appKey = Objects.toString(appInfo.metaData.get(CH_APP_KEY), "");

		if (gameId == 0 || TextUtils.isEmpty(appKey)) {
			throw new RalleRoException(
					"Should configure AndroidManifest meteData <MG_AppID> and <MG_AppKey>");
		}

		SdkSession.getInstance().setAppKey(appKey);
		SdkSession.getInstance().setAppId(gameId);

		LogUtil.debugLog(TAG, "read MeteData,MG_AppID:" + gameId);
	}

	/**
	 * 读取assets中的SourceInfo.xml
	 */
	private void readXml(Context context) {

		InputStream inputStream = null;

		try {

			// An IOException while opening or parsing becomes a RalleRoException. The stream is
			// closed in finally, and errors from close are ignored.
			inputStream = context.getAssets().open(SOURCE_INFO_FILE_NAME);
			SourceInfo sourceInfo = XmlUtil.sourceInfodataParser(inputStream);
			SdkSession.getInstance().setSourceInfoEntry(sourceInfo);

			if (sourceInfo != null) {
				LogUtil.debugLog(TAG, "read SourceInfo.xml,UserId:" + sourceInfo.userId
						+ ", SourceId:" + sourceInfo.sourceId + ", Version:" + sourceInfo.version);
			}

		} catch (IOException e) {
			throw new RalleRoException(
					"Should put resource file(" + SOURCE_INFO_FILE_NAME
							+ ") in asset directory, and check the content!!!");
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}

		}

	}

	/**
	 * Tries four sources in turn: WifiManager, sysfs, wlan0, then the first interface. It returns
	 * the first non-empty value, or null.
	 */
	private String getMac() {
		String mac = DeviceUtil.getMacFromWifiManager(activity);
		if (!TextUtils.isEmpty(mac)) {
			return mac;
		}
		mac = DeviceUtil.getMacFromSysfs();
		if (!TextUtils.isEmpty(mac)) {
			return mac;
		}

		mac = DeviceUtil.getMacOfWlan0();
		if (!TextUtils.isEmpty(mac)) {
			return mac;
		}

		mac = DeviceUtil.getMacOfFirstInterface();
		if (!TextUtils.isEmpty(mac)) {
			return mac;
		}

		return null;
	}

	@Override
	public void onPostExecute(Object result) {

		// Base behaviour only stops when the activity is finishing; InitMgr replaces this method.
		if (activity.isFinishing()) {
			return;
		}

	}

	protected Activity getActivity() {
		return activity;
	}

}
