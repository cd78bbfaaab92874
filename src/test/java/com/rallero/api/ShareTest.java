/*
 * Checks chat translation, custom event forwarding and the gift-share flows against the backend
 * from SdkTestBase, reading each claim from the user/sendGift requests the server logs. Most tests
 * sign in first: savedAccount writes a device id file and a saved account, start runs init and
 * then auto login on a fresh activity, and heard is cleared so it holds only share results. Share
 * apps cannot run here, so each test hands the SDK their result directly: a Facebook result
 * intent, a Zalo broadcast, or an activity result after Robolectric's clock moves on. Each gift
 * type is claimed once, so a repeat yields 4005.
 */
package com.rallero.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.internal.NativeProtocol;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.weldeno.listener.*;
import com.weldeno.moduel.login.TipsDialog;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.SpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Translation, custom events, gift shares. The SDK's clock is Robolectric's. */
@Config(instrumentedPackages = "com.weldeno.")
public class ShareTest extends SdkTestBase {
    /**
     * Synchronized because listeners fire on other threads; entries are 'ok', '<code> <msg>', or a
     * bare message from the deprecated listeners.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept as a controller so tests can pause and resume the activity, which the Zalo share needs.
     */
    private ActivityController<Activity> game;
    /**
     * Shared listener for openGiftShare: 'ok' once the server accepts the claim, '<code> <msg>'
     * otherwise.
     */
    private final OnGiftShareListener gift = new OnGiftShareListener() {
        public void onSuccess() { heard.add("ok"); }
        public void onError(int code, String msg) { heard.add(code + " " + msg); }
    };

    /** A device that ran the game before (device id file), a saved account; returns its user id. */
    static String savedAccount(SdkTestBase t) {
        // Both the device file and the account are written before start runs init.
        FileUtil.saveDeviceFilePath(t.app, "dev-1");
        return t.saveAccount("fb-1");
    }

    /** The game starts: init, then auto login; what LoginCallBack hears goes to heard. */
    static ActivityController<Activity> start(SdkTestBase t, List<String> heard) {
        // The login count from earlier starts; the init wait below compares against it too, which
        // holds while every start adds one of each.
        int n = Collections.frequency(heard, "login");
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // initFinished records 'init' whatever needUpdate says.
        RalleRo.init(c.get(), t.app, RalleRo.LANDSCAPE, false, new InitCallBack() {
            public void updateDialogClosed() { }
            public void initFinished(boolean needUpdate) { heard.add("init"); }
        });
        t.waitFor(() -> Collections.frequency(heard, "init") > n);
        // Only success, exit and accountLogout are recorded; a failed login leaves the wait below
        // to time out after ten seconds.
        RalleRo.login(c.get(), new LoginCallBack() {
            public void failed(String msg) { }
            public void success(String n, String id, String t, boolean f, String e) { heard.add("login"); }
            public void exit() { heard.add("exit"); }
            public void accountLogout() { heard.add("accountLogout"); }
        }, true);
        t.waitFor(() -> Collections.frequency(heard, "login") > n);
        return c;
    }

    private Activity signIn() {
        savedAccount(this);
        game = start(this, heard);
        // Drops init and login so the share tests count only their own results.
        heard.clear();
        return game.get();
    }

    /**
     * The newest sendGift request; earlier ones stay in the server log.
     */
    private Map<String, String> lastGift() {
        List<Map<String, String>> r = server.requests("user/sendGift");
        return r.get(r.size() - 1);
    }


