/*
 * Sends app events to the Adjust SDK and passes Firebase push tokens on to it, all through one
 * lazily created singleton. init must run first: it stores the Application, sets up and starts the
 * SDK, registers activity lifecycle logging and fetches the FCM token. Every event method returns
 * silently while no Application is stored. Each event token is read from manifest meta-data
 * through getKey. Login and registration methods also set global callback parameters, which then
 * travel with every later event.
 */
package com.weldeno.moduel.adjust;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.android.billingclient.api.ProductDetails;
import com.weldeno.base.MuuConsts;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.service.MuuFirebaseMessagingService;
import com.weldeno.utils.CryptionUtil;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.SpUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class AdjustMgr extends MuuFirebaseMessagingService {

    private static final String TAG = "AdjustMgr";

    /**
     * volatile together with the double-checked lock in getInstance means only one instance is
     * created, and other threads see it fully built.
     */
    private static volatile AdjustMgr instance;
    /**
     * Set only by init. Every event method checks it first, so calls made before init are dropped.
     */
    private Application mApplication;

    private AdjustMgr() {

    }

    public static AdjustMgr getInstance() {

        if (instance == null) {
            synchronized (AdjustMgr.class) {
                if (instance == null) {
                    instance = new AdjustMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Tracks nothing when the key is null or empty, and logs the key either way.
     */
    private void adjustEvent(String EventKey) {

        LogUtil.debugLog(TAG, "EventKey:" + EventKey);

        if (!TextUtils.isEmpty(EventKey)) {
            AdjustEvent adjustEvent = new AdjustEvent(EventKey);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Shared tail of the three register methods. Each registration therefore sends its own event
     * first, then sets the account parameters, then sends the Adjust_All_Register event.
     */
    private void AllRegister(String accountId){
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "allRegister:" + getKey(mApplication, "Adjust_All_Register"));
        setTAAccountId(1,null,accountId);
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_All_Register")));
    }

    /**
     * Steps are ordered so that every config setting is in place before Adjust.initSdk receives
     * the config. The FCM token is requested last and arrives asynchronously.
     */
    public void init(Application app) {

        mApplication = app;

        String adjust_app_token = getKey(app, "Adjust_App_Token");

        LogUtil.debugLog(TAG, "init:" + adjust_app_token + "____Environment:" + AdjustConfig.ENVIRONMENT_PRODUCTION);

        AdjustConfig config = new AdjustConfig(app,
                adjust_app_token,
                AdjustConfig.ENVIRONMENT_PRODUCTION);

        // Stores a deferred deep link in MuuInstance and returns false, so Adjust does not open
        // the link itself. A null URI stores nothing.
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {

                if (uri == null) {
                    return false;
                }

                String deepLInkUrl = uri.toString();

                MuuInstance.getInstance().setDeepLink(deepLInkUrl);
                LogUtil.debugLog(TAG, "deep link:" + deepLInkUrl);
                return false;
            }
        });

        config.setLogLevel(LogLevel.VERBOSE);   // enable all logging
        config.enableSendingInBackground();     // enabling background behaviour

        String fb_id = getKey(app, "MG_FB_ID");
        LogUtil.debugLog(TAG, "FB_ID:" + fb_id);

        config.setFbAppId(fb_id);

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                LogUtil.debugLog(TAG, "Adjust_Event_Track_Suc:" + adjustEventSuccess.eventToken);
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                LogUtil.debugLog(TAG, "Adjust_Event_Track_failed:" + adjustEventFailure.eventToken);
            }
        });

        // The default tracker is applied only when SDK_TYPE is "3" or "4" and MG_AD_TRACKER holds
        // a non-empty value.
        String SDK_TYPE = MetaDataUtil.getKey(app, "SDK_TYPE");
        LogUtil.debugLog("__AJ_SDK_TYPE__:" + SDK_TYPE);

        if (TextUtils.equals(SDK_TYPE, "3") || TextUtils.equals(SDK_TYPE, "4")) {

            String ad_tracker = MetaDataUtil.getKey(app, "MG_AD_TRACKER");
            LogUtil.debugLog("ad_tracker_:" + ad_tracker);
            if (ad_tracker != null && !TextUtils.isEmpty(ad_tracker)) {
                config.setDefaultTracker(ad_tracker);
            }
        }

        // The Adjust id is requested only when none is stored yet. The callback saves it, so later
        // launches skip the request.
        if (TextUtils.isEmpty(SpUtil.getString(app, MuuConsts.SP_MUU_ADJUST_ID, ""))) {

            Adjust.getAdid(new OnAdidReadListener() {
                @Override
                public void onAdidRead(String adid) {

                    LogUtil.debugLog("Get_Adjust_id:" + adid);
                    SpUtil.putString(app, MuuConsts.SP_MUU_ADJUST_ID, adid);
                }
            });
        }

        Adjust.initSdk(config);

        app.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // On success the token is saved under SP_MUU_FCM_TOKEN and handed to Adjust. A failed task
        // only logs and returns, leaving any stored token in place.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            LogUtil.debugLog("__getInstanceId failed__:" + task.getException());
                            return;
                        }
                        // FCM registration token
                        String token = task.getResult();
                        SpUtil.putString(app,MuuConsts.SP_MUU_FCM_TOKEN,token);
                        Adjust.setPushToken(token, app);
                        LogUtil.debugLog("__setPushToken__:" + token);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogUtil.debugLog("__pushtoken_onFailure__:" + e.getMessage());
                    }
                });
    }

    /**
     * Repeats the save-and-forward step from init for a refreshed token, but only when this
     * instance holds an Application.
     */
    @Override
    public void onNewToken(String s) {
        LogUtil.debugLog("__FireBase_NewToken__:" + s);
        if(mApplication!=null){
            SpUtil.putString(mApplication,MuuConsts.SP_MUU_FCM_TOKEN,s);
            Adjust.setPushToken(s,mApplication);
        }
    }

    /**
     * The key is used as the event token directly, with no meta-data lookup.
     */
    public void customAdjust(String key){
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "customAdjust:" + key);
        Adjust.trackEvent(new AdjustEvent(key));
    }

    /*
        关卡完成
    * */
    public void tutorialComplete() {
        // Like the other event methods, this looks up its token under a fixed meta-data name and
        // tracks it with no extra parameters.
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "tutorialComplete:" + getKey(mApplication, "Adjust_TutorialComplete"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_TutorialComplete")));
    }

    public void eventNoviceTaskStart() {
        if (mApplication == null) {
            return;
        }

        LogUtil.debugLog(TAG, "eventNoviceTaskStart:" + getKey(mApplication, "Adjust_EventNoviceTaskStart"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_EventNoviceTaskStart")));
    }

    /*
        注册
    * */
    public void registerEvent(String accountId) {
        // Tracks the plain registration event, then AllRegister adds the account parameters and
        // the all-register event.
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "registerEvent:" + getKey(mApplication, "Adjust_Register"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_Register")));
        AllRegister(accountId);
    }

    /**
     * Same flow as registerEvent, but with the token stored under Adjust_FB_Register.
     */
    public void fbRegisterEvent(String accountId) {
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "fbRegisterEvent:" + getKey(mApplication, "Adjust_FB_Register"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_FB_Register")));
        AllRegister(accountId);
    }
    /**
     * Same flow as registerEvent, but with the token stored under Adjust_Google_Register.
     */
    public void googleRegisterEvent(String accountId) {
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "googleRegisterEvent:" + getKey(mApplication, "Adjust_Google_Register"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_Google_Register")));
        AllRegister(accountId);
    }

    /**
     * The account parameters are set before trackEvent so that this login event already carries
     * them.
     */
    public void loginEvent(String accountId) {
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "loginEvent:" + getKey(mApplication, "Adjust_Login"));
        AdjustEvent adjustEvent = new AdjustEvent(
                getKey(mApplication, "Adjust_Login"));

        setTAAccountId(1,null,accountId);

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * The amount is logged even before the null check. Revenue is attached as money in the given
     * currency, for example 4.99 and "USD". activity and pmid appear only in the log line.
     */
    public void recharge(Activity activity, float money, String currency, String pmid) {
        LogUtil.debugLog(TAG, "adjust_money:" + money + "___" + currency + "___" + pmid);

        if (mApplication == null) {
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(
                getKey(mApplication, "Adjust_Recharge"));
        LogUtil.debugLog(TAG, "Adjust_充值_key:" + getKey(mApplication, "Adjust_Recharge"));
        adjustEvent.setRevenue(money, currency);
        Adjust.trackEvent(adjustEvent);

    }

    /**
     * Product parameters are added only when details are given. quantity is always "1". value
     * converts micros to units, for example 4990000 micros gives "4.99".
     */
    public void checkout(ProductDetails productDetails) {

        if (mApplication == null) {
            return;
        }

        String Google_CheckOut = getKey(mApplication, "Adjust_CheckOut");

        LogUtil.debugLog(TAG, "checkout:" + Google_CheckOut);

        AdjustEvent adjustEvent = new AdjustEvent(Google_CheckOut);

        if (productDetails != null) {

            adjustEvent.addPartnerParameter("content_id", productDetails.getProductId());
            adjustEvent.addPartnerParameter("description", productDetails.getDescription());
            adjustEvent.addPartnerParameter("value", String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0));
            adjustEvent.addPartnerParameter("currency", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());

        }
        adjustEvent.addPartnerParameter("quantity", "1");
        Adjust.trackEvent(adjustEvent);

    }

    public void createRole() {
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "createRole:" + getKey(mApplication, "Adjust_Create_Role"));
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_Create_Role")));

    }
    /**
     * The three global parameters are set before tracking, so this event and every later event
     * carry the hashed device number, the SDK version and the given device id.
     */
    public void gameActive(String deviceID) {
        if (mApplication == null) {
            return;
        }
        LogUtil.debugLog(TAG, "gameActive:" + getKey(mApplication, "Adjust_Game_Active"));
        Adjust.addGlobalCallbackParameter("ta_distinct_id", CryptionUtil.encodeMd5(SdkSession.getInstance().getDeviceNo()));
        Adjust.addGlobalCallbackParameter("sdk_version", SdkSession.getInstance().getSdkVersion());
        Adjust.addGlobalCallbackParameter("device_id",deviceID);
        Adjust.trackEvent(new AdjustEvent(getKey(mApplication, "Adjust_Game_Active")));
    }


    /**
     * Only login type 1 is passed in this class, which makes ta_account_id "MUU" plus the user id,
     * for example "MUU42". Type 2 prefixes "CP" to the given role id, or to the session's role id
     * when none is given. The remaining parameters are set for every type.
     */
    private void setTAAccountId(int loginType, String roleId, String userid) {
        if (loginType == 1) {
            Adjust.addGlobalCallbackParameter("ta_account_id","MUU" + userid);
        } else if (loginType == 2) {
            if (roleId != null && !TextUtils.isEmpty(roleId)) {
                Adjust.addGlobalCallbackParameter("ta_account_id", "CP" + roleId);
            } else {
                Adjust.addGlobalCallbackParameter("ta_account_id","CP"+SdkSession.getInstance().getGameInfo().roleId);
            }
        }

        Adjust.addGlobalCallbackParameter("userid", userid);
        Adjust.addGlobalCallbackParameter("platform_id", "1");
        Adjust.addGlobalCallbackParameter("sdk_version", SdkSession.getInstance().getSdkVersion());
        Adjust.addGlobalCallbackParameter("ta_distinct_id", CryptionUtil.encodeMd5(SdkSession.getInstance().getDeviceNo()));

    }

    /**
     * Returns null when the package info or its meta-data cannot be read. For a key absent from
     * the meta-data, String.valueOf turns the null into the text "null".
     */
    private static String getKey(Context context, String key) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (applicationInfo == null || applicationInfo.metaData == null) {
            return null;
        }
        return String.valueOf(applicationInfo.metaData.get(key));
    }

    /**
     * Mostly logs lifecycle changes by activity class name. On resume and stop it also uploads a
     * game log entry, but only when the stored SP_UPLOAD_LOG flag is 1.
     */
    private final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtil.debugLog("__onActivityCreated:" + activity.getClass().getSimpleName() + "___" + bundle);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtil.debugLog("__onActivityDestroyed:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil.debugLog("__onActivityPaused:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPostDestroyed(@NonNull Activity activity) {
            Application.ActivityLifecycleCallbacks.super.onActivityPostDestroyed(activity);
            LogUtil.debugLog("__onActivityPostDestroyed:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPreDestroyed(@NonNull Activity activity) {
            Application.ActivityLifecycleCallbacks.super.onActivityPreDestroyed(activity);
            LogUtil.debugLog("__onActivityPreDestroyed:" + activity.getClass().getSimpleName() + "____" + SdkSession.getInstance().getActivityName());
            TextUtils.equals(activity.getClass().getSimpleName(), SdkSession.getInstance().getActivityName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.debugLog("__onActivityResumed:" + activity.getClass().getSimpleName());

            if(SpUtil.getInt(MuuInstance.getInstance().getApp(), MuuConsts.SP_UPLOAD_LOG, 0) == 1){
                UserRequestApi.uploadGameLog(MuuConsts.LOG_ACTIVITY_RESUME,activity.getClass().getSimpleName(), null);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtil.debugLog("__onActivitySaveInstanceState:" + activity.getClass().getSimpleName() + "___" + bundle);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogUtil.debugLog("__onActivityStarted:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogUtil.debugLog("__onActivityStopped:" + activity.getClass().getSimpleName());
            if(SpUtil.getInt(MuuInstance.getInstance().getApp(), MuuConsts.SP_UPLOAD_LOG, 0) == 1){
                UserRequestApi.uploadGameLog(MuuConsts.LOG_ACTIVITY_STOP,activity.getClass().getSimpleName(), null);
            }
        }
    }

}
