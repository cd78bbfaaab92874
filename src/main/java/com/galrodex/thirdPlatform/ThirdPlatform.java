/*
 * Connects the game's platform layer to the RalleRo SDK: initWithInstance stores the Activity in
 * the static mContext and initializes the SDK on the UI thread, and login, logout, pay and exit
 * calls are likewise posted to the UI thread, with SDK results passed on to PlatformInterface.
 * DealMessage takes numeric codes from the game: code 12 marks the role as in-game and reports it,
 * code 5 reports level changes only after that, and code 1000 dispatches custom JSON events such
 * as tracking points, opening recharge and chat translation. The flags m_bEnterGame and
 * isAutoLogin are shared between the logout paths, login and DealMessage. mContext must be set by
 * initWithInstance before the SDK calls, SharedPreferences access and UI-thread posting here can
 * run.
 */
package com.galrodex.thirdPlatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.weldeno.listener.OnGoogleTranslateListener;
import com.galrodex.platform.IThirdPlatform;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.utils.DodLog;
import com.rallero.api.EnterGameCallBack;
import com.rallero.api.GameCallBack;
import com.rallero.api.InitCallBack;
import com.rallero.api.LoginCallBack;
import com.rallero.api.LogoutCallBack;
import com.rallero.api.RalleRo;
import com.rallero.api.PayCallBack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPlatform  implements IThirdPlatform {

    /**
     * Static and assigned only in initWithInstance. The SDK calls, preference reads and writes,
     * and runOnUiThread posts in this class dereference it.
     */
    static Activity mContext;

    private String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Reset to "1" at the start of each submitExtraData call, then replaced by the game's level
     * when that is non-empty. It is parsed with Integer.valueOf, so it must hold a decimal
     * integer.
     */
    private String mRoleLevel = "1";
    private int languageIndex = 0;
    /**
     * Set to true only by initWithInstance, and never set back to false.
     */
    private boolean mIsPortrait = false;
    private boolean mHiddenSplash = false;

    /**
     * True after enter-game message 12 and false after either logout path. DealMessage checks it
     * before sending level updates.
     */
    private boolean m_bEnterGame =false;
    /**
     * Written by submitExtraData. It holds "emptyName" when the game gives no name. doSdkPay
     * declares its own local of the same name.
     */
    private String roleName="";

    /**
     * Starts true, so the first login may sign in automatically. Both logout paths set it to
     * false, and nothing here sets it back to true.
     */
    private boolean isAutoLogin=true;

    /**
     * Only null and "" count as empty, so a string of spaces is treated as a value.
     */
    private boolean IsStringEmpty(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The boolean is mapped to RalleRo.PORTRAIT or RalleRo.LANDSCAPE. initFinished calls
     * setLanguage whether or not isInitSuccess is true.
     */
    private void initSdk(boolean isPortrait, final boolean showSplashView) {
        //初始化调用
        RalleRo.init(mContext, mContext.getApplication(), isPortrait ? RalleRo.PORTRAIT : RalleRo.LANDSCAPE, showSplashView, new InitCallBack() {
            @Override
            public void updateDialogClosed() {
            }

            @Override
            public void initFinished(boolean isInitSuccess) {
                setLanguage();
            }
        });
    }

    private void setLanguage(){

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void initThirdSdk() {

    }

    @Override
    public String getChannelName() {
        // Also prefixes the log line written at the start of doSdkPay.
        return "VN";
    }

    @Override
    public boolean supportSwitchAccount() {
        return true;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void GameToPlatformLogout() {
        // The game is told about the logout first, then both flags are cleared, and then login()
        // posts a new, non-automatic login.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RalleRo.logoutAccount(mContext, new LogoutCallBack() {
                    @Override
                    public void LogoutSuccess() {
                        PlatformInterface.PlatformToGameLogout();
                        // Passed to RalleRo.login as its last argument, so the login after a logout
                        // does not use auto-login.
                        isAutoLogin=false;
                        m_bEnterGame=false;
                        login();
                    }
                });
            }
        });
    }

    @Override
    public void preventIndulge() {

    }

    @Override
    public void reqSpringGameFBAct(int mbShow_FaceBook, boolean isFreeCaptcha) {

    }

    @Override
    public boolean quickLogin() {
        // Returning false means no quick-login path is offered.
        return false;
    }

    @Override
    public void attachBaseContext(Context baseContext) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void initWithInstance(Activity instance, Bundle savedInstanceState) {
        // Assigned before the runnable is posted, because initSdk reads mContext inside it.
        mContext = instance;
        try {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only presence is tested: any non-empty value turns the flag on, so an
                    // IsPortrait value of "false" still gives portrait.
                    String isPortrait = PlatformInterface.GetDodSdkCfg("IsPortrait");
                    String isHiddenSplash = PlatformInterface.GetDodSdkCfg("HiddenSplash");
                    if (!TextUtils.isEmpty(isPortrait)) {
                        mIsPortrait = true;
                    }
                    if (!TextUtils.isEmpty(isHiddenSplash)) {
                        mHiddenSplash = true;
                    }
                    // The splash is shown unless HiddenSplash is configured.
                    initSdk(mIsPortrait, !mHiddenSplash);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int login() {
        // The call returns at once; the outcome arrives later through the LoginCallBack methods.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RalleRo.login(mContext, new LoginCallBack() {
                    @Override
                    public void failed(String msg) {

                    }

                    @Override
                    public void success(String name, String id, String token,boolean freeCaptcha,String extra) {
                        Log.e("muyou", "login success userId:" + id);

                        // With org.json, put with a null value removes the key, so a null id or
                        // token leaves that field out of the object passed to onLoginSuccess.
                        JSONObject param = new JSONObject();
                        try {
                            param.put("userid", id);
                            param.put("token", token);
                            param.put("userName", name);
                            param.put("Device", "Android");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PlatformInterface.onLoginSuccess(param);



                    }

                    @Override
                    public void exit() {
                        // An exit from the SDK login screen is reported to the game as a platform
                        // exit with false.
                        PlatformInterface.OnPlatformExit(false);
                    }

                    @Override
                    public void accountLogout() {
                        // Logout started by the SDK: the game is told and both flags are cleared,
                        // but unlike GameToPlatformLogout no new login is started here.
                        PlatformInterface.PlatformToGameLogout();
                        m_bEnterGame=false;
                        isAutoLogin=false;

                    }
                },isAutoLogin);
            }
        });
        // Always 1; it does not reflect whether login succeeds.
        return 1;
    }

    @Override
    public void doSdkPay(final String roleId, final String productName, final String desc, final int money, final float pcoins, final String extraData) {
        DodLog.d(DodLog.TAG, getChannelName() + "pay");

        // The amount sent to the SDK is pcoins cast to int, which truncates toward zero: 4.99f
        // becomes 4.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String productId="";
                String orderId="";

                try {
                    //充值流程

                    String roleID = PlatformInterface.getRoleID();
                    if (IsStringEmpty(roleID)) { }


                    String roleName = PlatformInterface.getRoleName();
                    if (IsStringEmpty(roleName)) { }

                    String roleLevel = PlatformInterface.getLevel();
                    if (IsStringEmpty(roleLevel)) { }



                    String areaID = PlatformInterface.getAreaID();
                    if (IsStringEmpty(areaID)) { }

                    String areaName = PlatformInterface.getAreaName();
                    if (IsStringEmpty(areaName)) { }
                    try {
                        // extraData must be a JSON object with PlatformID and OrderID. If parsing
                        // fails, the game is told as for any other failure below and no payment starts.
                        JSONObject jsonObject=  new JSONObject(extraData);
                        // getString throws JSONException when a key is missing, so an absent
                        // PlatformID or OrderID takes the same -2 cancel path as malformed JSON.
                        productId=jsonObject.getString("PlatformID");
                        orderId= jsonObject.getString("OrderID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PlatformInterface.onPayCancel(-2);
                        return;
                    }

                    // The arguments are the order and product IDs from extraData, the truncated
                    // coin amount, the product name, the raw extraData, and the product name
                    // again.
                    RalleRo.onlinePay(mContext, orderId,productId,(int) pcoins, productName, extraData, productName, new PayCallBack() {
                        @Override
                        public void success(String orderId) {

                        }

                        @Override
                        public void failed(int code, String msg) {

                        }
                    });


                } catch (Exception e) {
                    // Any other exception in this flow reports the same -2 cancel code as an
                    // unparseable extraData.
                    e.printStackTrace();
                    PlatformInterface.onPayCancel(-2);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are forwarded with the stored mContext, not an Activity passed in, so this
        // relies on initWithInstance having run.
        RalleRo.handleActivityResult(mContext, intent, requestCode, resultCode);
    }

    @Override
    public int exitGame() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The game is told to exit only if the SDK runs the given Runnable; exitGame
                // itself returns 1 at once.
                RalleRo.handleBackAction(mContext, new Runnable() {
                    @Override
                    public void run() {
                        PlatformInterface.OnPlatformExit(false);
                    }
                });
            }
        });
        return 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public String getSdkCountryInfo() {
        // Returns null, so callers must handle a missing country.
        return null;
    }

    @Override
    public void DealMessage(int code,String body) {
        // Codes other than 5, 12 and 1000 are ignored.
        switch (code)
        {
            // set role level
            case 5:
                Log.e("muyou", "PDTSetRoleLevel");

                // Level changes that arrive before the enter-game message are dropped, not queued.
                if ( m_bEnterGame )
                {
                   submitExtraData(2);
                }
                break;
            // enter game
            case 12:
                Log.e("muyou", "PDTEnterGame");
                m_bEnterGame = true;
                // Role data is reported before the first-enter flag is checked. After the first
                // enter, "no" is stored so later enters skip this branch.
                submitExtraData(1);
                if (isFirstEnterApp()){
                    Log.d("DodSDK", "firstEnterApp: ----");
                    saveFirstEnterApp("no");
                }
                break;
            // custom data passed from Unity
            case 1000:
                try {
                    String CustomDataType="";
                    String CustomDataValue="";
                    // The body must be a JSON object. A parse error here or in any nested parse
                    // below goes to the catch, which only logs it. Missing fields default to "".
                    JSONObject jsonObject = new JSONObject(body);

                    if (jsonObject.has("CustomDataValue")) {
                        CustomDataValue = jsonObject.getString("CustomDataValue");
                    }

                    if (jsonObject.has("CustomDataType")) {
                        CustomDataType = jsonObject.getString("CustomDataType");
                    }

                    Log.e("Dodsdk","CustomDataType: "+CustomDataType+", CustomDataValue: "+CustomDataValue);
                            // && binds tighter than ||, so this reads as (non-empty and
                            // "VNCustomEvents") or "A5VNCustomEvents"; either type is accepted.
                            if (!TextUtils.isEmpty(CustomDataType) &&CustomDataType.equals("VNCustomEvents")||CustomDataType.equals("A5VNCustomEvents")){
                                if (!TextUtils.isEmpty(CustomDataValue) && !CustomDataValue.equals("")){
                                    JSONObject jsonObjectCor=new JSONObject(CustomDataValue);
                                    String ajEventKey="";
                                    String fireBaseKey="";
                                    if (jsonObjectCor.has("ajEventKey")) {
                                        ajEventKey = jsonObjectCor.getString("ajEventKey");
                                    }

                                    if (jsonObjectCor.has("fireBaseKey")) {
                                        fireBaseKey = jsonObjectCor.getString("fireBaseKey");
                                    }

                                    RalleRo.customBuryingPoint(ajEventKey,unicodeDecode(fireBaseKey));
                                    Log.e("Dodsdk","fireBaseKey: "+fireBaseKey);
                                }
                            }

                            // Opens the SDK's recharge screen; CustomDataValue is not read.
                            if (!TextUtils.isEmpty(CustomDataType) &&CustomDataType.equals("openRecharge")){
                                Log.e("Dodsdk","openRecharge: ");
                                RalleRo.openRecharge(mContext);
                            }

                            // Content, Language and ChatID are read with getString, so a missing
                            // one, or an empty CustomDataValue, throws JSONException and no
                            // translation is requested.
                            if (!TextUtils.isEmpty(CustomDataType) &&CustomDataType.equals("ChatTranslateEvents")){
                                //有翻译
                                JSONObject jsonObjectCor=new JSONObject(CustomDataValue);
                                String thisText=jsonObjectCor.getString("Content");
                                String language = jsonObjectCor.getString("Language");

                                String ChatID=jsonObjectCor.getString("ChatID");

                                // The callback may run after DealMessage returns. ChatID is
                                // captured so the reply can be matched to its chat line.
                                RalleRo.getGoogleTranslate(thisText, language, new OnGoogleTranslateListener() {
                                    @Override
                                    public void success(String srcText, String transResult) {
                                        Log.d("Dodsdk","success srcText: "+srcText);
                                        Log.d("Dodsdk","success translateText: "+transResult);
                                        try {
                                            JSONObject jsonObject=new JSONObject();
                                            jsonObject.put("ChatID", ChatID);
                                            jsonObject.put("Content", transResult);
                                            // The game receives "OnChatTranslate" with ChatID and
                                            // the translated Content; failures are only logged.
                                            PlatformInterface.sendU3dMessage("OnChatTranslate", jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failed(int errorCode, String errorInfo) {
                                        Log.d("Dodsdk","failed code: "+errorCode+",error: "+errorInfo);
                                    }
                                });

                            }




                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public String unicodeDecode(String string) {
        // Matches a literal backslash, 'u' and four hex digits. Group 1 is the whole escape and
        // group 2 the hex part.
        Pattern pattern =
                Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(string);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2),16);
            string = string.replace(matcher.group(1),ch+"");
        }
        return string;
    }

    public boolean isFirstEnterApp() {
        SharedPreferences userInfo = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE);
        // Preference file "SP", key "isFirstEnterGame". The default "yes" makes a fresh install
        // count as first.
        String firstEnterApp = userInfo.getString("isFirstEnterGame", "yes");
        Log.d("DodSDK", "isFirstEnterGame: " + firstEnterApp);
        return firstEnterApp != null && firstEnterApp.equals("yes");
    }


    public void saveFirstEnterApp(String isFirstEnterApp) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE).edit();
        editor.putString("isFirstEnterGame", isFirstEnterApp);
        // commit writes synchronously and returns a success flag, which is not checked.
        editor.commit();
    }

    /**
     * dataType 1 reports entering the game and 2 reports a level change; any other value gathers
     * the role data and sends nothing.
     */
    private void submitExtraData(int dataType) {

        String roleID = PlatformInterface.getRoleID();
        // Without a role ID nothing is reported, and roleName and mRoleLevel keep their previous
        // values.
        if (IsStringEmpty(roleID)) { return;}

        roleName = PlatformInterface.getRoleName();
        if (IsStringEmpty(roleName)) {roleName="emptyName"; }

        // Reset on each call so a level from an earlier call is not reused when the game gives
        // none.
        mRoleLevel = "1";
        String roleLevel = PlatformInterface.getLevel();
        if (!IsStringEmpty(roleLevel)) {
            mRoleLevel = roleLevel;
        }

        int createTime = 0;
        String roleCreateTime = PlatformInterface.getRoleCreateTime();
        if (!IsStringEmpty(roleCreateTime)) {
            // parseInt throws NumberFormatException for a non-numeric create time, which
            // propagates to DealMessage.
            createTime = Integer.parseInt(roleCreateTime);
        }

        String areaID = PlatformInterface.getAreaID();
        // Defaults to area "1" when the game gives none.
        if (IsStringEmpty(areaID)) {areaID = "1";}

        String areaName = PlatformInterface.getAreaName();
        if (IsStringEmpty(areaName)) {areaName = "1区";}

        String vipLevel = PlatformInterface.getVipLv();
        if (IsStringEmpty(vipLevel)) { }

        String rMB = PlatformInterface.getRMBVal();
        if (IsStringEmpty(rMB)) { }

        String gameUnionName = PlatformInterface.getGameUnionName();
        if (IsStringEmpty(gameUnionName)) { }

        String roleJob = PlatformInterface.getRoleJob();
        if (IsStringEmpty(roleJob)) { }

        String gender = PlatformInterface.getGender();
        if (IsStringEmpty(gender)) { }
        // Only the area, role ID, name and level are sent on enter, and updateLevel takes only
        // name and level. Integer.valueOf throws if the level is not an integer, and both
        // callbacks ignore their results.
        if (dataType==1){
            RalleRo.enterGame(mContext,areaID,areaName,roleID,roleName,
                    Integer.valueOf(mRoleLevel),
                    new EnterGameCallBack() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void exit() {

                        }
                    });
        } else  if (dataType==2){
            //升级
            RalleRo.updateLevel(roleName, Integer.valueOf(mRoleLevel), new GameCallBack() {
                        @Override
                        public void failed(String msg) {

                        }

                        @Override
                        public void success() {

                        }
                    }
            );
        }
    }

}
