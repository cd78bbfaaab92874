/*
 * Static network helpers for SDK start-up, all built on HttpClient and Retrofit. active posts the
 * device activation, and initSdk posts the synchronous init request. initSdk also spreads the
 * response into SharedPreferences, SDKInitFlag, MuuInstance and SdkSession, and returns an
 * UpdateEntry for InitMgr. getCity and getLocation read values cached in DataStorage; initLocation
 * refreshes them from the AMap REST service asynchronously. A refresh is skipped when a cached
 * location is under two hours old.
 */
package com.weldeno.moduel.init;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.weldeno.base.MuuConsts;
import com.weldeno.base.SDKInitFlag;
import com.weldeno.http.HttpClient;
import com.weldeno.http.Params;
import com.weldeno.http.RequestSyncResult;
import com.weldeno.local.DataStorage;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.update.UpdateEntry;
import com.weldeno.utils.AppUtils;
import com.weldeno.utils.DeviceUtil;
import com.weldeno.utils.JsonUtil;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.NetworkUtils;
import com.weldeno.utils.SpUtil;
import com.rallero.api.MuuApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class InitRequestApi {

    /**
     * Synchronous; returns only the request's success flag. Network type and operator are added
     * only when the session has an app context, and afid is always sent empty.
     */
    public static boolean active(String deviceNo) {
        Params params = new Params();
        params.setPassportUrl("stat/deviceActive");
        params.setLongLatitude();
        params.setLocalId();
        params.setSourceInfo(true, false);
        params.setKV("dn", deviceNo);
        params.setKV("mt", Build.MODEL);
        params.setKV("sysv", Build.VERSION.SDK_INT);
        Context context=SdkSession.getInstance().getAppContext();
        if(context!=null){
            params.setKV("nw",NetworkUtils.getNetworkType(context));
            params.setKV("no",DeviceUtil.getOperators(context));
        }
        params.setKV("afid","");
        RequestSyncResult requestSyncResult = HttpClient.postSyncJson(params);

        return requestSyncResult.isSuccess();
    }


    private static final String AMAP_KEY = "YOUR_AMAP_KEY";
    /**
     * Base URL for the Retrofit instance built in initLocation.
     */
    private static final String AMAP_LOCATION_URL = "http://restapi.amap.com/";

    public static String getCity(Context context) {
        return DataStorage.getCity(context);
    }

    /**
     * The cached value is split on commas and the first two parts are returned, e.g. "116.3,39.9"
     * gives {"116.3","39.9"}. Empty or single-part values give {"0","0"}.
     */
    public static String[] getLocation(Context context) {
        String location = DataStorage.getLocation(context);
        if (!TextUtils.isEmpty(location)) {
            String[] longitudeAndLatitude = location.split(",");
            if (longitudeAndLatitude != null && longitudeAndLatitude.length > 1) {
                return new String[]{longitudeAndLatitude[0],longitudeAndLatitude[1]};
            }
        }
        return new String[]{"0","0"};
    }

    /**
     * Writes the lowest 11 bits of target as binary digits, most significant first. For example, 5
     * gives 0,0,0,0,0,0,0,0,1,0,1, and bits from 2048 upward are dropped.
     */
    private static int[] getPositionCode(int target) {
        final int POSITION_CODE_LENGTH = 11;

        int[] codes = new int[POSITION_CODE_LENGTH];
        for (int i = 0; i < POSITION_CODE_LENGTH; i++) {
            codes[POSITION_CODE_LENGTH - 1 - i] = target % 2;
            target = target / 2;
        }

        return codes;
    }

    /**
     * Returns early when a non-"0" longitude is cached and the last location time is under
     * 2*60*60*1000 = 7,200,000 ms ago; otherwise it starts a new lookup.
     */
    public static void initLocation(final Context context){
        String[] location=getLocation(context);
        if(location!=null&&location.length>1&&!"0".equals(location[0])) {
            long locationLastTime=DataStorage.getLocationLastTime(context);
            if(System.currentTimeMillis()-locationLastTime<(2*60*60*1000)) {
                return;
            }
        }
        // 超时时间
        int timeOut=6000;

        // A fresh client is built on every call, with the same 6000 ms connect, write and read
        // timeouts.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
            .readTimeout(timeOut, TimeUnit.MILLISECONDS)
            .build();

        Retrofit mAmapRetrofit = new Retrofit.Builder().baseUrl(AMAP_LOCATION_URL)
            .client(okHttpClient)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create()).build();

        final MuuApi mMuuApi = mAmapRetrofit.create(MuuApi.class);
        // The call is asynchronous, so the method returns before any result; the callback only
        // updates DataStorage.
        mMuuApi.getCityInfo(AMAP_KEY).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Logs the underlying cause when there is one, rather than the wrapping exception.
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                LogUtil.errorLog("LocationLogic onFailure:"+cause.getMessage());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response == null){
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    String resultStr = responseBody.string();
                    if (TextUtils.isEmpty(resultStr)) {
                        return;
                    }

                    JSONObject json = new JSONObject(resultStr);
                    // The rectangle holds two corners, "lon1,lat1;lon2,lat2". Only the first
                    // corner is kept, and only if it has both parts.
                    String rectangle = json.optString("rectangle", "");
                    String city = json.optString("city", "");

                    if (!TextUtils.isEmpty(city)) {
                        DataStorage.saveCity(context, city);
                    }

                    if (!TextUtils.isEmpty(rectangle)) {
                        String[] longitudeAndLatitude = rectangle.split(";");
                        if (longitudeAndLatitude != null && longitudeAndLatitude.length > 0) {
                            String[] firstCorner = longitudeAndLatitude[0].split(",");
                            if(firstCorner!=null&&firstCorner.length>1) {
                                LogUtil.debugLog("LocationLogic longitude:"+firstCorner[0]+",latitude:"+firstCorner[1]);
                                // Saves the whole "lon,lat" segment, which getLocation later
                                // splits back into two strings.
                                DataStorage.saveLocation(context, longitudeAndLatitude[0]);
                            }
                        }

                    }

                } catch (Exception e) {
                    // Any read or JSON failure is only logged, and nothing more is saved for that
                    // response.
                    LogUtil.errorLog("LocationLogic error:"+e.getMessage());
                }
            }

        });

    }

    /**
     * Returns null when the request fails. On success it returns an entry, whose fields stay unset
     * if the response carries no data object.
     */
    public static UpdateEntry initSdk() {
        Context context=SdkSession.getInstance().getAppContext();
        Params params = new Params();
        params.setTimeOut(6000);
        params.setPassportUrl("sdk/init");
        params.setSourceInfo(true, true);
        params.setKV("nw", NetworkUtils.getNetworkType(context));
        params.setKV("no",DeviceUtil.getOperators(context));
        params.setKV("ra","0");

        LogUtil.debugLog("APP_Version:"+AppUtils.getVersionCode(context));
        RequestSyncResult result = HttpClient.postSyncJson(params);
        if (result.isSuccess()) {
            JSONObject data = (JSONObject) result.data;
            UpdateEntry entry = new UpdateEntry();
            if (data != null) {
                entry.updateUrl = JsonUtil.getGameUpdateUrl(data);
                entry.updateContent = JsonUtil.getGameUpdateContent(data);
                entry.versionCode = JsonUtil.getServerVersionCode(data);

                String cntlStr = JsonUtil.getInitCtrl(data);     // 保存获取到的控制字串
                int vCtrl=Integer.valueOf(JsonUtil.getVCtrl(data));      // 控制字
                String gvCheck = JsonUtil.getGvCheck(data);
                String payUrl = JsonUtil.getPayUrl(data);
                String exchangeType = JsonUtil.getExchangeType(data);
                String hintContent = JsonUtil.getHintContent(data);
                String notice = JsonUtil.getNotice(data);
                String privacyPolicy = JsonUtil.getPrivacyPolicy(data);
                String realNameMinAge = JsonUtil.getRealNameMinAge(data);


                // Null fields are skipped here and below, so values stored by an earlier init stay
                // in place.
                if (cntlStr != null) {
                    SpUtil.putString(context, "muu_init_ctrl", cntlStr);
                }
                // Stored even when null; InitMgr reads it to pick the floating-window icon.
                MuuInstance.getInstance().setRealNameMinAge(realNameMinAge);

                // 设置SDKInitFlag
                SDKInitFlag.getInstance().init(vCtrl);
                // SDKInitFlag is initialised from vCtrl just above. Each flag is then mirrored
                // into preferences as 1 or 0, so later code can read it without the flag object;
                // SP_ARRAIGN_SWITCH is what InitMgr checks for the floating window.
                SpUtil.putInt(context, "muu_heart_ctrl", SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_HEART) ? 1 : 0);
                SpUtil.putInt(context,MuuConsts.SP_COUPON_LIST_CTRL,SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_COUP) ? 1 : 0);
                SpUtil.putInt(context,MuuConsts.SP_UPLOAD_LOG,SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_LOG_UPLOAD) ? 1 : 0);
                SpUtil.putInt(context,MuuConsts.SP_ARRAIGN_SWITCH,SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_FLOAT_18) ? 1 : 0);
                SpUtil.putInt(context,MuuConsts.SP_GOOGLE_LOGIN,SDKInitFlag.getInstance().isFlagSet(SDKInitFlag.SDKFlag.FLAG_GOOGLE_LOGIN) ? 1 : 0);

                if (gvCheck != null){
                    SpUtil.putString(context, MuuConsts.SP_GV_CHECK, gvCheck);
                }

                // 保存支付URL
                if (payUrl != null){
                    SpUtil.putString(context, MuuConsts.SP_PAYMENT_URL, payUrl);
                }

                // 保存余额币种
                if (exchangeType != null){
                    SpUtil.putString(context, MuuConsts.SP_EXCHANGE_TYPE, exchangeType);
                }

                // 保存提示文本
                if (hintContent != null){
                    SpUtil.putString(context, MuuConsts.SP_HINT_CONTENT, hintContent);
                }

                // 每次启动显示的公告
                if (notice != null){
                    // Kept in the session rather than in preferences, so InitMgr.onPostExecute
                    // shows it only for this init.
                    SdkSession.getInstance().setNotice(notice);
                }

                // 保存Facebook隐私策略
                if (privacyPolicy != null) {
                    SpUtil.putString(context, MuuConsts.SP_FB_PRIVACY_POLICY, privacyPolicy);
                }

            }

            return entry;
        }
        return null;
    }
}
