/*
 * Keeps process-wide real-name certification state in one lazily created instance: whether
 * certification is done or being redone, the minimum age, the current role's certification info, a
 * deep link, and the game activity and application. Every member is a plain setter or getter with
 * no checks, so readers get whatever value was set last.
 */
package com.weldeno.local;

import android.app.Activity;
import android.app.Application;

import com.weldeno.bean.CertInfoBean;

public class MuuInstance {

    private boolean isReCert;
    /**
     * Held as a string, and "18" until setRealNameMinAge replaces it.
     */
    private String realNameMinAge = "18";
    /**
     * Starts empty rather than null, so getDeepLink returns "" until a value is set.
     */
    private String deepLink = "";
    private Activity gameActivity;
    // 是否完成实名认证
    private boolean isCertRealName;

    // 当前玩家登录的角色登录
    private CertInfoBean certInfoBean;

    private Application app;


    private MuuInstance() {

    }

    /**
     * Declared volatile so that threads reading it outside the lock in getInstance see the fully
     * built instance written inside the lock.
     */
    private static volatile MuuInstance instance = null;

    public static MuuInstance getInstance() {
        if (instance == null) {
            synchronized (MuuInstance.class) {
                if (instance == null) {
                    instance = new MuuInstance();
                }
            }
        }
        return instance;
    }


    public Application getApp() {
        return app;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public CertInfoBean getCertInfoBean() {
        return certInfoBean;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    public String getRealNameMinAge() {
        return realNameMinAge;
    }

    public boolean isCertRealName() {
        return isCertRealName;
    }

    public boolean isReCert() {
        return isReCert;
    }

    public void setCertInfoBean(CertInfoBean certInfoBean) {
        this.certInfoBean = certInfoBean;
    }

    public void setCertRealName(boolean certRealName) {
        isCertRealName = certRealName;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setGameActivity(Activity gameActivity) {
        this.gameActivity = gameActivity;
    }

    public void setReCert(boolean reCert) {
        isReCert = reCert;
    }

    public void setRealNameMinAge(String realNameMinAge) {
        this.realNameMinAge = realNameMinAge;
    }
}
