/*
 * Exercises login paths against the backend stub: auto sign-in of a saved account, the login
 * dialog and its Google button, a refused saved token, Facebook and Google sign-in, signing in
 * while signed in, and logout followed by login again. What the game hears is read two ways:
 * through Calls when a test calls RalleRo.login, and through PlatformInterface.messages when it
 * goes through ThirdPlatform. loginDialog finds the login dialog by its Facebook button, and
 * facebookSignsIn needs that dialog showing before it runs.
 */
package com.rallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.weldeno.base.MuuConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.email.EmailRequestApi;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.login.GoogleLoginLogic;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.moduel.login.NoticeDialog;
import com.weldeno.muufloat.MuuFloat;
import com.weldeno.utils.SpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Login, Facebook / Google sign-in, logout / switch account. */
public class LoginTest extends SdkTestBase {

    /** What the SDK told the game through LoginCallBack. */
    static class Calls implements LoginCallBack {
        /**
         * Synchronized because waitFor reads it while callbacks add entries; success records only
         * id and token.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        public void failed(String msg) { got.add("failed " + msg); }
        public void success(String name, String id, String token, boolean f, String e) { got.add("success " + id + " " + token); }
        public void exit() { got.add("exit"); }
        public void accountLogout() { got.add("accountLogout"); }
    }

    @After
    public void resetConfig() {
        // SetDodSdkCfg is a static call, so HiddenSplash set by startPlatform is cleared after
        // every test to keep it out of the next one.
        PlatformInterface.SetDodSdkCfg("HiddenSplash", null);
    }

    /** The game's Application and platform layer start the SDK; returns once init has finished (its notice shows). */
    ThirdPlatform startPlatform(Activity game) {
        // appStartUp runs before platform init, as a game's Application would.
        RalleRo.appStartUp(app);
        // A notice in the init answer gives a dialog whose appearance marks the end of init; it is
        // dismissed so later lookups see only login UI.
        server.setInit("notice", "Welcome");
        PlatformInterface.SetDodSdkCfg("HiddenSplash", "1");
        ThirdPlatform platform = new ThirdPlatform();
        platform.initWithInstance(game, null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        ShadowDialog.getLatestDialog().dismiss();
        return platform;
    }

    /** The login dialog when it is showing, else null. */
    Dialog loginDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The first showing dialog that has the Facebook button is taken as the login dialog.
            if (d.isShowing() && d.findViewById(R.id.muu_login_fb_btn) != null) return d;
        }
        return null;
    }

