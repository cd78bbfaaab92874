/*
 * Robolectric tests of rules the rest of the SDK relies on: the sign field of a request and how
 * server errors and a stopped server reach an OnEventListener. They also cover the online-time
 * record in CORE_INFO, the order of saved accounts and the reuse of a saved device id. Requests go
 * to the test server, and tests check the form fields it records. Each wait polls until the
 * callback has landed.
 */
package com.rallero.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weldeno.base.MuuConsts;
import com.weldeno.http.HttpConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.listener.OnEventListener;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.login.LoginRequestApi;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.moduel.logout.LogoutDialog;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.SpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Rules the SDK rests on: request signing, HTTP failures, the core-info record, saved accounts, device id. */
public class FoundationTest extends SdkTestBase {

    /**
     * Each result appended by logListener: "ok", or "code:msg" on failure.
     */
    private final List<String> events = new ArrayList<>();

    private final OnEventListener logListener = new OnEventListener() {
        @Override
        public void onSuccess() {
            events.add("ok");
        }

        @Override
        public void onFailed(int code, String msg) {
            events.add(code + ":" + msg);
        }
    };

    @Test
    public void requestsAreSignedWithTheAppKey() {
        // No session yet (before init, or after a logout cleared it): the key comes from MG_AppKey.
        SpUtil.putInt(app, MuuConsts.SP_UPLOAD_LOG, 1);
        RalleRo.EventGameLog("level_5", "{\"gold\":7}", logListener);
        waitFor(() -> events.size() == 1);
        // Changing MG_AppKey between the two calls shows that the key is read for each request:
        // the second signature must use other_key.
        setMeta("MG_AppKey", "other_key");
        RalleRo.EventGameLog("level_6", "{}", logListener);
        waitFor(() -> events.size() == 2);

        List<Map<String, String>> sent = server.requests("log/gameLog");
        // sign() rebuilds the signature from the recorded form, so a match shows which key was
        // appended.
        assertEquals(sign(sent.get(0), "example_app_key"), sent.get(0).get("sign"));
        assertEquals(sign(sent.get(1), "other_key"), sent.get(1).get("sign"));
    }

    @Test
    public void serverErrorAndUnreachableServerReachFailed() {
        SpUtil.putInt(app, MuuConsts.SP_UPLOAD_LOG, 1);
        // failNext makes the server answer the next gameLog with code 5003; stop() then leaves the
        // server unreachable.
        server.failNext("log/gameLog", 5003, "log store busy");
        RalleRo.EventGameLog("level_5", "{}", logListener);
        waitFor(() -> events.size() == 1);
        server.stop();
        RalleRo.EventGameLog("level_5", "{}", logListener);
        waitFor(() -> events.size() == 2);

        assertEquals("5003:log store busy", events.get(0));
        // A network failure's message varies, so only the CODE_NET_ERROR prefix is checked.
        assertTrue(events.get(1), events.get(1).startsWith(HttpConsts.CODE_NET_ERROR + ":"));
    }

    @Test
    public void coreInfoRecordSplitByGameHeartAndBackAction() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A record with 300 s, an older date and true, so a rollover shows up as counting from
        // zero, today's date and false.
        SpUtil.putString(app, MuuConsts.CORE_INFO, "300" + MuuConsts.SPLIT_STRING + "2020-01-01"
                + MuuConsts.SPLIT_STRING + "true");
        signIn(server.addAccount("1", "fb-core"));
        Activity activity = startActivity();
        List<String> entered = new ArrayList<>();
        RalleRo.enterGame(activity, "s1", "Server 1", "r1", "Hero", 3, new EnterGameCallBack() {
            @Override
            public void success() {
                entered.add("ok");
            }

            @Override
            public void exit() {
            }
        });
        waitFor(() -> !entered.isEmpty());

