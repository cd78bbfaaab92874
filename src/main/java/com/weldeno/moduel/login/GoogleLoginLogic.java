/*
 * Drives Google sign-in through the AndroidX Credential Manager and passes the resulting ID token
 * to the SDK's third-party login request. A single instance is created by init and kept in a
 * static field. click forwards to signIn, which asks Credential Manager for a Google ID-token
 * credential. handleSignIn checks the credential's type and extracts the id, token and display
 * name, and thirdLogin sends them to the server. Results reach the caller's listener on the UI
 * thread; when the upload-log preference is 1, a success or failure log entry is also uploaded.
 * init must run before click, otherwise click does nothing.
 */
package com.weldeno.moduel.login;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.SpUtil;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleLoginLogic {

    /**
     * Set once by init and never cleared, so the sign-in option built by the first instance is
     * reused for the life of the process.
     */
    private static GoogleLoginLogic mGLogin;
    private static final int RC_GET_AUTH_CODE = 9003;
    /**
     * Built once in the constructor and added to every credential request.
     */
    private GetSignInWithGoogleOption mGetGoogleSignIn;

    /**
     * Replaced on each signIn; handleSignIn and thirdLogin post listener calls to it, so results
     * go to the activity of the most recent click.
     */
    private Activity mActivity;
    /**
     * One thread, so Credential Manager callbacks for overlapping sign-ins run one after another
     * and never on the main thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Negative codes given to listener.failed for local failures: -10007 when Credential Manager
     * reports an error, -10008 when the response is null, -10009 when the credential has an
     * unexpected type; server failures keep the server's own code.
     */
    private static final int GOOGLE_LOGIN_CREDENTIAL_EXCEPTION = -10007;
    private static final int GET_CREDENTIAL_RESPONSE = -10008;
    private static final int CREDENTIAL_TYPE_ERROR = -10009;

    public static boolean hasInited(){
        return mGLogin != null;
    }

    /**
     * Only the first call creates the instance; later calls are ignored, including the activity
     * they pass.
     */
    public static void init(Activity activity){
        if(mGLogin==null){
            mGLogin = new GoogleLoginLogic(activity);
        }
    }


    /**
     * Reads the server client id from a string resource and builds the Google sign-in option from
     * it.
     */
    private GoogleLoginLogic(Activity activity) {
        LogUtil.errorLog("--------Google Login init");
        mActivity = activity;
        String googleId = activity.getString(com.rallero.api.R.string.mg_server_client_id);
        LogUtil.debugLog(googleId);
        mGetGoogleSignIn = new GetSignInWithGoogleOption.Builder(googleId)
                .build();
    }

    /**
     * When init has not run, nothing happens and the listener is never called.
     */
    public static void click(Activity activity, IRequestListener<String> logicListener) {
        if(mGLogin != null)
            mGLogin.signIn(activity,logicListener);
    }

    private void signIn(Activity activity, IRequestListener<String> logicListener){
        mActivity = activity;
        CredentialManager credentialManager = CredentialManager.create(activity);
        // The request carries only the Google sign-in option, so a successful response is expected
        // to hold a Google ID-token credential, which handleSignIn verifies.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(mGetGoogleSignIn)
                .build();
        // The callback runs on this instance's single-thread executor, not the main thread, so
        // every listener call below is posted with runOnUiThread.
        credentialManager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                mExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(GetCredentialException e) {
                        // Every GetCredentialException, including a user cancellation, maps to
                        // -10007 with the exception message.
                        LogUtil.debugLog("-10007__Google Sign-in:" +e.getMessage());
                        if(logicListener != null){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logicListener.failed(GOOGLE_LOGIN_CREDENTIAL_EXCEPTION, e.getMessage());
                                    // The preference defaults to 0, so the failure log is uploaded
                                    // only when the preference has been set to 1.
                                    if(SpUtil.getInt(activity, MuuConsts.SP_UPLOAD_LOG,0)==1){
                                        UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_FAIL,e.getMessage(),null);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onResult(GetCredentialResponse response) {
                        if(response != null) {
                            // Still on the executor thread; handleSignIn and thirdLogin post their
                            // own listener calls to the UI thread.
                            handleSignIn(response,logicListener);
                        } else {
                            LogUtil.debugLog("Google Sign-in: response is null");
                            if(logicListener != null){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        logicListener.failed(GET_CREDENTIAL_RESPONSE, "Google Sign-in: response is null");
                                        if(SpUtil.getInt(activity, MuuConsts.SP_UPLOAD_LOG,0)==1){
                                            UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_FAIL,"Google Sign-in: response is null",null);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
        );
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID-token type; both other cases
     * fail with -10009 and differ only in their message.
     */
    public void handleSignIn(GetCredentialResponse result,IRequestListener<String> logicListener) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (customCredential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                // createFrom parses the credential's data bundle into the token, id and optional
                // profile fields.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                // The credential id is passed on as the user id of thirdLogin, together with the
                // ID token.
                String email = googleIdTokenCredential.getId();
                String idToken = googleIdTokenCredential.getIdToken();
                // Defaults to an empty string so that the stored alias is never null.
                String displayName = "";
                if(!TextUtils.isEmpty(googleIdTokenCredential.getDisplayName()))
                    displayName = googleIdTokenCredential.getDisplayName();
                thirdLogin(email,idToken,displayName,logicListener);
            } else {
                // Catch any unrecognized credential type here.
                LogUtil.debugLog("Unexpected type of credential");
                if(logicListener != null){
                    // Posts to mActivity rather than the activity given to signIn; both are the
                    // same unless another click arrived in between.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logicListener.failed(CREDENTIAL_TYPE_ERROR, "Unexpected type of credential");
                            if(SpUtil.getInt(mActivity, MuuConsts.SP_UPLOAD_LOG,0)==1){
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_FAIL,"Unexpected type of credential",null);
                            }
                        }
                    });
                }
            }
        } else {
            // Catch any unrecognized credential type here.
            LogUtil.debugLog("Unexpected type of CustomCredential");
            // Reached when the credential is not a CustomCredential at all.
            if(logicListener != null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logicListener.failed(CREDENTIAL_TYPE_ERROR, "Unexpected type of CustomCredential");
                        if(SpUtil.getInt(mActivity, MuuConsts.SP_UPLOAD_LOG,0)==1){
                            UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_FAIL,"Unexpected type of CustomCredential",null);
                        }
                    }
                });
            }
        }
    }

    /**
     * userId receives the Google credential id and idToken the raw ID token; both are sent with
     * the Google login type.
     */
    private void thirdLogin(String userId, String idToken, String displayName, IRequestListener<String> logicListener){
        LoginRequestApi.loginThird(LoginRequestApi.TYPE_GOOGLE, userId, idToken, new IRequestListener<String>() {

            @Override
            public void success(String successResult) {
                Context context = SdkSession.getInstance().getAppContext();
                // Looks up the record for the session's current user id. If a record is found, its
                // alias is overwritten with the display name, even when that name is empty. If
                // none is found, the alias update is skipped and success is still reported.
                LoginUserInfo loginUserInfo = UserDBHelper.getUser(context, SdkSession.getInstance().getCurrentUserId());
                if(loginUserInfo != null){
                    loginUserInfo.alias = displayName;
                    UserDBHelper.updateUser(context, loginUserInfo);
                }
                if(logicListener != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logicListener.success(successResult);
                            // Uses the application context from the session, so the preference
                            // check does not depend on mActivity.
                            if(SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG,0)==1){
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_SUC,"",null);
                            }
                        }
                    });
                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
                if(logicListener != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the server's error code and message through unchanged; the
                            // same message is used for the uploaded failure log.
                            logicListener.failed(errCode, errMsg);
                            if(SpUtil.getInt(SdkSession.getInstance().getAppContext(), MuuConsts.SP_UPLOAD_LOG,0)==1){
                                UserRequestApi.uploadGameLog(MuuConsts.LOG_GOOGLE_LOGIN_FAIL,errMsg,null);
                            }
                        }
                    });
                }
            }
        });
    }
}