    @Test
    public void savedAccountSignsInWithoutUiAndGameGetsServerIdAndToken() throws Exception {
        String userId = saveAccount("fb-saved");
        ThirdPlatform platform = startPlatform(startActivity());
        platform.login();
        // ThirdPlatform reports to the game through PlatformInterface.messages; the first message
        // is "onLoginSuccess " followed by JSON.
        waitFor(() -> !PlatformInterface.messages.isEmpty());

        String msg = PlatformInterface.messages.get(0);
        assertTrue(msg, msg.startsWith("onLoginSuccess "));
        JSONObject data = new JSONObject(msg.substring("onLoginSuccess ".length()));
        assertEquals(userId, data.getString("userid"));
        assertEquals(server.tokenOf(userId), data.getString("token"));
        assertNull("no login UI", loginDialog());
        assertTrue(SdkSession.getInstance().isLogin());
        // The saved auto token has been replaced with the one the server issued in this login.
        assertEquals(server.autoTokenOf(userId), UserDBHelper.getUser(app, userId).autoToken);
        assertNotNull("float icon", MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_GAME_ICON));
    }

    @Test
    public void dialogOffersGoogleOnlyWhenFlaggedAndClosingItLetsLoginRunAgain() {
        Activity game = startActivity();
        Calls calls = new Calls();
        RalleRo.login(game, calls, true);
        waitFor(() -> loginDialog() != null);
        Dialog dialog = loginDialog();
        // Without SP_GOOGLE_LOGIN the Google button is GONE, and with no saved account no token
        // login was tried.
        assertEquals(View.GONE, dialog.findViewById(R.id.muu_login_google_btn).getVisibility());
        assertTrue(server.requests("login/tokenLogin").isEmpty());

        // Back closes the dialog and the game gets a single failed call, after which login can
        // open the dialog again.
        dialog.onBackPressed();
        waitFor(() -> loginDialog() == null);
        assertEquals(1, calls.got.size());
        assertTrue(calls.got.get(0), calls.got.get(0).startsWith("failed"));

        // With the flag at 1 the next dialog shows the Google button.
        SpUtil.putInt(game, MuuConsts.SP_GOOGLE_LOGIN, 1);
        RalleRo.login(game, calls, true);
        waitFor(() -> loginDialog() != null);
        assertEquals(View.VISIBLE, loginDialog().findViewById(R.id.muu_login_google_btn).getVisibility());
    }

    @Test
    public void refusedSavedTokenShowsServerMessageAndTheDialog() {
        // The saved account's auto token is replaced with one the stub refuses.
        LoginUserInfo stale = UserDBHelper.getUser(app, saveAccount("fb-saved"));
        stale.autoToken = "stale-token";
        UserDBHelper.updateUser(app, stale);
        SdkSession.getInstance().saveUserList(UserDBHelper.getUserList(app)); // what init loads
        Calls calls = new Calls();
        RalleRo.login(startActivity(), calls, true);
        waitFor(() -> loginDialog() != null);
        // The server's refusal message is toasted and the dialog opens, while the game has been
        // told nothing yet.
        assertEquals("auto login token invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests("login/tokenLogin").size());
        assertTrue(calls.got.isEmpty());
        assertTrue(!SdkSession.getInstance().isLogin());
    }

    /**
     * Facebook's own login screen cannot run under Robolectric: the test hands FbLogic the result
     * that screen returns (the game forwards it through handleActivityResult), so FbLogic's
     * registered FacebookCallback gets a LoginResult. A refused try first, then a retry.
     */
    @Test
    public void facebookResultSignsInNewPlayerWithProfileNameAsAlias() {
        Activity game = startActivity();
        Calls calls = new Calls();
        RalleRo.login(game, calls, true);
        waitFor(() -> loginDialog() != null);

        // The first Facebook result is refused with ERR_THIRD; the toast carries the message and
        // the dialog stays open.
        server.failNext("login/thirdLogin", BackendStub.ERR_THIRD, "third-party sign-in refused");
        facebookSignsIn(game, "fb-new");
        waitFor(() -> "third-party sign-in refused".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull("dialog stays for a retry", loginDialog());

        facebookSignsIn(game, "fb-new");
        waitFor(() -> !calls.got.isEmpty());
        // The retry creates the account; the game gets its id and token, and the second thirdLogin
        // request carries the Facebook access token.
        String userId = server.userIdOf("1", "fb-new");
        assertEquals("success " + userId + " " + server.tokenOf(userId), calls.got.get(0));
        assertEquals("fb-token-fb-new", server.requests("login/thirdLogin").get(1).get("third_token"));
        assertNull(loginDialog());
        assertNotNull(MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_GAME_ICON));

        // Facebook's profile arrives after the server's answer.
        Profile.setCurrentProfile(new Profile("fb-new", "Ann", null, "Lee", "Ann Lee", null));
        // The profile set after the server's answer still updates the saved user's alias to the
        // profile's full name.
        waitFor(() -> "Ann Lee".equals(UserDBHelper.getUser(app, userId).alias));
    }

    private void facebookSignsIn(Activity game, String fbId) {
        // The button is clicked first so the SDK's Facebook login is under way when the result
        // below arrives.
        loginDialog().findViewById(R.id.muu_login_fb_btn).performClick();
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                Collections.singleton("public_profile"), DefaultAudience.FRIENDS, "rerequest",
                app.getString(R.string.facebook_app_id), "auth-1");
        // The access token is "fb-token-" plus the id, which the server later receives as
        // third_token.
        AccessToken token = new AccessToken("fb-token-" + fbId, app.getString(R.string.facebook_app_id), fbId,
                Collections.singleton("public_profile"), null, null, null, null, null, null);
        // The result travels under the extra key Facebook's login fragment returns it with, and
        // handleActivityResult gets Facebook's login request code.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.createTokenResult(request, token));
        RalleRo.handleActivityResult(game, result,
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK);
    }

    /**
     * Credential Manager never calls back under Robolectric: the test hands GoogleLoginLogic's
     * handleSignIn the Google ID token credential it would return. New account, then known.
     */
    @Test
    public void googleCredentialSignsInNewThenKnownAccount() throws Exception {
        Activity game = startActivity();
        // GoogleLoginLogic.init runs with the session context, which is set here only if none is
        // set yet.
        SdkSession.setContextIfNull(game);
        GoogleLoginLogic.init(game);
        // The instance made by init sits in the private static field mGLogin, read through
        // reflection.
        java.lang.reflect.Field f = GoogleLoginLogic.class.getDeclaredField("mGLogin");
        f.setAccessible(true);
        GoogleLoginLogic google = (GoogleLoginLogic) f.get(null);
        GetCredentialResponse credential = new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                .setId("pat@example.com").setIdToken("google-id-token").setDisplayName("Pat").build());

        List<String> got = Collections.synchronizedList(new ArrayList<>());
        IRequestListener<String> listener = new IRequestListener<String>() {
            public void success(String name) { got.add("success " + name); }
            public void failed(int code, String msg) { got.add("failed " + code); }
        };
        // The first Google sign-in creates the account: the listener gets "gg_" plus the user id,
        // the session switches to it and the alias is the display name.
        google.handleSignIn(credential, listener);
        waitFor(() -> got.size() == 1);
        String userId = server.userIdOf("2", "pat@example.com");
        assertEquals("success gg_" + userId, got.get(0));
        assertEquals(userId, SdkSession.getInstance().getCurrentUserId());
        assertEquals("Pat", UserDBHelper.getUser(app, userId).alias);

        // The player certifies; the next sign-in brings the server's certification state.
        IRequestListener<JSONObject> ignore = new IRequestListener<JSONObject>() {
            public void success(JSONObject data) { }
            public void failed(int code, String msg) { }
        };
        // The code the stub issues for this number is passed to realName; the stub drops it once
        // used, which the second wait detects.
        EmailRequestApi.sendMobileCode("912345678", "84", ignore);
        waitFor(() -> server.smsCode("84", "912345678") != null);
        UserRequestApi.realName(1, "Pat", 1, "2000-03-05", "84", "912345678", server.smsCode("84", "912345678"), ignore);
        waitFor(() -> server.smsCode("84", "912345678") == null);

        // Signing in again with the same credential loads the certification and birth date, keeps
        // one saved user and sets the session token to the server's.
        google.handleSignIn(credential, listener);
        waitFor(() -> got.size() == 2);
        assertTrue(MuuInstance.getInstance().isCertRealName());
        assertEquals("2000-03-05", MuuInstance.getInstance().getCertInfoBean().getBirth());
        assertEquals("success gg_" + userId, got.get(1));
        assertEquals(1, UserDBHelper.getUserList(app).size());
        assertEquals(server.tokenOf(userId), SdkSession.getInstance().getToken());

        // A credential of another type ends in failed with code -10009.
        google.handleSignIn(new GetCredentialResponse(new CustomCredential("other.type", new Bundle())), listener);
        waitFor(() -> got.size() == 3);
        assertEquals("failed -10009", got.get(2));
    }

    @Test
    public void loginWhileSignedInLogsOutFirst() {
        // With the saved account loaded as init would, the first login succeeds without UI.
        String userId = saveAccount("fb-saved");
        SdkSession.getInstance().saveUserList(UserDBHelper.getUserList(app)); // what init loads
        Activity game = startActivity();
        Calls calls = new Calls();
        RalleRo.login(game, calls, true);
        waitFor(() -> calls.got.size() == 1);

        // Logging in again while signed in first logs that user out on the server, revoking the
        // token, and then shows the dialog.
        RalleRo.login(game, calls, true);
        waitFor(() -> loginDialog() != null && server.tokenOf(userId) == null);
        assertEquals(userId, server.requests("login/userLogout").get(0).get("userid"));
        assertTrue(!SdkSession.getInstance().isLogin());
    }

    @Test
    public void logoutTellsServerClearsSessionAndOpensLoginAgain() throws Exception {
        String userId = saveAccount("fb-saved");
        Activity game = startActivity();
        ThirdPlatform platform = startPlatform(game);
        platform.login();
        waitFor(() -> !PlatformInterface.messages.isEmpty());
        // Kept to check that this is the token sent with the logout.
        String token = server.tokenOf(userId);

        // Logout tells the game with PlatformToGameLogout, reopens the login dialog, clears the
        // session token and removes the float icon.
        platform.GameToPlatformLogout();
        waitFor(() -> PlatformInterface.messages.contains("PlatformToGameLogout") && loginDialog() != null
                && server.tokenOf(userId) == null);
        assertEquals(token, server.requests("login/userLogout").get(0).get("token"));
        assertTrue(!SdkSession.getInstance().isLogin());
        assertNull(SdkSession.getInstance().getToken());
        assertNull(MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_GAME_ICON));

        // The player signs in again from the dialog that opened: a new account, then, after another logout, the known one.
        for (String fbId : new String[]{"fb-new", "fb-saved"}) {
            // Cleared each round so the first message is this round's login result.
            PlatformInterface.messages.clear();
            facebookSignsIn(game, fbId);
            waitFor(() -> !PlatformInterface.messages.isEmpty());
            String msg = PlatformInterface.messages.get(0);
            assertTrue(msg, msg.startsWith("onLoginSuccess "));
            // "fb-new" creates an account and "fb-saved" signs in the saved one; each round ends
            // with a logout so the dialog is back for the next.
            assertEquals(server.userIdOf("1", fbId), new JSONObject(msg.substring("onLoginSuccess ".length())).getString("userid"));
            platform.GameToPlatformLogout();
            waitFor(() -> loginDialog() != null);
        }
    }
}