        // Each online minute adds 60 s; yesterday's record rolls over to today.
        idle(61);
        // 61 s covers one minute tick plus a little slack: 60 s after the first, 120 s after the
        // second.
        assertEquals(core("60", today, "false"), SpUtil.getString(app, MuuConsts.CORE_INFO, null));
        idle(61);
        assertEquals(core("120", today, "false"), SpUtil.getString(app, MuuConsts.CORE_INFO, null));
        // The back action saves the record unchanged and opens the LogoutDialog.
        RalleRo.handleBackAction(activity, null);
        assertEquals(core("120", today, "false"), SpUtil.getString(app, MuuConsts.CORE_INFO, null));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LogoutDialog);

        // No record yet: the default record is split the same way and rolls over to today.
        SpUtil.remove(app, MuuConsts.CORE_INFO);
        RalleRo.handleBackAction(activity, null);
        // With no stored record, the rolled-over default reads 0 seconds, today and false.
        assertEquals(core("0", today, "false"), SpUtil.getString(app, MuuConsts.CORE_INFO, null));
    }

    @Test
    public void savedAccountsNewestFirstAndSavedDeviceIdFile() {
        // A device id saved to file beforehand: init sends its md5 as device_no and sends no
        // device activation.
        FileUtil.saveDeviceFilePath(app, "saved-device-9");
        String bob = server.addAccount("1", "fb-bob");
        String ann = server.addAccount("1", "fb-ann");
        save(bob, "Bob");
        // Bob is saved first and Ann second, so Ann is the newest.
        save(ann, "Ann");
        List<Boolean> finished = new ArrayList<>();
        Activity activity = startActivity();
        RalleRo.init(activity, app, RalleRo.LANDSCAPE, false, new InitCallBack() {
            @Override
            public void updateDialogClosed() {
            }

            @Override
            public void initFinished(boolean needUpdate) {
                finished.add(needUpdate);
            }
        });
        waitFor(() -> !finished.isEmpty());
        assertTrue(server.requests("stat/deviceActive").isEmpty());
        assertEquals(InitTest.md5("saved-device-9"), server.requests("sdk/init").get(0).get("device_no"));

        // Auto login signs in the newest saved account.
        RalleRo.login(activity, null, true);
        waitFor(() -> SdkSession.getInstance().isLogin());
        // The automatic login used Ann's token, the newest saved account's.
        assertEquals(server.autoTokenOf(ann), server.requests("login/tokenLogin").get(0).get("auto_token"));
        // Bob signs in again (FbLogic's success seam): he moves to the front, his alias kept.
        List<String> names = new ArrayList<>();
        LoginRequestApi.loginThird(LoginRequestApi.TYPE_FACEBOOK, "fb-bob", "fb-token", listener(names));
        waitFor(() -> !names.isEmpty());
        List<LoginUserInfo> users = UserDBHelper.getUserList(app);
        // After Bob signs in again the order is Bob then Ann, and both aliases are kept.
        assertEquals(List.of(bob, ann), List.of(users.get(0).userId, users.get(1).userId));
        assertEquals(List.of("Bob", "Ann"), List.of(users.get(0).alias, users.get(1).alias));
    }

    /** Setup: the auto-login token sign-in, as LoginHelper does for a saved account. */
    private void signIn(String userId) {
        List<String> names = new ArrayList<>();
        LoginRequestApi.tokenLogin(server.autoTokenOf(userId), listener(names));
        waitFor(() -> !names.isEmpty());
    }

    /**
     * Success adds the name and failure adds "failed msg", so a wait ends either way and an
     * assertion shows why.
     */
    private IRequestListener<String> listener(List<String> names) {
        return new IRequestListener<String>() {
            @Override
            public void success(String name) {
                names.add(name);
            }

            @Override
            public void failed(int code, String msg) {
                names.add("failed " + msg);
            }
        };
    }

    private void save(String userId, String alias) {
        LoginUserInfo user = new LoginUserInfo();
        user.userId = userId;
        user.alias = alias;
        user.autoToken = server.autoTokenOf(userId);
        // The same account type the accounts were added with on the server.
        user.accountType = "1";
        UserDBHelper.saveUser(app, user);
    }

    private static String core(String seconds, String date, String lucky) {
        return seconds + MuuConsts.SPLIT_STRING + date + MuuConsts.SPLIT_STRING + lucky;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** md5 of the sorted "k=v" pairs joined by "&" followed by the app key. */
    private static String sign(Map<String, String> form, String appKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            // sign and path appear in the recorded form but were not part of what was signed.
            if (e.getKey().equals("sign") || e.getKey().equals("path")) continue;
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        // The same recipe as NetworkUtils.getBodyParameter: {b=2, a=1} with key K is signed as the
        // md5 of "a=1&b=2K".
        return InitTest.md5(sb + appKey);
    }
}
