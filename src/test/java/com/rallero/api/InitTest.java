/*
 * Checks SDK start-up and init on Robolectric against the backend stub: appStartUp's crash
 * handler, Firebase, Zalo and FCM token storage, then init's device activation, server flags,
 * update and notice dialogs, heartbeats, the no-network path, the language and theme helpers, and
 * minors' online timing tied to the process lifecycle. Init tests pass the shared callBack to
 * RalleRo.init and wait until finished holds the needUpdate value. The stub's sdk/init answer is
 * set with server.setInit before init runs, and its v_ctrl bits end up as the SharedPreferences
 * flags that assertFlags reads.
 */
package com.rallero.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.provider.Settings;
import androidx.appcompat.view.ContextThemeWrapper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galrodex.thirdPlatform.ThirdPlatform;
import com.weldeno.base.MuuConsts;
import com.weldeno.bean.CertInfoBean;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.login.NoticeDialog;
import com.weldeno.muufloat.MuuFloat;
import com.weldeno.muufloat.utils.LifecycleUtils;
import com.weldeno.service.MuuFirebaseMessagingService;
import com.weldeno.ui.widget.CHAlertDialog;
import com.weldeno.utils.CrashHandler;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.GameOnlineTimeManager;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.SpUtil;
import com.google.firebase.FirebaseApp;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Start-up, init, helpers and background parts. */
public class InitTest extends SdkTestBase {

    /**
     * One entry per initFinished call, holding needUpdate; tests wait until it is non-empty and
     * then check it holds exactly one value.
     */
    private final List<Boolean> finished = new ArrayList<>();

    private final InitCallBack callBack = new InitCallBack() {
        @Override
        public void updateDialogClosed() {
        }

        @Override
        public void initFinished(boolean needUpdate) {
            finished.add(needUpdate);
        }
    };

