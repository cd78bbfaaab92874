/*
 * Holds the SDK's process-wide session state in one lazily created instance: the launch activity
 * and context, app and device identifiers, the logged-in account's token and flags, and the saved
 * account list. getAppContext stays null until an init method or setContextIfNull supplies an
 * activity. Those methods store the application context, and the two-argument init also records
 * the orientation, the launch flag, the activity name and a lifecycle observer. clear() drops the
 * instance, so the next getInstance starts with every field at its default.
 */
package com.weldeno.local;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.weldeno.moduel.game.GameInfo;
import com.weldeno.moduel.init.SourceInfo;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.utils.LogUtil;
import com.rallero.api.LifecyclerObserver;

import java.util.List;

public class SdkSession {

    private static SdkSession sdkSession = null;

    /**
     * Static, so it belongs to the class and not to the instance: clear() leaves it in place, and
     * getOrientation returns it on a fresh instance too.
     */
    private static int orientation;

    /**
     * Static and kept across clear(), so init(Activity, int) can still find the previous observer
     * and remove it before adding a new one.
     */
    private static LifecyclerObserver lifecyclerObserver;

    private String token;
    private String userId;
    private String userName;
    /**
     * This flag, isBindGift and isBoundEmail are strings that read as true only when they equal
     * "1" exactly.
     */
    private String isBindMobile;
    private String isBindGift;
    private String isAccountSign;
    private String userLv;
    private String accountType;
    private String registerTime;
    private Activity startActivity;
    private FragmentManager fragmentManager;

    private Context ctx;

    private int platformId = 1;
    private String sdkVersion = "52920261106";

    private GameInfo gameInfo;
    /**
     * Stored by reference in saveUserList, so clear() empties the very list the caller passed in.
     */
    private List<LoginUserInfo> listUsers;
    private SourceInfo sourceInfoEntry;

    private String appKey;
    private int appId;
    private String deviceNo;
    private String adid;
    private String mac;
    private String isBoundEmail;
    private String notice;


    private String activityName;


    private boolean isIntoGame;

    /**
     * Set to true by init(Activity, int); nothing else in this class changes it except
     * setLaunchApp.
     */
    private boolean isLaunchApp;

    private boolean isLogin;

    private SdkSession() {

    }

    /**
     * Empties the account list and drops the context before discarding the instance; the next
     * getInstance call builds a new one with default fields. Code still holding the old reference
     * keeps seeing its token and other fields.
     */
    public static void clear() {
        synchronized (SdkSession.class) {
            if (sdkSession != null) {
                if (sdkSession.listUsers != null)
                    sdkSession.listUsers.clear();
                sdkSession.ctx = null;
            }
            sdkSession = null;
        }
    }

    /**
     * Lazily creates the instance, checking for null again inside the class lock, which is the
     * same lock clear() takes.
     */
    public static SdkSession getInstance() {

        if (sdkSession == null) {
            synchronized (SdkSession.class) {
                if (sdkSession == null) {
                    sdkSession = new SdkSession();
                }
            }
        }
        return sdkSession;
    }

    /**
     * Sets only the start activity and context; unlike the two-argument form, it leaves the
     * orientation, the launch flag, the activity name and the observer unchanged.
     */
    public static void init(Activity activity) {

        setContext(activity);
    }


