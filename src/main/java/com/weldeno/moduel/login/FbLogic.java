/*
 * Drives Facebook sign-in and link sharing for the SDK through a lazily created singleton that
 * holds one Facebook LoginManager and one CallbackManager. A login starts at click. The host
 * activity must pass its results to onActivityResult. The registered callback then either hands
 * the Facebook user id and token to the server through LoginRequestApi or reports the failure to
 * the caller's listener, and every login outcome tears the singleton down, so the next getInstance
 * builds fresh managers. The nested FbNameTracker waits for the Facebook profile name and, once
 * the server login has also succeeded, saves it as the stored user's alias, in whichever order the
 * two arrive.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.listener.OnFacebookShareListener;
import com.weldeno.listener.OnGiftShareListener;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.SpUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.rallero.api.R;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class FbLogic {

    /**
     * The one held instance, created by getInstance and set back to null by destory. It is checked
     * and assigned without any locking.
     */
    private static FbLogic instance;

    private LoginManager loginManager;
    /**
     * Shared by the login callback and by both share dialogs. It only receives results that the
     * activity forwards through onActivityResult, and it becomes null after destory.
     */
    private CallbackManager callbackManager;

    /**
     * Caller's listener for the current login, replaced on each click and cleared by destory.
     * Every callback checks it for null before reporting.
     */
    private IRequestListener<String> logicListener;

    /**
     * Nulls the managers and listener before dropping the instance, so a stale reference held
     * elsewhere drops forwarded activity results instead of delivering them to a finished login.
     * With no instance it only clears the static field.
     */
    public static void destory() {
        if (instance != null) {
            instance.callbackManager = null;
            instance.loginManager = null;
            instance.logicListener = null;
            LogUtil.errorLog("--------FbLogic destroy");
        }
        instance = null;
    }

    /**
     * Resets the name tracker before registering the login callback, so a profile change during
     * the coming login is caught; FbNameTracker.register also wipes any alias or name left from an
     * earlier attempt.
     */
    private FbLogic() {
        LogUtil.errorLog("--------FbLogic init");
        loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        callbackManager = CallbackManager.Factory.create();

        FbNameTracker.register();
        register();
    }

    /**
     * Creates the instance on first use and again after each destory, so the returned object stays
     * the same only until a login finishes.
     */
    public static FbLogic getInstance() {
        if (instance == null) {
            instance = new FbLogic();
        }
        return instance;
    }

    /**
     * True from the first getInstance until the next destory.
     */
    public static boolean hasInited() {
        return instance != null;
    }

    /**
     * Registers one callback for the lifetime of this instance's managers. Only a success whose
     * token carries a non-empty user id continues to the server. A null token, an empty id, a
     * cancel or an error each report failure with code 0, upload a failure log when a listener is
     * set and the stored upload flag equals 1, and tear down both the tracker and this instance.
     */
    private void register(){
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken != null) {
                            String userId = accessToken.getUserId();
                            String token = accessToken.getToken();
                            if (!TextUtils.isEmpty(userId)) {//only send userId and token and type to server
                                thirdLogin(userId, token);
                                // Returns here so the tracker and instance stay alive while the
                                // server call runs; thirdLogin decides the teardown.
                                return;
                            }
                        }
                        if (logicListener != null) {
                            logicListener.failed(0, "Facebook login error(101)");
                            if (SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_FB_LOGIN_FAIL, "Facebook login error(101)", null);
                            }
                        }
                        FbNameTracker.destroy();
                        FbLogic.destory();
                    }

                    @Override
                    public void onCancel() {
                        if (logicListener != null) {
                            logicListener.failed(0, "Canceled");
                            if (SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_FB_LOGIN_FAIL, "Canceled", null);
                            }
                        }
                        FbNameTracker.destroy();
                        FbLogic.destory();
                    }

                    @Override
                    public void onError(final FacebookException error) {
                        if (logicListener != null) {
                            logicListener.failed(0, error.getMessage());
                            if (SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_FB_LOGIN_FAIL, error.getMessage(), null);
                            }
                        }
                        FbNameTracker.destroy();
                        FbLogic.destory();
                    }
        });
    }


    /**
     * Sends the Facebook id and token to the server as a Facebook-type third-party login. On
     * failure both the instance and the tracker are torn down. On success only the instance is
     * destroyed, and the tracker keeps listening, so a profile name that arrives later can still
     * be saved.
     */
    private void thirdLogin(final String userId, final String token) {
        LoginRequestApi.loginThird(LoginRequestApi.TYPE_FACEBOOK, userId, token, new IRequestListener<String>() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                if (logicListener != null) {
                    logicListener.failed(errorCode, errorMsg);
                    if (SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                        UserRequestApi.uploadGameLog(MuuConsts.LOG_FB_LOGIN_FAIL, errorCode + ":" + errorMsg, null);
                    }
                }
                FbLogic.destory();
                FbNameTracker.destroy();
            }

            @Override
            public void success(String response) {
                // The response serves only as a marker that the server login finished, and it is
                // set before the listener runs; see FbNameTracker.setName.
                FbNameTracker.setName(response);
                if (logicListener != null) {
                    logicListener.success(response);
                    if (SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG, 0) == 1) {
                        UserRequestApi.uploadGameLog(MuuConsts.LOG_FB_LOGIN_SUC, "", null);
                    }
                }
                FbLogic.destory();
            }
        });
    }


    /**
     * Logs out any current Facebook token so the user goes through a fresh sign-in asking only for
     * public_profile. The outcome reaches the callback from register once the activity forwards
     * the result.
     */
    public void click(Activity a, IRequestListener<String> logicListener) {
        this.logicListener = logicListener;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile.getCurrentProfile();

        if (accessToken != null){
            loginManager.logOut();
        }
        loginManager.logInWithReadPermissions(a, Arrays.asList("public_profile"));
    }

    /**
     * The host activity must call this from its own onActivityResult, or neither login nor share
     * callbacks fire. After destory the manager is null, so results are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens a link share dialog on the shared CallbackManager. A completed post triggers sendGift
     * with the post id, and only that server reply decides whether the listener hears success or
     * an error; a cancel or an SDK error skips the server. Listener calls and toasts are posted to
     * the activity's UI thread whatever thread delivers the callback. When the dialog cannot show
     * link content, nothing opens and no listener method is called.
     */
    public void openShare(final Activity activity, final String linkUrl, final OnFacebookShareListener listener) {
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_cancel));
                    }
                });
            }

            @Override
            public void onSuccess(Sharer.Result result) {

                // The constant 7 and the Facebook post id are sent as they are; the returned map
                // is not read.
                UserRequestApi.sendGift(7, result.getPostId(), new IRequestListener<Map<String, String>>() {
                    @Override
                    public void failed(final int errorCode, final String errorMsg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(errorCode + ":" + errorMsg);
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail)
                                        + " " + errorCode + ":" + errorMsg);
                            }
                        });
                    }

                    @Override
                    public void success(Map<String, String> data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_success));
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(error.getMessage());
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail)
                                + Objects.toString(error.getMessage(), ""));
                    }
                });

            }
        });


        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent;
            // A null or empty URL builds content with no link instead of parsing an empty Uri.
            if (TextUtils.isEmpty(linkUrl)) {
                linkContent = new ShareLinkContent.Builder().build();
            } else {
                linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(linkUrl))
                        .build();
            }
            shareDialog.show(linkContent);
        }
    }



    /**
     * Same flow as the other openShare, but failures reach an OnGiftShareListener with a numeric
     * code. A cancel reports -1012, an SDK error -1013, and a failed sendGift reports the server's
     * own code. When the dialog cannot show link content it reports -1014, where the other variant
     * stays silent.
     */
    public void openShare(final Activity activity, final String linkUrl, final OnGiftShareListener listener) {
        LogUtil.debugLog("openFacebookShare:" + linkUrl);
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(-1012, activity.getResources().getString(R.string.fb_share_cancel));
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_cancel));
                    }
                });
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                UserRequestApi.sendGift(7, result.getPostId(), new IRequestListener<Map<String, String>>() {
                    @Override
                    public void failed(final int errorCode, final String errorMsg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(errorCode, errorMsg);
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail)
                                        + " " + errorCode + ":" + errorMsg);
                            }
                        });
                    }

                    @Override
                    public void success(Map<String, String> data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_success));
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(-1013, error.getMessage());
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail)
                                + Objects.toString(error.getMessage(), ""));
                    }
                });

            }
        });


        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent;
            // As in the other variant, an empty URL yields link content without a URL.
            if (TextUtils.isEmpty(linkUrl)) {
                linkContent = new ShareLinkContent.Builder().build();
            } else {
                linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(linkUrl))
                        .build();
            }
            shareDialog.show(linkContent);
        } else {
            // Posted to the UI thread like the callback paths, so callers see the same threading
            // for every outcome.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(-1014, activity.getResources().getString(R.string.string_share_fb_error));
                    }
                    CHToast.show(activity, activity.getResources().getString(R.string.string_share_fb_error));
                }
            });
        }

    }


    /**
     * Bridges two events that can arrive in either order: the server login response and the
     * Facebook profile name. Whichever comes first is parked in a static field, and the second one
     * saves the name as the current user's alias. If the profile name comes first,
     * onCurrentProfileChanged stores alias and stops tracking; the later setName(response) sees a
     * non-empty alias and saves it. If the response comes first, setName parks it in userName, and
     * the profile change calls setName again to save.
     */
    static class FbNameTracker extends ProfileTracker {

        /**
         * The single active tracker, or null once stopped; register and destroy keep at most one
         * of them listening.
         */
        static FbNameTracker tracker;

        /**
         * Non-empty only while the server login has succeeded and no profile name has been seen;
         * its text is never written anywhere.
         */
        static String userName;
        /**
         * Facebook profile display name waiting to be saved, cleared once it is written.
         */
        static String alias;

        public FbNameTracker() {

        }

        /**
         * Reads the current profile rather than newProfile and ignores the event while it is null,
         * so tracking continues until a real profile exists. Tracking stops after the first
         * non-null profile, whether or not the name could be saved yet.
         */
        @Override
        protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
            Profile currentProfile = Profile.getCurrentProfile();
            if (currentProfile == null) {
                return;
            }
            alias = currentProfile.getName();
            if (!TextUtils.isEmpty(userName)) {
                setName(userName);
            }
            destroy();
        }

        public static void register() {
            // Stops any previous tracker so that only one listens at a time, and drops a name or
            // login marker that an earlier, failed login left behind.
            destroy();
            alias = null;
            userName = null;
            tracker = new FbNameTracker();
        }

        /**
         * Stops tracking and drops the tracker but leaves alias and userName, so a name caught
         * before the server login finishes can still be saved by setName.
         */
        public static void destroy() {
            if (tracker != null) {
                LogUtil.errorLog("--------FbNameTracker destroy");
                tracker.stopTracking();
                tracker = null;
            }
        }

        /**
         * With no alias yet, it only records that login succeeded. With an alias, it loads the
         * current user from the local database, sets its alias and writes it back, skipping the
         * write when no such user exists. It then clears both fields, so the name is saved at most
         * once.
         */
        public static void setName(String userName) {
            if (TextUtils.isEmpty(alias)) {
                FbNameTracker.userName = userName;
            } else {
                Context context = SdkSession.getInstance().getAppContext();
                LoginUserInfo userInfo = UserDBHelper.getUser(context, SdkSession.getInstance().getCurrentUserId());
                if (userInfo != null) {
                    userInfo.alias = alias;
                    UserDBHelper.updateUser(context, userInfo);
                }
                alias = null;
                FbNameTracker.userName = null;
            }
        }
    }

    private static final String FACEBOOK_PAGE_URL = "http://www.facebook.com";

}