    @Test
    public void appStartUpInstallsCrashHandlerFirebaseAdjustZaloAndTokenService() throws Exception {
        // The JVM-wide default handler is swapped for a recording one so the crash handler
        // installed by appStartUp has a previous handler to pass crashes to; the original is
        // restored before the FCM part.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Cleared first so the next assertion proves appStartUp stores the app.
        MuuInstance.getInstance().setApp(null);

        RalleRo.appStartUp(app);

        assertSame(app, MuuInstance.getInstance().getApp());
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals(app.getString(R.string.zalo_app_id), ZaloSDK.Instance.getAppID());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Checked by identity: appStartUp made CrashHandler's singleton the default handler.
        assertSame(CrashHandler.getInstance(), handler);
        RuntimeException crash = new RuntimeException("boom-42");
        // Called directly on the test thread; the handler writes the message into the log file
        // under filesDir and then hands the same throwable on, so passedOn holds exactly crash.
        handler.uncaughtException(Thread.currentThread(), crash);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), FileUtil.LOG_FILE_NAME).toPath()));
        assertTrue(log.contains("boom-42"));
        assertEquals(List.of(crash), passedOn);
        Thread.setDefaultUncaughtExceptionHandler(original);

        // A refreshed FCM token reaches AdjustMgr (the system creates the service).
        MuuFirebaseMessagingService service = Robolectric.buildService(MuuFirebaseMessagingService.class).create().get();
        // onNewToken stores the token under SP_MUU_FCM_TOKEN.
        service.onNewToken("fcm-token-7");
        assertEquals("fcm-token-7", SpUtil.getString(app, MuuConsts.SP_MUU_FCM_TOKEN, ""));
    }

    @Test
    public void initFirstRunThenSavedDeviceWithChangedServerAnswer() {
        // The device number sent to the server is the MD5 hex of this Android id, computed below
        // with md5.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // assertFlags below shows bits 1 and 16 setting the heartbeat and Google login flags, with
        // coupon, log and 18+ left at 0.
        server.setInit("v_ctrl", 1 | 16);
        server.setInit("apk_url", "https://update.example/game.apk");
        server.setInit("version_state", "Bug fixes");
        server.setInit("notice", "Server maintenance at 3:00");
        server.setInit("payment_url", "https://pay.example/1");
        Activity activity = startActivity();
        // LifecycleUtils already tracks the started activity as the top one.
        assertSame(activity, LifecycleUtils.getTopActivity());

        RalleRo.init(activity, app, RalleRo.LANDSCAPE, true, callBack);
        // The answer carries an apk_url, and init reports needUpdate true.
        waitFor(() -> !finished.isEmpty());

        assertEquals(List.of(true), finished);
        // First run on this device: one activation request carrying the device number, and the raw
        // Android id saved to the device file.
        assertEquals(1, server.requests("stat/deviceActive").size());
        String deviceNo = md5("android-id-1");
        assertEquals(deviceNo, server.requests("stat/deviceActive").get(0).get("dn"));
        assertEquals("android-id-1", FileUtil.readDeviceFile(app));
        assertEquals(deviceNo, server.requests("sdk/init").get(0).get("device_no"));
        assertFlags(1, 0, 0, 0, 1);
        // The payment url from the init answer is kept in SharedPreferences.
        assertEquals("https://pay.example/1", SpUtil.getString(app, MuuConsts.SP_PAYMENT_URL, ""));
        assertFalse(splash().isShowing());
        // The update dialog shows version_state; its OK starts an activity whose data is apk_url.
        CHAlertDialog update = shown(CHAlertDialog.class).get(0);
        assertEquals("Bug fixes", text(update, "ch_alert_content"));
        update.findViewById(id("ch_alert_ok")).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://update.example/game.apk", browser.getDataString());
        assertEquals("Server maintenance at 3:00", text(shown(NoticeDialog.class).get(0), "muu_notice_content"));
        // The device heartbeat started by init beats once a minute.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> !server.requests("stat/heartbeat").isEmpty());

        // Second start through the platform plug-in: saved device id, changed answer, no dialogs.
        server.setInit("v_ctrl", 2 | 4 | 8);
        server.setInit("apk_url", "");
        server.setInit("notice", "");
        // Clears Robolectric's dialog record so shown() and splash() see only dialogs of the
        // second start.
        ShadowDialog.reset();
        Activity game = startActivity();
        new ThirdPlatform().initWithInstance(game, null);
        // The second init is done when the stub has two sdk/init requests and a splash from this
        // start has closed.
        waitFor(() -> server.requests("sdk/init").size() == 2 && splash() != null && !splash().isShowing());

        // The saved device id means no second activation, and init carries the same device number.
        assertEquals(1, server.requests("stat/deviceActive").size());
        assertEquals(deviceNo, server.requests("sdk/init").get(1).get("device_no"));
        // v_ctrl 2|4|8 sets the coupon, log and 18+ flags; heartbeat and Google drop back to 0.
        assertFlags(0, 1, 1, 1, 0);
        // An empty apk_url and an empty notice show neither the update dialog nor the notice.
        assertTrue(shown(CHAlertDialog.class).isEmpty());
        assertTrue(shown(NoticeDialog.class).isEmpty());
        assertNull(MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_18)); // flagged, but not Vietnamese
    }

    @Test
    public void initWithoutNetworkAndMetaDataToastsLogsAndGoesOn() {
        // A null active network makes init toast "Network unavailable"; init still sends one
        // sdk/init to the stub and finishes with false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // MG_AppID as "0" in the manifest meta-data makes LocalDataLoader log a line naming that
        // key.
        setMeta("MG_AppID", "0");
        ShadowLog.clear();

        RalleRo.init(startActivity(), app, RalleRo.PORTRAIT, false, callBack);
        waitFor(() -> !finished.isEmpty());

        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("LocalDataLoader").stream()
                .anyMatch(l -> l.msg.contains("MG_AppID")));
        assertEquals(List.of(false), finished);
        assertEquals(1, server.requests("sdk/init").size());
    }

    @Test
    public void helpersFollowSdkLanguageAndTheme() {
        Activity activity = startActivity();
        SdkSession.init(activity);
        // Only uiMode is set on the passed configuration; the result keeps it and takes densityDpi
        // from the app's resources.
        Configuration config = new Configuration();
        config.uiMode = Configuration.UI_MODE_NIGHT_YES;
        Configuration result = RalleRo.getConfiguration(config);
        assertEquals(app.getResources().getConfiguration().densityDpi, result.densityDpi);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, result.uiMode);

        // The wrapper takes its locale from the SDK_Language meta-data and uses the empty
        // AppCompat theme.
        setMeta("SDK_Language", "vi");
        ContextThemeWrapper wrapper = RalleRo.getContextThemeWrapper(activity);
        assertEquals(R.style.Theme_AppCompat_Empty, wrapper.getThemeResId());
        assertEquals("vi", wrapper.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Locale system = LanguageUtils.getSystemPreferredLanguage();
        // The system language string is the language and country joined by three underscores.
        assertEquals(system.getLanguage() + "___" + system.getCountry(), RalleRo.getSystemLanguage());
        setMeta("SDK_Language", "th");
        // applyLanguage changes the app's own resource configuration to SDK_Language.
        LanguageUtils.applyLanguage(app);
        assertEquals("th", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        setMeta("SDK_Language", "xx");
        // An unknown code such as "xx" falls back to the system preferred locale.
        Context base = LanguageUtils.attachBaseContext(app);
        assertEquals(system, base.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    @Config(qualifiers = "vi-rVN")
    public void signedInMinorHeartbeatAndTimingFollowTheProcess() throws Exception {
        // The vi-rVN qualifier makes the device Vietnamese, so with v_ctrl bit 8 init shows the
        // 18+ float that initFirstRunThenSavedDeviceWithChangedServerAnswer does not get.
        String userId = saveAccount("fb-minor");
        server.setInit("v_ctrl", 1 | 8 | 32);
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RalleRo.init(activity, app, RalleRo.LANDSCAPE, false, callBack);
        waitFor(() -> !finished.isEmpty());
        // Vietnamese with the 18+ flag: the age-rating float shows the server's minimum age.
        ImageView logo = MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_18).findViewById(R.id.float_window_logo_img);
        assertEquals(R.drawable.arraign_float_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
        List<String> ids = new ArrayList<>();
        // The saved account lets login succeed without UI; only the user id is kept.
        RalleRo.login(activity, new LoginCallBack() {
            @Override
            public void failed(String msg) {
            }

            @Override
            public void success(String name, String id, String token, boolean freeCaptcha, String extra) {
                ids.add(id);
            }

            @Override
            public void exit() {
            }

            @Override
            public void accountLogout() {
            }
        }, true);
        waitFor(() -> !ids.isEmpty());
        // The user heartbeat is on (muu_heart_ctrl from v_ctrl bit 1).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> !server.requests("user/heart").isEmpty());
        // The user heartbeat request carries the signed-in user's id.
        assertEquals(userId, server.requests("user/heart").get(0).get("userid"));

        // The server certified this player as a minor.
        MuuInstance.getInstance().setCertRealName(true);
        CertInfoBean cert = new CertInfoBean();
        // A birth year ten years back makes the certified player a minor.
        cert.setBirth((java.time.LocalDate.now().getYear() - 10) + "-01-01");
        MuuInstance.getInstance().setCertInfoBean(cert);
        // The process lifecycle is driven by hand after the certification is set: ON_START lets
        // the user's online time run and ON_STOP halts it, checked after each event.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(timing(userId));
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(timing(userId));
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(timing(userId));
    }

    /** Whether the minors' online time of the user is running (its remaining time goes down). */
    private boolean timing(String userId) throws InterruptedException {
        // Two readings 30 ms apart; a lower second value means the clock is running.
        long before = GameOnlineTimeManager.getInstance().getRemainingTime(app, userId);
        Thread.sleep(30);
        return GameOnlineTimeManager.getInstance().getRemainingTime(app, userId) < before;
    }

    private void assertFlags(int heart, int coupon, int log, int float18, int google) {
        // -1 as default tells a missing key apart from a stored 0.
        assertEquals(heart, SpUtil.getInt(app, "muu_heart_ctrl", -1));
        assertEquals(coupon, SpUtil.getInt(app, MuuConsts.SP_COUPON_LIST_CTRL, -1));
        assertEquals(log, SpUtil.getInt(app, MuuConsts.SP_UPLOAD_LOG, -1));
        assertEquals(float18, SpUtil.getInt(app, MuuConsts.SP_ARRAIGN_SWITCH, -1));
        assertEquals(google, SpUtil.getInt(app, MuuConsts.SP_GOOGLE_LOGIN, -1));
    }

    private Dialog splash() {
        // The splash is taken to be the first shown AlertDialog in Robolectric's record, or null
        // when none has been shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog)
                .findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private <T extends Dialog> List<T> shown(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count; the unchecked cast holds because isInstance was
            // checked.
            if (type.isInstance(d) && d.isShowing()) list.add((T) d);
        }
        return list;
    }

    private String text(Dialog dialog, String idName) {
        return ((TextView) dialog.findViewById(id(idName))).getText().toString();
    }

    private int id(String name) {
        // Looks the id up by name at run time; getIdentifier returns 0 for an unknown name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 32 characters, the form
            // the device number takes in the requests.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failures become AssertionError so callers need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }
}