    /**
     * Advances Robolectric's main looper clock by ms and runs tasks due in that window; unlike
     * waitFor it does not wait for other threads.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void translationReachesTheGameWithItsChatId() throws Exception {
        // Content, language and ChatID, sent as the CustomDataValue string.
        JSONObject chat = new JSONObject().put("Content", "xin chao").put("Language", "en").put("ChatID", "c7");
        new ThirdPlatform().DealMessage(1000, new JSONObject().put("CustomDataType", "ChatTranslateEvents")
                .put("CustomDataValue", chat.toString()).toString());
        waitFor(() -> !PlatformInterface.messages.isEmpty());
        // The ChatID comes back unchanged and the content is prefixed by its language in brackets:
        // 'xin chao' with en becomes '[en] xin chao'.
        assertEquals("sendU3dMessage OnChatTranslate {\"ChatID\":\"c7\",\"Content\":\"[en] xin chao\"}",
                PlatformInterface.messages.get(0));

        // A refused translation reaches the listener with the server's code and message.
        RalleRo.getGoogleTranslate("hi", "", new OnGoogleTranslateListener() {
            // An empty target language gets code 4000 from the server.
            public void success(String src, String text) { heard.add(src + text); }
            public void failed(int code, String msg) { heard.add(code + " " + msg); }
        });
        waitFor(() -> !heard.isEmpty());
        assertEquals("4000 target language missing", heard.get(0));
    }

    @Test
    public void customEventReachesAdjustFirebaseAndServerLog() throws Exception {
        // appStartUp runs before sign-in.
        RalleRo.appStartUp(app);
        Activity a = signIn();
        // The Firebase key is sent with an escaped underscore; the log and server record both
        // expect plain lv_up.
        JSONObject keys = new JSONObject().put("ajEventKey", "abc123").put("fireBaseKey", "lv\\u005fup");
        String body = new JSONObject().put("CustomDataType", "VNCustomEvents").put("CustomDataValue", keys.toString()).toString();
        new ThirdPlatform().DealMessage(1000, body);
        // Lets the SDK handle the event before checking that nothing was sent.
        idle(100);
        // No role yet: no server log; not white-listed: no tips.
        assertTrue(server.requests("log/eventLog").isEmpty());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Entering role r-9 on s1 gives the next event a role to log with.
        RalleRo.enterGame(a, "s1", "S1", "r-9", "Hero", 3, null);
        waitFor(() -> !server.requests("game/enterGame").isEmpty());
        // Marks the device white-listed, which makes the event show its keys in a TipsDialog.
        SpUtil.putString(a, "muu_sdk_is_white", "1");
        // Cleared so the log check below sees only this event's hand-off lines.
        ShadowLog.clear();
        new ThirdPlatform().DealMessage(1000, body);
        waitFor(() -> !server.requests("log/eventLog").isEmpty());
        Map<String, String> log = server.requests("log/eventLog").get(0);
        // Event key and role id are joined to compare both at once.
        assertEquals("lv_up r-9", log.get("event_key") + " " + log.get("role_id"));
        // Adjust and Firebase have no service here: the hand-off to them.
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs, logs.contains("customAdjust:abc123") && logs.contains("customFirebase:lv_up"));
        TipsDialog tips = (TipsDialog) ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("Adjust event: abc123|Firebase event: lv_up",
                ((TextView) tips.findViewById(R.id.muu_tips_adjust_key)).getText() + "|"
                        + ((TextView) tips.findViewById(R.id.muu_tips_firebase_key)).getText());
    }

    @Test
    public void reviewClaimsGift14Once() {
        Activity a = signIn();
        // Play In-App Review fails on this host; the gift is claimed regardless.
        RalleRo.openGiftShare(0, a, "", "", gift);
        waitFor(() -> !heard.isEmpty());
        // Type 14 is refused because type 0 already claimed gift 14, as the gift_type check shows.
        RalleRo.openGiftShare(14, a, "", "", gift);
        waitFor(() -> heard.size() == 2);
        assertEquals("[ok, 4005 gift already claimed]", heard.toString());
        assertEquals("14", lastGift().get("gift_type"));
        // The deprecated goToComment claims gift 14 only for type 0.
        RalleRo.goToComment(a, 14, null);
        // Half a second of looper time lets any request start; the count staying at 2 shows
        // goToComment sent nothing.
        idle(500);
        assertEquals(2, server.requests("user/sendGift").size());
    }

    @Test
    public void facebookShareClaimsGift7WithThePostId() {
        Activity a = signIn();
        // Type 7 shares the link through Facebook, started for result.
        RalleRo.openGiftShare(7, a, "https://example.com/p", "", gift);
        idle(100);
        // Facebook's screen cannot run here: its result comes as FacebookActivity returns it.
        IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        // The post_id in the result is passed on to the server as the gift's post_id.
        Bundle posted = new Bundle();
        posted.putString("post_id", "post-42");
        // The result goes through RalleRo.handleActivityResult with the request code the SDK
        // launched with.
        RalleRo.handleActivityResult(a, NativeProtocol.createProtocolResultIntent(share.intent, posted, null),
                share.requestCode, Activity.RESULT_OK);
        waitFor(() -> !heard.isEmpty());
        assertEquals("ok", heard.get(0));
        assertEquals("7", lastGift().get("gift_type"));
        assertEquals("post-42", lastGift().get("post_id"));
        assertEquals("Shared successfully", ShadowToast.getTextOfLatestToast());

        // The deprecated form; a second post is refused.
        RalleRo.openFacebookShare(a, "https://example.com/p", new OnFacebookShareListener() {
            public void onSuccess() { heard.add("ok"); }
            public void onCancel() { heard.add("cancel"); }
            public void onError(String msg) { heard.add(msg); }
        });
        idle(100);
        share = shadowOf(a).getNextStartedActivityForResult();
        RalleRo.handleActivityResult(a, NativeProtocol.createProtocolResultIntent(share.intent, posted, null),
                share.requestCode, Activity.RESULT_OK);
        waitFor(() -> heard.size() == 2);
        // The deprecated listener gets code and message joined by a colon, unlike the
        // space-separated form of OnGiftShareListener.
        assertEquals("4005:gift already claimed", heard.get(1));

        // Facebook reports an error that carries no message.
        RalleRo.openGiftShare(7, a, "https://example.com/p", "", gift);
        idle(100);
        share = shadowOf(a).getNextStartedActivityForResult();
        // An error result whose description is removed below, so the SDK has no message to pass
        // on.
        Intent failed = NativeProtocol.createProtocolResultIntent(share.intent, null, new FacebookException("x"));
        failed.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS).getBundle(NativeProtocol.BRIDGE_ARG_ERROR_BUNDLE)
                .remove(NativeProtocol.BRIDGE_ARG_ERROR_DESCRIPTION);
        RalleRo.handleActivityResult(a, failed, share.requestCode, Activity.RESULT_OK);
        waitFor(() -> heard.size() == 3);
        // -1013 with the missing message printed as null.
        assertEquals("-1013 null", heard.get(2));
        assertEquals("Share failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zaloShareClaimsGift9ByBroadcastElseCancels() {
        Activity a = signIn();
        ResolveInfo zalo = new ResolveInfo(); // the Zalo app is installed
        zalo.activityInfo = new ActivityInfo();
        zalo.activityInfo.applicationInfo = new ApplicationInfo();
        // Activity and application info carry the same package name.
        zalo.activityInfo.packageName = zalo.activityInfo.applicationInfo.packageName = "com.zing.zalo";
        zalo.activityInfo.name = "Share";
        // Registers Zalo as the handler of a text/plain ACTION_SEND to its package, so the SDK
        // finds it installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setPackage("com.zing.zalo").setType("text/plain"), zalo);
        // Two identical shares: the first claims gift 9, the second is refused.
        for (int i = 0; i < 2; i++) {
            RalleRo.openGiftShare(9, a, "https://example.com/z", "play with me", gift);
            idle(10);
            // EXTRA_TEXT is the message, a newline, then the link.
            assertEquals("play with me\nhttps://example.com/z",
                    shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // The game is paused, as when Zalo comes to the front, before the result broadcast
            // arrives.
            game.pause();
            // error_code 0 with send_action 1 leads to a claim.
            app.sendBroadcast(new Intent("com.zing.zalo.shareFeedResultInfo")
                    .putExtra("result", "{\"error_code\":0,\"send_action\":1}"));
            // Copied into a final local for the lambda.
            final int n = i + 1;
            waitFor(() -> heard.size() == n);
            game.resume();
            // Resume and 600 ms of looper time let any resume handling finish before the next
            // share starts.
            idle(600);
        }
        assertEquals("[ok, 4005 gift already claimed]", heard.toString());
        assertEquals("9", lastGift().get("gift_type"));

        // No broadcast this time: pausing and resuming alone end in -1012 Share canceled, and no
        // third sendGift is sent.
        RalleRo.openGiftShare(9, a, "https://example.com/z", "", gift);
        idle(10);
        game.pause().resume();
        idle(600);
        assertEquals("-1012 Share canceled", heard.get(2));
        assertEquals(2, server.requests("user/sendGift").size());

        // The deprecated form claims at once.
        RalleRo.openZaloShare(a, "https://example.com/z", "", new OnZaloShareListener() {
            public void onSuccess() { heard.add("ok"); }
            public void onError(String msg) { heard.add(msg); }
        });
        // The deprecated form claims without waiting for a broadcast and sends the bare link as
        // EXTRA_TEXT.
        waitFor(() -> heard.size() == 4);
        assertEquals("4005:gift already claimed", heard.get(3));
        assertEquals("https://example.com/z", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browserShareOpensTheUrlAndClaimsItsGift() {
        Activity a = signIn();
        // Type 11 opens the URL in an ACTION_VIEW intent and claims at once.
        RalleRo.openGiftShare(11, a, "https://example.com/b", "", gift);
        waitFor(() -> !heard.isEmpty());
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/b", opened.getAction() + " " + opened.getDataString());
        assertEquals("ok", heard.get(0));
        assertEquals("11", lastGift().get("gift_type"));

        // openBrowser with 12 claims gift 12, so the following openGiftShare(12) is refused.
        RalleRo.openBrowser(a, "https://example.com/c", 12, new OnOpenBrowserListener() {
            public void onSuccess() { heard.add("ok"); }
            public void onFailed(int code, String msg) { heard.add(code + " " + msg); }
        });
        waitFor(() -> heard.size() == 2);
        RalleRo.openGiftShare(12, a, "https://example.com/c", "", gift);
        waitFor(() -> heard.size() == 3);
        assertEquals("[ok, ok, 4005 gift already claimed]", heard.toString());
        // The page for /c was opened.
        assertEquals("https://example.com/c", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void instagramShareClaimsGift15AfterThreeSecondsAway() throws Exception {
        Activity a = signIn();
        // Four bytes are written; the copy under cache share/ must have the same length.
        File image = new File(app.getFilesDir(), "poster.jpg");
        java.nio.file.Files.write(image.toPath(), new byte[]{1, 2, 3, 4});
        RalleRo.openGiftShare(15, a, image.getAbsolutePath(), "", gift);
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.instagram.android", share.intent.getPackage());
        // The image is copied to cache/share/share_image.jpg and offered through the app's
        // FileProvider URI.
        assertEquals("content://com.rallero.api.fileprovider/share/share_image.jpg",
                share.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(4, new File(app.getCacheDir(), "share/share_image.jpg").length());

        // Three seconds away before returning counts as a finished share, even with
        // RESULT_CANCELED.
        idle(3000);
        RalleRo.handleActivityResult(a, null, share.requestCode, Activity.RESULT_CANCELED);
        waitFor(() -> !heard.isEmpty());
        assertEquals("ok", heard.get(0));
        assertEquals("15", lastGift().get("gift_type"));

        // Back within three seconds: canceled, nothing claimed.
        RalleRo.openGiftShare(15, a, image.getAbsolutePath(), "", gift);
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Only two seconds pass, under the three needed for a claim.
        idle(2000);
        // Uses the SDK's own request code constant rather than one taken from the launch.
        RalleRo.handleActivityResult(a, null, RalleRo.REQUEST_SHARE_INSTAGRAM_CODE, Activity.RESULT_CANCELED);
        waitFor(() -> heard.size() == 2);
        assertEquals("-1012 Share canceled", heard.get(1));

        // An image that cannot be loaded.
        RalleRo.openGiftShare(15, a, new File(app.getFilesDir(), "none.jpg").getAbsolutePath(), "", gift);
        // A missing file fails with -1011 and no claim.
        waitFor(() -> heard.size() == 3);
        assertEquals("-1011 Could not load the image to share", heard.get(2));
        // Only the first Instagram share reached user/sendGift.
        assertEquals(1, server.requests("user/sendGift").size());
    }
}