    public static void init(Activity  activity, int orientation) {
        setContext(activity);
        SdkSession.orientation = orientation;
        getInstance().setLaunchApp(true);
        // Stores the simple class name only, e.g. an activity class named GameActivity gives
        // "GameActivity", without its package.
        getInstance().setActivityName(activity.getClass().getSimpleName());
        // Each call replaces the previous observer and its activity. ProcessLifecycleOwner accepts
        // observers only on the main thread.
        if (lifecyclerObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecyclerObserver);
        }
        lifecyclerObserver = new LifecyclerObserver(activity);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecyclerObserver);
    }

    /**
     * Only the first caller sets the context; later calls return early and also leave the start
     * activity unchanged. After clear() the new instance has no context, so the next call sets it
     * again.
     */
    public static void setContextIfNull(Activity ctx) {
        if (getInstance().getAppContext() != null) {
            return;
        }
        setContext(ctx);
    }


    /**
     * Always replaces the start activity. It prefers the application context, which outlives the
     * activity; if that is null, the activity itself is kept as the context and an error is
     * logged.
     */
    private static void setContext(Activity ctx) {
        SdkSession sessionEntry = getInstance();
        sessionEntry.setStartActivity(ctx);
        Context context = ctx.getApplicationContext();
        if (context == null) {
            LogUtil.errorLog("init getApplicationContext null!!!");
            sessionEntry.ctx = ctx;
        } else {
            sessionEntry.ctx = context;
        }
    }

    /**
     * True only for the exact string "1"; null, "0" or "true" all give false.
     */
    public boolean IsBindGift() {
        return TextUtils.equals("1", this.isBindGift);
    }

    public boolean IsBindMobile() {
        return TextUtils.equals("1", this.isBindMobile);
    }

    /**
     * Looks only at the first saved account: with accounts [A without autoToken, B with one] the
     * result is false. A null or empty list also gives false.
     */
    public boolean canAutoLogin() {
        if (listUsers == null || listUsers.size() == 0)
            return false;

        return !TextUtils.isEmpty(listUsers.get(0).autoToken);
    }

    public String getAccountType() {
        return accountType;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getAdid() {
        return adid;
    }

    public Context getAppContext() {
        return this.ctx;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /**
     * Falls back to "1" when the value is unset or empty, so callers never receive null here.
     */
    public String getIsAccountSign() {
        return TextUtils.isEmpty(isAccountSign) ? "1" : isAccountSign;
    }

    public String getMac() {
        return mac;
    }

    public String getNotice() {
        return notice;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPlatformId() {
        return platformId;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public SourceInfo getSourceInfoEntry() {
        return sourceInfoEntry;
    }

    public Activity getStartActivity() {
        return startActivity;
    }

    public String getToken() {
        return token;
    }

    public List<LoginUserInfo> getUserList() {
        return listUsers;
    }

    public String getUserLv() {
        // Falls back to "0" when the level is unset or empty.
        return TextUtils.isEmpty(userLv) ? "0" : userLv;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * True for any non-empty list, whether or not the first account has an autoToken; canAutoLogin
     * adds that check.
     */
    public boolean hasAccount() {
        return listUsers != null && listUsers.size() > 0;
    }

    public boolean isBoundEmail() {
        return "1".equals(isBoundEmail);
    }

    public boolean isIntoGame() {
        return isIntoGame;
    }

    public boolean isLaunchApp() {
        return isLaunchApp;
    }

    public boolean isLogin() {
        return isLogin;
    }


    /**
     * Keeps the given list itself, so the caller's later changes show up here and clear() empties
     * it.
     */
    public void saveUserList(List<LoginUserInfo> userList) {
        this.listUsers = userList;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public void setIntoGame(boolean intoGame) {
        isIntoGame = intoGame;
    }

    public void setIsAccountSign(String isAccountSign) {
        this.isAccountSign = isAccountSign;
    }

    public void setIsBindGift(String isBindGift) {
        this.isBindGift = isBindGift;
    }

    public void setIsBindMobile(String isBindMobile) {
        this.isBindMobile = isBindMobile;
    }

    public void setIsBoundEmail(String isBoundEmail) {
        this.isBoundEmail = isBoundEmail;
    }

    public void setLaunchApp(boolean launchApp) {
        isLaunchApp = launchApp;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public void setSourceInfoEntry(SourceInfo sourceInfoEntry) {
        this.sourceInfoEntry = sourceInfoEntry;
    }

    public void setStartActivity(Activity startActivity) {
        this.startActivity = startActivity;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLv(String userLv) {
        this.userLv = userLv;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
