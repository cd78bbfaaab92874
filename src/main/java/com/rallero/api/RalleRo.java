/*
 * Static entry point through which the game drives the SDK: startup, init, login, logout, role
 * updates, payment, sharing, translation and analytics events. Most public methods post their work
 * to the main thread with ThreadUtils.runOnMainThread, hand it to a manager such as InitMgr,
 * LoginHelper, GoogleProductMgr or UserRequestApi, and relay the outcome to the caller's listener.
 * Shared state lives mainly in the SdkSession and MuuInstance singletons. appStartUp stores the
 * Application, init and login store the game Activity, and enterGame and updateLevel write the
 * GameInfo that onlinePay and customBuryingPoint later read. onlinePay reads role and server
 * fields from that GameInfo, so enterGame must run before it.
 */
package com.rallero.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.weldeno.base.MuuConsts;
import com.weldeno.http.HttpConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.listener.OnCommentListener;
import com.weldeno.listener.OnDialogPayListener;
import com.weldeno.listener.OnEventListener;
import com.weldeno.listener.OnFacebookShareListener;
import com.weldeno.listener.OnGiftShareListener;
import com.weldeno.listener.OnGoogleTranslateListener;
import com.weldeno.listener.OnOpenBrowserListener;
import com.weldeno.listener.OnZaloShareListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.adjust.AdjustMgr;
import com.weldeno.moduel.firebase.FirebaseMgr;
import com.weldeno.moduel.game.GameHelper;
import com.weldeno.moduel.game.GameInfo;
import com.weldeno.moduel.gift.GiftShareManager;
import com.weldeno.moduel.google.GoogleCoreMgr;
import com.weldeno.moduel.google.GoogleProductMgr;
import com.weldeno.moduel.google.PayListener;
import com.weldeno.moduel.google.QueryProductCallBack;
import com.weldeno.moduel.init.InitMgr;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.moduel.init.SwitchAccountMgr;
import com.weldeno.moduel.login.FbLogic;
import com.weldeno.moduel.login.LoginHelper;
import com.weldeno.moduel.login.ShowPayDialog;
import com.weldeno.moduel.login.TipsDialog;
import com.weldeno.moduel.logout.LogoutDialog;
import com.weldeno.moduel.logout.LogoutRequestApi;
import com.weldeno.moduel.web.WebActivity;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.ui.widget.LoadingDialog;
import com.weldeno.utils.CrashHandler;
import com.weldeno.utils.CryptionUtil;
import com.weldeno.utils.DeviceUtil;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.HeartbeatManager;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.NetworkUtils;
import com.weldeno.utils.ScreenUtil;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.ThreadUtils;
import com.weldeno.utils.TimeUtils;
import com.weldeno.utils.ViewUtil;
import com.weldeno.utils.WebviewUtils;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.zing.zalo.zalosdk.oauth.FeedData;
import com.zing.zalo.zalosdk.oauth.OpenAPIService;
import com.zing.zalo.zalosdk.oauth.ZaloPluginCallback;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;
import com.zing.zalo.zalosdk.oauth.ZaloSDKApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对外暴露接口类
 *
 */
public class RalleRo {


    /**
     * Request code that handleActivityResult compares against; results carrying 1101 are handed to
     * GiftShareManager.
     */
    public static final int REQUEST_SHARE_INSTAGRAM_CODE = 1101;
    public static final String TAG = "RalleRo";
    /**
     * Set to true by the first public login call. While it stays true, later login calls only stop
     * the heartbeat and store the activity, then return.
     */
    public static boolean isLogin = false;
    private static float goodsPrice;
    private static Context mContext;
    private static BillingClient mBillingClient;
    private static boolean isClientConnect;
    private static Object object = new Object();
    private static boolean ISFIRST = true;
    private static Locale locale;
    private static final String ZALO_ACTION = "com.zing.zalo.shareFeedResultInfo";

    /**
     * 屏幕显示模式常量-竖屏
     */
    public static final int PORTRAIT = 1;
    /**
     * 屏幕显示模式常量-横屏
     */
    public static final int LANDSCAPE = 2;

    /**
     * Throws whenever the constructor runs, so no instance can exist and every member is used
     * statically.
     */
    private RalleRo() {
        //禁止任何人实例化
        throw new RalleRoException();
    }

    /**
     * 设置悬浮窗的显示
     */
    public static void setFloatToShow() {
        // Posted to the main thread because it touches the floating view. It only acts when the
        // floating manager reports that the float should be shown.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MuuFloatClass.getInstance().isFloatShow()) {
                    MuuFloatClass.getInstance().setFloatToShow();
                }
            }
        });
    }

    /**
     * 游戏log上传
     *
     * @param eventName  名称
     * @param returnJson 结果
     */
    public static void EventGameLog(String eventName, String returnJson, OnEventListener onEventListener) {
        // The whole upload runs on the main thread. The request's result is forwarded to the
        // optional listener.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // 当httplogswitch=1时开始log的上报
                if (SpUtil.getInt(MuuInstance.getInstance().getApp(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                    // The upload only happens when the stored SP_UPLOAD_LOG int is exactly 1. With
                    // the default 0 or any other value nothing is sent, and neither listener
                    // method is ever called.
                    UserRequestApi.uploadGameLog(eventName, returnJson, new IRequestListener<JSONArray>() {
                        @Override
                        public void failed(int errorCode, String message) {
                            if (onEventListener != null) {
                                onEventListener.onFailed(errorCode, message);
                            }
                        }

                        @Override
                        public void success(JSONArray data) {
                            if (onEventListener != null) {
                                onEventListener.onSuccess();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * 在游戏的Application类中调用，用于做某些初始化或统计
     */
    public static void appStartUp(Application appContext) {
        // Meant to be called from the game's Application. The Application is stored in MuuInstance
        // first because later calls such as EventGameLog read their SharedPreferences context from
        // it.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                //获取全局上下文
                MuuInstance.getInstance().setApp(appContext);
                // The crash handler is installed before the third-party SDKs below start.
                CrashHandler.getInstance().init(appContext);
                LogUtil.debugLog(TAG, "__appStartUp__");
                //firebase初始化
                FirebaseApp.initializeApp(appContext);
                FirebaseMgr.getInstance().setContext(appContext);

                //adjust初始化
                Adjust.addGlobalCallbackParameter("platform_id", "1");
                AdjustMgr.getInstance().init(appContext);
                //ZALO初始化
                ZaloSDKApplication.wrap(appContext);
                LogUtil.debugLog("Zalo_SDK:" + ZaloSDK.Instance.getAppID());

            }
        });

    }

    /**
     * 在登录成功之后调用 ，用于提供必要信息等
     *
     * @param activity
     * @param serverNo   服务器的ID
     * @param serverName 服务器的名称
     * @param roleId     角色的ID
     * @param roleName   角色的名称
     * @param roleLevel  角色的等级
     */

    public static void enterGame(Activity activity, String serverNo, String serverName, String roleId,
                                 String roleName, int roleLevel, final EnterGameCallBack enterGameCallBack) {
        // Reuses any GameInfo already in the session, so fields not set here survive. Only server
        // and role fields are replaced.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FileUtil.saveLogToDevice(activity, "进入游戏:" + serverNo + "__" + serverName + "__" + roleId + "__" + roleName + "__" + roleLevel);
                LogUtil.debugLog("___Muu_EnterGame");
                GameInfo info = SdkSession.getInstance().getGameInfo();
                if (info == null) {
                    info = new GameInfo();
                }
                info.serverNo = serverNo;
                info.serverName = serverName;
                info.roleId = roleId;
                info.roleName = roleName;
                // The level is stored as text, for example 35 becomes "35".
                info.roleLevel = String.valueOf(roleLevel);
                FileUtil.saveLogToDevice(activity, new Gson().toJson(info));
                // The session is updated before GameHelper.enterGame runs, so the helper sees the
                // new role values.
                SdkSession.getInstance().setGameInfo(info);
                GameHelper.enterGame(activity, enterGameCallBack, false);
            }
        });
    }


    /**
     * 退出游戏，显示退出对话框，对话框结束后调用 onlyExitGame。
     *
     * @param activity
     * @param onlyExitGame 单纯退出游戏
     */
    public static void handleBackAction(final Activity activity, final Runnable onlyExitGame) {
        // Both dialog branches below end in the same exit steps. The game's onlyExitGame runnable
        // runs only after the dialog reports success or failure.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // CORE_INFO is one string whose fields are joined by SPLIT_STRING.
                String coreInfo = SpUtil.getString(activity, MuuConsts.CORE_INFO, MuuConsts.DEFAULT_STRING);
                String[] coreSplit = coreInfo.split(MuuConsts.SPLIT_STRING);
                // Returns without showing any dialog when the split yields no fields.
                if (coreSplit == null || coreSplit.length == 0) {
                    return;
                }
                // Fields are positional: a value, a time string and a show flag, in the order
                // TimeUtils.saveCoreInfo writes them below.
                String coreString = coreSplit[0];
                String timeString = coreSplit[1];
                String isShow = coreSplit[2];
                String curTimeString = TimeUtils.getTimeString();
                LogUtil.debugLog("handleBackAction__:" + isShow + "__" + coreString + "__" + timeString + "__" + curTimeString);
                // When the stored time string differs from the current one, the record is
                // rewritten as "0", the current time and "false", and the flag is treated as
                // "false". For example, a stored record with an older time and flag "true" becomes
                // "0", current time, "false", and the else branch runs.
                if (!TextUtils.equals(timeString, curTimeString)) {
                    String curTime = TimeUtils.getTimeString();
                    //两个时间判断不一致
                    SpUtil.putString(activity, MuuConsts.CORE_INFO, TimeUtils.saveCoreInfo("0", curTime, "false"));
                    isShow = "false";
                }
                if (!TextUtils.equals(isShow, "false")) {
                    // The dialog listener treats failure and success alike, so the game always
                    // gets its exit callback once the dialog finishes its request.
                    LogoutDialog logoutDialog = new LogoutDialog(activity, new IRequestListener<String>() {
                        @Override
                        public void failed(int errorCode, String message) {
                            exit();
                        }

                        @Override
                        public void success(String data) {
                            exit();
                        }

                        // Teardown order: the floating window and app state are closed, the exit
                        // request is sent, and the billing client is destroyed. The game's
                        // runnable is called only after these SDK calls.
                        private void exit() {
                            MuuFloatClass.getInstance().exitApp();
                            LogoutRequestApi.exit();
                            GoogleProductMgr.getInstance().destoryClient();
                            if (onlyExitGame != null) {
                                onlyExitGame.run();
                            }
                        }
                    });
                    logoutDialog.show();
                } else {
                    // A value from 0 to 4, used in this branch only for the debug log.
                    int random = new Random().nextInt(5);
                    LogUtil.debugLog(TAG, "_Random1_:" + random);
                    LogoutDialog logoutDialog = new LogoutDialog(activity, new IRequestListener<String>() {
                        @Override
                        public void failed(int errorCode, String message) {
                            exit();
                        }

                        @Override
                        public void success(String data) {
                            exit();
                        }

                        private void exit() {
                            MuuFloatClass.getInstance().exitApp();
                            LogoutRequestApi.exit();
                            GoogleProductMgr.getInstance().destoryClient();
                            if (onlyExitGame != null) {
                                onlyExitGame.run();
                            }

                        }
                    });
                    logoutDialog.show();

                }
            }
        });
    }

    /**
     * 登出
     * <p>
     */
    public static void logoutAccount(final Activity activity, final LogoutCallBack logoutCallBack) {
        // The logout request is passed a null listener, so its result is not awaited. The caller's
        // LogoutSuccess fires only when SwitchAccountMgr.doSwitch runs the completion runnable.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogoutRequestApi.logout(activity, null);
                LogoutRequestApi.exit();
                SwitchAccountMgr.doSwitch(activity, activity.getApplication(), new Runnable() {
                    @Override
                    public void run() {
                        if (logoutCallBack != null) {
                            logoutCallBack.LogoutSuccess();
                        }
                    }
                });
            }
        });

    }

    /**
     * 登录
     * <p>
     *
     * @param activity
     * @param callBack
     */
    public static void login(final Activity activity, final LoginCallBack callBack, final boolean autoLogin) {
        // The heartbeat is stopped and the activity stored even when the isLogin guard returns
        // early.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                HeartbeatManager.getInstance().stop();
                MuuInstance.getInstance().setGameActivity(activity);
                LogUtil.debugLog(TAG, "__isLogin:" + isLogin);
                if (isLogin) {
                    return;
                }
                isLogin = true;
                // Screen density is adjusted from the application and activity before any login UI
                // is created.
                ScreenUtil.modifyDensity(activity.getApplication(), activity);
                // The session's own login state is separate from the static isLogin flag. When an
                // account is still signed in, it is logged out first, and the new login starts
                // only from LogoutSuccess, so the two sessions never overlap.
                if (SdkSession.getInstance().isLogin()) {
                    logoutAccount(activity, new LogoutCallBack() {
                        @Override
                        public void LogoutSuccess() {
                            login(activity,callBack,autoLogin,true);
                        }
                    });
                } else {
                    login(activity, callBack, autoLogin, true);
                }


            }
        });
    }


    /**
     * 登录
     *
     * @param activity
     * @param callBack
     */
    private static void login(Activity activity, LoginCallBack callBack, boolean autoLogin, boolean isRequestPermission) {
        // Gives the session a context when it has none, before LoginHelper reads it.
        SdkSession.setContextIfNull(activity);
        LoginHelper.doLogin(activity, callBack, autoLogin);
    }

    /**
     * 谷歌翻译
     *
     * @param translateContent  需要翻译的内容
     * @param translateLanguage 目标语言
     */
    public static void getGoogleTranslate(final String translateContent, final String translateLanguage, final OnGoogleTranslateListener onGoogleTranslateListener) {
        // Results are passed back unchanged: failures carry the request's code and message.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UserRequestApi.getGoogleTranslate(translateContent, translateLanguage, new IRequestListener<Map<String, String>>() {
                    @Override
                    public void failed(int errorCode, String message) {
                        if (onGoogleTranslateListener != null) {
                            onGoogleTranslateListener.failed(errorCode, message);
                        }
                    }

                    @Override
                    public void success(Map<String, String> data) {
                        if (onGoogleTranslateListener != null) {
                            // The original text is returned together with the "text" entry of the
                            // response map. That entry is null if the map lacks the key.
                            onGoogleTranslateListener.success(translateContent, data.get("text"));
                        }
                    }
                });
            }
        });
    }

    /**
     * 初始化SDK
     */
    public static void init(final Activity activity, final Application application, final int initLandOrPort, final boolean
            isFloatShow, final InitCallBack initCallBack) {
        // Starts the heartbeat, which login later stops, and saves screen metrics from the
        // application and activity before InitMgr.init uses them.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                HeartbeatManager.getInstance().start();
                MuuInstance.getInstance().setGameActivity(activity);
                ScreenUtil.saveMetrics(application, activity);
                LogUtil.debugLog("__SDK__Version:" + SdkSession.getInstance().getSdkVersion());
                // A null activity raises RalleRoException rather than initializing.
                if (activity == null) {
                    throw new RalleRoException("Argument 'activity' in Methed 'RalleRo.init' can't be null !!!");
                }
                // Being offline only shows a toast; initialization still goes ahead.
                if (!NetworkUtils.isNetworkConnected(activity)) {
                    CHToast.show(activity, "Network unavailable");
                }
                InitMgr.init(application, activity, initLandOrPort, isFloatShow, initCallBack);
                // Logs the language resource the build resolved next to the SDK_Language manifest
                // value, so the two can be compared.
                FileUtil.saveLogToDevice(activity, "SDK_LANGUAGE:" + activity.getResources().getString(R.string.string_values_language)+"__mg_language:"+MetaDataUtil.getKey(activity, "SDK_Language"));
                LogUtil.debugLog(TAG, "SDK_LANGUAGE:" + activity.getResources().getString(R.string.string_values_language)+"__mg_language:"+MetaDataUtil.getKey(activity, "SDK_Language"));
                // The notification permission is asked for after InitMgr.init has been started.
                askNotificationPermission(activity);
                LogUtil.debugLog(TAG, "=======xml_string=====:"+MetaDataUtil.getXmlString(application));
            }
        });

    }

    /**
     * Only acts on Android 13 (TIRAMISU) and later, where POST_NOTIFICATIONS is a runtime
     * permission. If it is already granted, or the system says a rationale should be shown,
     * nothing is requested. Otherwise the system prompt is shown with request code 100, and the
     * answer is delivered to the activity's onRequestPermissionsResult.
     */
    private static void askNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
            } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS
                }, 100);
            }
        }

    }

    /**
     * 进入线上充值
     *
     * @param activity
     * @param gameOrderNo
     * @param skuId
     * @param totalPrice
     * @param productName
     * @param extra
     */
    public static void onlinePay(final Activity activity, final String gameOrderNo, final String skuId, final float
            totalPrice, final String productName, final String extra, final String productDesc, final PayCallBack callBack) {
        // The SDK_TYPE manifest value chooses the payment path. "2" blocks recharging with a
        // toast. "3" opens a browser purchase page with the order data in the URL. "4" opens the
        // browser auto-login page. Any other value, including a missing key, goes through Google
        // Play Billing.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String payStatus = MetaDataUtil.getKey(activity, "SDK_TYPE");
                if (TextUtils.equals(payStatus, "2")) {
                    CHToast.show(activity, activity.getResources().getString(R.string.string_Prohibit_recharging));
                    return;
                }
                FileUtil.saveLogToDevice(activity, "-----------------onlinePay:" + gameOrderNo + "-----------------");
                // An empty SKU fails with SKU_NULL_ERROR before the fast-click check, so this
                // failure is reported even on rapid repeats.
                if (TextUtils.isEmpty(skuId)) {
                    //如果没有找到对应的skuid
                    LogUtil.debugLog("skuid is empty:" + skuId);
                    callBack.failed(MuuConsts.SKU_NULL_ERROR, "sku is empty");
                    return;
                }
                // A repeated tap inside ViewUtil's interval returns silently, and the callback is
                // not called.
                if (ViewUtil.isFastClick()) {
                    return;

                }
                LogUtil.debugLog("onlinePay:"+gameOrderNo+"_"+skuId+"_"+totalPrice+"_"+productName+"_"+extra+"_"+ productDesc);
                if (TextUtils.equals(payStatus, "3")) {
                    // Reads roleId and serverNo from the session GameInfo, so enterGame must have
                    // stored one before this path runs.
                    SdkSession sdkSession = SdkSession.getInstance();
                    GameInfo gameInfo = sdkSession.getGameInfo();
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("orderNo", gameOrderNo);
                    paramsMap.put("game_id", String.valueOf(sdkSession.getAppId()));
                    paramsMap.put("playerId", gameInfo.roleId);
                    paramsMap.put("userId", sdkSession.getCurrentUserId());
                    paramsMap.put("timestamp", DeviceUtil.getUnixTimestamp());
                    paramsMap.put("productId", skuId);
                    // The six core fields go through NetworkUtils.getBodyParameter. The remaining
                    // fields are added to its result afterwards.
                    Map<String, String> bodyParameter = NetworkUtils.getBodyParameter(paramsMap);
                    bodyParameter.put("deviceId", sdkSession.getAdid());
                    bodyParameter.put("deviceNo", sdkSession.getDeviceNo());
                    bodyParameter.put("postAmount", String.valueOf(totalPrice));
                    bodyParameter.put("serverId", gameInfo.serverNo);
                    bodyParameter.put("productDesc", productDesc);
                    bodyParameter.put("productName", productName);
                    bodyParameter.put("extra", extra);
                    bodyParameter.put("packageId", payStatus);
                    // The preferred locale is uppercased, for example en_US gives language "EN"
                    // and country "US".
                    bodyParameter.put("language", LanguageUtils.getSystemPreferredLanguage().getLanguage().toUpperCase());
                    bodyParameter.put("country", LanguageUtils.getSystemPreferredLanguage().getCountry().toUpperCase());
                    // The whole map becomes one JSON object, which is Base64-encoded and sent as
                    // the single data query parameter of purchase/index.
                    JSONObject jsonObject = new JSONObject(bodyParameter);
                    String json = jsonObject.toString();
                    LogUtil.debugLog(TAG, "post:add_key_params_" + json);
                    String base64Str = CryptionUtil.enBase64(json);

                    String url = "https://payment.example/";
                    // The fixed base is replaced by the stored SP_PAYMENT_URL plus "/" only when
                    // HOST_RECHARGE_ONLINE is true and the Service_Type manifest value is "1".
                    // With an empty stored value the base becomes just "/".
                    if (HttpConsts.HOST_RECHARGE_ONLINE && TextUtils.equals("1", MetaDataUtil.getKey(activity, "Service_Type"))) {
                        url = SpUtil.getString(activity, MuuConsts.SP_PAYMENT_URL, "") + "/";
                    }

                    WebviewUtils.openByBrowser(activity, false, (url + "purchase/index?" + "data=" + base64Str));
                } else if (TextUtils.equals(payStatus, "4")) {
                    String url = "https://payment.example/";
                    if (HttpConsts.HOST_RECHARGE_ONLINE && TextUtils.equals("1", MetaDataUtil.getKey(activity, "Service_Type"))) {
                        url = SpUtil.getString(activity, MuuConsts.SP_PAYMENT_URL, "") + "/";
                    }
                    // The user id is sent as its MD5 hash and the token Base64-encoded. package_id
                    // carries the SDK_TYPE value, which is always "4" in this branch.
                    WebviewUtils.openByBrowser(activity, false, (url + "login/autoLogin?game_id=" + SdkSession.getInstance().getAppId() + "&userid=" +
                            CryptionUtil.encodeMd5(SdkSession.getInstance().getCurrentUserId()) + "&token=" +
                            CryptionUtil.enBase64(SdkSession.getInstance().getToken()) + "&language=" + LanguageUtils.getSystemPreferredLanguage().getLanguage().toUpperCase() + "&country=" + LanguageUtils.getSystemPreferredLanguage().getCountry().toUpperCase() + "&package_id=" + payStatus));

                } else {
                    // The loading dialog stays up through the product query and order request. The
                    // failure paths below stop it before reporting.
                    LoadingDialog.start(activity);
                    GoogleProductMgr.getInstance().getProductInfo(skuId, new QueryProductCallBack() {

                        @Override
                        public void failed(int errorCode, String message) {
                            FileUtil.saveLogToDevice(activity, "|  GetProductInfo failed__:" + errorCode + "__" + message);
                            LoadingDialog.stop();
                            if (callBack != null) {
                                callBack.failed(errorCode, message);
                            }
                        }

                        @Override
                        public void success(ProductDetails productDetails) {
                            // On a successful product query, the Adjust checkout event is sent
                            // before the server order is created.
                            AdjustMgr.getInstance().checkout(productDetails);
                            LogUtil.debugLog(TAG, "get product success:" + productDetails.toString());
                            FileUtil.saveLogToDevice(activity, "|  GetProductInfo success__:" + gameOrderNo);
                            // Order creation and the billing flow report through this PayListener.
                            // payFail stops the loading dialog and forwards the error, and
                            // paySuccess passes the order number on.
                            payToOnline(activity, gameOrderNo, totalPrice, extra, productName, productDetails, new PayListener() {
                                @Override
                                public void payFail(int errorCode, String message) {
                                    LoadingDialog.stop();
                                    if (callBack != null) {
                                        callBack.failed(errorCode, message);
                                    }
                                }

                                @Override
                                public void paySuccess(String orderNo) {
                                    if (callBack != null) {
                                        callBack.success(orderNo);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    /**
     * Creates the server-side order for the queried product, then starts the Play billing flow
     * with it. The same listener receives the result of either step.
     */
    private static void payToOnline(final Activity activity, String gameOrderNo, float totalPrice, String extra, String productName, final ProductDetails productDetails, final PayListener listener) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            // Offline is reported at once with code 30004, and no order request is sent. The toast
            // is posted with runOnUiThread so it shows on the UI thread.
            listener.payFail(30004, "Network unavailable");
            FileUtil.saveLogToDevice(activity, "|  Network unavailable");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CHToast.show(activity, "Network unavailable");
                }
            });
            return;
        }
        FileUtil.saveLogToDevice(activity, "|  Send request OrderInfo");
        UserRequestApi.getPayOrder(gameOrderNo, totalPrice, extra, productName, productDetails, new IRequestListener<List<String>>() {
            @Override
            public void failed(int errorCode, String message) {
                // Failures to create the order are written to the device log, stop the loading
                // dialog and are shown as a toast before being forwarded.
                FileUtil.saveLogToDevice(activity, "|  GetOrderInfo_failed" + errorCode + "_" + message);
                LoadingDialog.stop();
                CHToast.show(activity, message);
                if (listener != null) {
                    listener.payFail(errorCode, message);
                }
            }

            @Override
            public void success(List<String> data) {
                // Only the first entry of the response is used, as the order payload for
                // launchGoogleFlow.
                String orderInfo = data.get(0);
                FileUtil.saveLogToDevice(activity, "|  GetOrderInfo_Success:" + orderInfo);
                GoogleProductMgr.getInstance().launchGoogleFlow(activity, orderInfo, productDetails, listener);
            }
        });

    }

    /**
     * 打开网页充值
     *
     * @param activity
     */
    public static void openRecharge(final Activity activity) {
        // Opens the same auto-login page as the "4" path of onlinePay, but without package_id and
        // with true as the second argument. The base URL follows the same Service_Type rule.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ViewUtil.isFastClick()) {
                    return;
                }
                String url = "https://payment.example/";
                if (HttpConsts.HOST_RECHARGE_ONLINE && TextUtils.equals("1", MetaDataUtil.getKey(activity, "Service_Type"))) {
                    url = SpUtil.getString(activity, MuuConsts.SP_PAYMENT_URL, "") + "/";
                }
                WebviewUtils.openByBrowser(activity, true, (url + "login/autoLogin?game_id=" + SdkSession.getInstance().getAppId() + "&userid=" +
                        CryptionUtil.encodeMd5(SdkSession.getInstance().getCurrentUserId()) + "&token=" +
                        CryptionUtil.enBase64(SdkSession.getInstance().getToken()) + "&language=" + LanguageUtils.getSystemPreferredLanguage().getLanguage().toUpperCase() + "&country=" + LanguageUtils.getSystemPreferredLanguage().getCountry().toUpperCase()));

            }
        });

    }


    /**
     * 登录后和充值插屏
     *
     * @param activity
     * @param gameOrderNo
     * @param skuId
     * @param money
     * @param goodsName
     * @param extra
     * @param goodsDesc
     * @param callBack
     */
    public static void showPayDialog(final Activity activity, final String gameOrderNo, final String skuId, final float
            money, final String goodsName, final String extra, final String goodsDesc, final PayCallBack callBack) {
        // The dialog offers two routes. In-app payment calls onlinePay with the same arguments,
        // where the SDK_TYPE routing and fast-click check apply again. The web route calls
        // openRecharge.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ViewUtil.isFastClick()) {
                    return;
                }
                ShowPayDialog dialog = new ShowPayDialog(activity, new OnDialogPayListener() {
                    @Override
                    public void onlinePayClick() {
                        onlinePay(activity, gameOrderNo, skuId, money, goodsName, extra, goodsDesc, callBack);

                    }

                    @Override
                    public void goToPayClick() {
                        openRecharge(activity);
                    }
                });
                // The dialog can be cancelled, in which case neither route runs and the callback
                // is not called.
                dialog.setCancel(true);
                dialog.show();

            }
        });
    }

    /**
     * 更新等级
     *
     * @param roleName  游戏内角色名
     * @param roleLevel 等级
     */
    public static void updateLevel(String roleName, int roleLevel, GameCallBack callBack) {
        // Unlike enterGame, only name and level are replaced. Server and role id stay as enterGame
        // stored them.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                GameInfo info = SdkSession.getInstance().getGameInfo();
                if (info == null) {
                    info = new GameInfo();
                }
                info.roleName = roleName;
                info.roleLevel = String.valueOf(roleLevel);
                SdkSession.getInstance().setGameInfo(info);
                // GameHelper.levelUp runs after the session holds the new level.
                GameHelper.levelUp(callBack);
            }
        });
    }

    /**
     * The game must forward its onActivityResult here. Note that the Intent comes before the codes
     * in this signature.
     */
    public static void handleActivityResult(Activity activity, Intent data, int requestCode, int resultCode) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debugLog("调用了handleActivityResult:" + requestCode + "_" + resultCode);
                SdkSession.setContextIfNull(activity);
                // Results are passed to FbLogic only once it reports having been initialized.
                if (FbLogic.hasInited()) {
                    FbLogic.getInstance().onActivityResult(requestCode, resultCode, data);
                }
                // Results carrying code 1101 go to the same GiftShareManager that openGiftShare
                // uses.
                if (requestCode == REQUEST_SHARE_INSTAGRAM_CODE) {
                    GiftShareManager.getInstance().onActivityResult(activity);
                }
            }
        });
    }

    /**
     * 跳转到谷歌评论
     */
    @Deprecated
    public static void goToComment(final Activity activity, int type, final OnCommentListener onCommentListener) {
        // The review flow is launched for every type. Only type 0 also requests gift 14, and the
        // listener reports that gift request, not the review.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debugLog(TAG, "goToComment:" + type);
                GoogleCoreMgr.getInstance().launchReviewFlow(activity);
                if(type==0){
                    UserRequestApi.sendGift(14, new IRequestListener<Map<String, String>>() {
                        @Override
                        public void failed(int errorCode, String message) {
                            // Listener calls are posted to the activity's UI thread, whatever
                            // thread the request answers on.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (onCommentListener != null) {
                                        onCommentListener.onFailed(errorCode, message);
                                    }
                                }
                            });
                        }

                        @Override
                        public void success(Map<String, String> data) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (onCommentListener != null) {
                                        onCommentListener.onSuccess();
                                    }
                                }
                            });
                        }
                    });

                }

            }
        });

    }

    /**
     * Facebook分享
     */
    @Deprecated
    public static void openFacebookShare(final Activity activity, final String url, final OnFacebookShareListener
            onFacebookShareListener) {
        // Passes straight through to FbLogic, which calls the listener.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debugLog("openFacebookShare:" + url);
                FbLogic.getInstance().openShare(activity, url, onFacebookShareListener);
            }
        });

    }

    /**
     * Zalo分享
     */
    @Deprecated
    public static void openZaloShare(final Activity activity, final String url, final String shareMsg, final OnZaloShareListener onZaloShareListener) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debugLog("openZaloShare:" + url);
                // The message and link are set only when non-empty. The app name is always the
                // package name.
                FeedData feedData = new FeedData();
                if (!TextUtils.isEmpty(shareMsg)) {
                    feedData.setMsg(shareMsg);
                }
                if (!TextUtils.isEmpty(url)) {
                    feedData.setLink(url);
                }
                feedData.setAppName(activity.getPackageName());

                // The plugin callback is created once and reused for later shares. It only logs
                // the share outcome.
                if (zaloPluginCallback == null) {
                    zaloPluginCallback = new ZaloPluginCallback() {

                        @Override
                        public void onResult(boolean isSuccess, int errorCode, String message, String action) {
                            LogUtil.debugLog("openZaloShare_result:" + isSuccess + "__" + errorCode + "__" + message + "__" + action);
                        }
                    };
                }
                // Gift 9 is requested before the share is opened, so onSuccess and onError report
                // the gift request, not whether the share succeeded.
                UserRequestApi.sendGift(9, new IRequestListener<Map<String, String>>() {
                    @Override
                    public void failed(int errorCode, String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onZaloShareListener != null) {
                                    onZaloShareListener.onError(errorCode + ":" + message);
                                }
                            }
                        });
                    }

                    @Override
                    public void success(Map<String, String> data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onZaloShareListener != null) {
                                    onZaloShareListener.onSuccess();
                                }
                            }
                        });
                    }
                });
                OpenAPIService.getInstance().shareFeed(activity, feedData, zaloPluginCallback, true);
            }
        });


    }

    /**
     * 打开浏览器
     */
    @Deprecated
    public static void openBrowser(final Activity activity, final String url, final int type, final OnOpenBrowserListener onOpenBrowserListener) {
        // The page is opened first. The gift request uses the caller's type as its gift id, and
        // its outcome is what the listener receives.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                WebActivity.openByBrowser(activity, url);
                UserRequestApi.sendGift(type, new IRequestListener<Map<String, String>>() {
                    @Override
                    public void failed(int errorCode, String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onOpenBrowserListener != null) {
                                    onOpenBrowserListener.onFailed(errorCode, message);
                                }
                            }
                        });
                    }

                    @Override
                    public void success(Map<String, String> data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onOpenBrowserListener != null) {
                                    onOpenBrowserListener.onSuccess();
                                }
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * 打开分享
     */
    public static void openGiftShare(final int type, final Activity activity, final String url, final String activityCode, final OnGiftShareListener onGiftShareListener) {
        // Routing by share type: 0 and 14 open a comment, 7 a Facebook share, 9 a Zalo share, 11
        // and 12 the browser, and 15 an Instagram share. Any other type does nothing, and the
        // listener is never called.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0:
                        GiftShareManager.getInstance().goToComment(activity, type, onGiftShareListener);
                        break;
                    case 7:
                        FbLogic.getInstance().openShare(activity, url, onGiftShareListener);
                        break;
                    case 9:
                        GiftShareManager.getInstance().openZaloShare(activity, url, activityCode, onGiftShareListener);
                        break;
                    case 11:
                    case 12:
                        GiftShareManager.getInstance().openBrowser(activity, url, type, onGiftShareListener);
                        break;
                    case 14:
                        GiftShareManager.getInstance().goToComment(activity, type, onGiftShareListener);
                        break;
                    case 15:
                        GiftShareManager.getInstance().openInstagramShare(activity, url, onGiftShareListener);
                        break;
                }

            }
        });

    }

    /**
     * Created lazily by openZaloShare and shared by all later Zalo shares.
     */
    private static ZaloPluginCallback zaloPluginCallback = null;

    /**
     * SP_ORDER_LIST stores seen ids joined by SPLIT_STRING, which String.split treats as a regular
     * expression. A repeat id only fires the fixed Firebase event; a new id is appended and saved.
     * For example, an empty store with id "p1" is saved as SPLIT_STRING followed by "p1", with a
     * leading separator.
     */
    private static void checkSameOrder(Context context, String productId) {
        String orderNo = SpUtil.getString(context, MuuConsts.SP_ORDER_LIST, "");
        LogUtil.debugLog("checkSameOrder:" + orderNo);
        List<String> orderNoList = Arrays.asList(orderNo.split(MuuConsts.SPLIT_STRING));
        if (orderNoList.contains(productId)) {
            customBuryingPoint(null, "相同订单");
        } else {
            orderNo += MuuConsts.SPLIT_STRING + productId;
            SpUtil.putString(context, MuuConsts.SP_ORDER_LIST, orderNo);
        }

    }

    /**
     * 取出的是真实的 Configuration，保留传入的 uiMode
     *
     * @param configuration
     * @return
     */
    public static Configuration getConfiguration(Configuration configuration) {
        // Overwrites the given configuration with the app context's one but keeps the caller's
        // uiMode, so day/night mode comes from the caller and the rest, such as locale, from the
        // app. The passed object itself is changed and returned. A null argument, or a session
        // without an app context, returns it unchanged.
        Context appContext = SdkSession.getInstance().getAppContext();
        if (appContext != null && configuration != null) {
            int uimode = configuration.uiMode;
            configuration.setTo(appContext.getResources().getConfiguration());
            configuration.uiMode = uimode;
        }
        return configuration;
    }

    /**
     * Builds a themed context around the localized one from LanguageUtils. Its configuration is
     * captured once so later overrides cannot replace the locale.
     */
    public static ContextThemeWrapper getContextThemeWrapper(Context context) {
        Context localizedContext = LanguageUtils.attachBaseContext(context);
        final Configuration originalConfiguration = localizedContext.getResources().getConfiguration();
        int styleRs = ViewUtil.getStyleRs(localizedContext, "Theme_AppCompat_Empty");
        // The theme is looked up by name through ViewUtil, not by a compiled resource id.
        return new ContextThemeWrapper(localizedContext, styleRs) {
            @Override
            public void applyOverrideConfiguration(Configuration overrideConfiguration) {
                // Any override configuration handed in is first overwritten in place with the
                // captured localized one, so applying it keeps the localized settings.
                if (overrideConfiguration != null) {
                    overrideConfiguration.setTo(originalConfiguration);
                }
                super.applyOverrideConfiguration(overrideConfiguration);
            }
        };
    }

    /**
     * Sends a named event to Adjust, Firebase, or both; each key is used only when non-empty. For
     * example, customBuryingPoint(null, "x") skips Adjust and sends only the Firebase event and
     * its server upload.
     */
    public static void customBuryingPoint(String adjustKey, String firebaseKey) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debugLog("customBuryingPoint__:" + adjustKey + ";;" + firebaseKey);
                // The TipsDialog appears only when a start activity exists and its stored
                // muu_sdk_is_white flag is "1".
                if (SdkSession.getInstance().getStartActivity() != null && TextUtils.equals(SpUtil.getString(SdkSession.getInstance().getStartActivity(),"muu_sdk_is_white","0"),"1")) {
                    new TipsDialog(SdkSession.getInstance().getStartActivity(), adjustKey, firebaseKey).show();

                }
                if (adjustKey != null && !TextUtils.isEmpty(adjustKey)) {
                    AdjustMgr.getInstance().customAdjust(adjustKey);

                }
                if (firebaseKey != null && !TextUtils.isEmpty(firebaseKey)) {
                    FirebaseMgr.getInstance().customFirebase(firebaseKey);
                    // The Firebase key is also uploaded with the current role id. Without a
                    // GameInfo, which enterGame or updateLevel would have stored, the upload is
                    // skipped and only logged.
                    if(SdkSession.getInstance().getGameInfo()!=null){
                        UserRequestApi.uploadGameEventLog(firebaseKey, SdkSession.getInstance().getGameInfo().roleId,null);
                    }else{
                        LogUtil.debugLog("customBuryingPoint__game info is null");
                    }
                }
            }
        });

    }

    /**
     * Language and country are joined by three underscores and keep their case, for example
     * "en___US".
     */
    public static String getSystemLanguage() {
        return LanguageUtils.getSystemPreferredLanguage().getLanguage() + "___" + LanguageUtils.getSystemPreferredLanguage().getCountry();
    }


}
