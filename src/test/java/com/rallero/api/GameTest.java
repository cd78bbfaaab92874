/*
 * Drives the SDK's in-game flows on Robolectric against the backend stub held in server: entering
 * a game, level reports, the exit dialog, the daily online-time record and game-log uploads. Every
 * test except the game-log one first runs start(), which opens an activity and goes through
 * signIn: role fields, ThirdPlatform init, then auto login of a saved account. Callbacks append
 * plain strings to heard. Tests either poll heard with waitFor or advance the paused main looper
 * with idle, so each step is act, then wait or idle, then assert.
 */
package com.rallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.weldeno.base.MuuConsts;
import com.weldeno.listener.OnEventListener;
import com.weldeno.local.SdkSession;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Enter game, level up, exit dialog, game log. */
public class GameTest extends SdkTestBase {

    /**
     * One platform per test; signIn initializes it, and exitGame and DealMessage later call into
     * the same object.
     */
    private final ThirdPlatform platform = new ThirdPlatform();
    private Activity game;
    private String userId;
    /**
     * Holds entries such as "success", "exit", "level ok" or "failed <msg>" appended by callbacks;
     * it is a synchronized list because waitFor reads it while callbacks add to it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** The game's start: a saved player, ThirdPlatform init and its auto login. */
    static String signIn(SdkTestBase t, ThirdPlatform platform, Activity game) {
        // This saved account is what login() below signs in without UI; its id is returned so
        // tests can look up the role the server keeps under it.
        String userId = t.saveAccount("fb-player");
        // Role values set before init are what the platform reports on entering: in
        // levelUpReachesServerOnlyAfterEntering, DealMessage(12) creates role-1 on server s1 from
        // them.
        PlatformInterface.setRoleID("role-1");
        PlatformInterface.setRoleName("Hero");
        PlatformInterface.setLevel("3");
        PlatformInterface.setAreaID("s1");
        PlatformInterface.setAreaName("Server 1");
        platform.initWithInstance(game, null);
        // Init ends (sdk/init answer stored) when the splash goes.
        t.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // login() is called only after init has ended; the next wait returns once the session
        // reports a signed-in user.
        platform.login();
        t.waitFor(() -> SdkSession.getInstance().isLogin());
        return userId;
    }

    static void idle(long millis) {
        // Robolectric keeps the main looper paused; advancing it by millis runs every task posted
        // with a delay up to that time, which is how tests reach delayed exits and one-minute
        // timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Dialog dialog, int id) {
        // performClick runs the view's click listener at once on the test thread.
        dialog.findViewById(id).performClick();
    }

    static String text(Dialog dialog, int id) {
        // The view with that id must be a TextView; an id missing from the dialog gives null and a
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void start() {
        // Both fields are set here and read later, so any test that uses game or userId calls
        // start() first.
        game = startActivity();
        userId = signIn(this, platform, game);
    }

    private EnterGameCallBack enterCallBack() {
        // Each method only records a word in heard; tests check which words arrived and how many.
        return new EnterGameCallBack() {
            @Override
            public void success() {
                heard.add("success");
            }

            @Override
            public void exit() {
                heard.add("exit");
            }
        };
    }

    private GameCallBack levelCallBack() {
        // failed keeps the server message after "failed ", so a test can compare the whole text.
        return new GameCallBack() {
            @Override
            public void failed(String msg) {
                heard.add("failed " + msg);
            }

            @Override
            public void success() {
                heard.add("level ok");
            }
        };
    }

    /** The server refuses the enter; returns the retry dialog then shown. */
    private Dialog refusedEnter() {
        // failNext affects only the next game/enterGame call, answering 500 with "server busy";
        // the retry that follows gets the stub's normal answer.
        server.failNext("game/enterGame", 500, "server busy");
        RalleRo.enterGame(game, "s1", "Server 1", "role-1", "Hero", 3, enterCallBack());
        // The wait ends on a showing dialog that has the alert title view, which tells the retry
        // dialog apart from the splash left from init.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ch_alert_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void enterGameKeepsRoleAndServerHoldsIt() {
        start();
        // Level 3 goes in as an int and is read back from the server as the string "3".
        RalleRo.enterGame(game, "s1", "Server 1", "role-1", "Hero", 3, enterCallBack());
        waitFor(() -> heard.contains("success"));
        // The session keeps the entered role as game info, while the server separately stores
        // name, level and server name for the user's role.
        assertEquals("role-1", SdkSession.getInstance().getGameInfo().roleId);
        Map<String, String> role = server.role(userId, "s1", "role-1");
        assertEquals("Hero", role.get("role_name"));
        assertEquals("3", role.get("role_level"));
        assertEquals("Server 1", role.get("server_name"));
    }

    @Test
    public void refusedEnterShowsRetryDialogAndRetrySucceeds() {
        start();
        Dialog retry = refusedEnter();
        assertEquals("Could not enter the game", text(retry, R.id.ch_alert_title));
        assertEquals("Entering the game failed: server busy", text(retry, R.id.ch_alert_content));
        // Nothing reaches the game while the retry dialog waits for a choice.
        assertTrue(heard.isEmpty());
        click(retry, R.id.ch_alert_ok);
        waitFor(() -> heard.contains("success"));
        assertFalse(retry.isShowing());
        // The server counts one enter for the role, so the refused try left no count.
        assertEquals("1", server.role(userId, "s1", "role-1").get("enter_count"));
    }

    @Test
    public void refusedEnterCancelledGoesThroughExitDialogToExit() {
        start();
        Dialog retry = refusedEnter();
        click(retry, R.id.ch_alert_cancel);
        // Cancel on the retry dialog opens a second dialog, the exit dialog, which becomes the
        // latest one.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit != retry && exit.isShowing());
        click(exit, R.id.ch_dialog_logout_ok);
        // The exit callback runs on a delay, so the looper is advanced before heard is read; heard
        // then holds exactly one "exit" and the session token is gone.
        idle(600);
        assertEquals(Collections.singletonList("exit"), heard);
        assertFalse(retry.isShowing());
        assertNull(SdkSession.getInstance().getToken());
    }

    @Test
    public void levelUpReachesServerOnlyAfterEntering() {
        start();
        // RalleRo.updateLevel before any enter: the server knows no such role.
        RalleRo.updateLevel("Hero", 5, levelCallBack());
        // Before any enter the server refuses the level with "role has not entered the game",
        // which reaches failed unchanged.
        waitFor(() -> !heard.isEmpty());
        assertEquals("failed role has not entered the game", heard.get(0));
        // ThirdPlatform sends nothing for DealMessage(5) before DealMessage(12).
        assertEquals("yes", app.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("isFirstEnterGame", "yes"));
        platform.DealMessage(5, "");
        platform.DealMessage(12, "");
        // DealMessage(12) enters the game with the role from signIn; once the server has that
        // role, exactly one level-up request has arrived and isFirstEnterGame has become "no".
        waitFor(() -> server.role(userId, "s1", "role-1") != null);
        assertEquals(1, server.requests("game/levelUp").size());
        assertEquals("no", app.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("isFirstEnterGame", "yes"));

        // After entering, updateLevel goes through and the server stores 9.
        RalleRo.updateLevel("Hero", 9, levelCallBack());
        waitFor(() -> heard.contains("level ok"));
        assertEquals("9", server.role(userId, "s1", "role-1").get("role_level"));
        // The level sent by DealMessage(5) follows PlatformInterface, so setting 10 and sending 5
        // again brings the server to 10.
        PlatformInterface.setLevel("10");
        platform.DealMessage(5, "");
        waitFor(() -> "10".equals(server.role(userId, "s1", "role-1").get("role_level")));
    }

    @Test
    public void dailyOnlineCounterRollsOverAtNewDate() {
        start();
        // The record is three fields joined by "@@": a count that grows by 60 each minute, a date
        // and a flag.
        String today = TimeUtils.getTimeString();
        // The stored date is not today, so the first minute after entering starts a fresh record:
        // 61 s later it reads 60 with today's date and false, not 1260.
        SpUtil.putString(app, MuuConsts.CORE_INFO, "1200@@2000-01-01@@false");
        RalleRo.enterGame(game, "s1", "Server 1", "role-1", "Hero", 3, enterCallBack());
        waitFor(() -> heard.contains("success"));
        idle(61000);
        assertEquals("60@@" + today + "@@false", SpUtil.getString(app, MuuConsts.CORE_INFO, ""));
        // One more minute adds 60, giving 120.
        idle(60000);
        assertEquals("120@@" + today + "@@false", SpUtil.getString(app, MuuConsts.CORE_INFO, ""));
        // The exit dialog rolls a stale record over too.
        SpUtil.putString(app, MuuConsts.CORE_INFO, "900@@2000-01-01@@true");
        // Opening the exit dialog resets a record with an old date to 0, today and false, dropping
        // both the count 900 and the true flag.
        RalleRo.handleBackAction(game, null);
        assertEquals("0@@" + today + "@@false", SpUtil.getString(app, MuuConsts.CORE_INFO, ""));
    }

    @Test
    public void exitConfirmRunsGameExitClearsSessionAndLogsWithFlag() {
        // InitTest's assertFlags shows v_ctrl bit 4 becoming SP_UPLOAD_LOG, which lets game logs
        // be sent.
        server.setInit("v_ctrl", 4); // the log flag
        start();
        platform.exitGame();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        click(exit, R.id.ch_dialog_logout_ok);
        // Confirm closes the dialog at once, but "OnPlatformExit false" reaches the game only
        // after the looper moves 600 ms.
        assertFalse(exit.isShowing());
        assertFalse(PlatformInterface.messages.contains("OnPlatformExit false"));
        idle(600);
        assertTrue(PlatformInterface.messages.contains("OnPlatformExit false"));
        assertNull(SdkSession.getInstance().getCurrentUserId());
        // The confirm flow sends three game logs and one logout request; both counts are awaited
        // since they arrive after the click returns.
        waitFor(() -> server.requests("log/gameLog").size() == 3 && server.requests("login/userLogout").size() == 1);
        List<String> events = new ArrayList<>();
        for (Map<String, String> r : server.requests("log/gameLog")) {
            events.add(r.get("event"));
        }
        // Sorted because the three log requests may arrive in any order; the check is on which
        // events were sent.
        Collections.sort(events);
        assertEquals(Arrays.asList("close_exit_dialog", "exit_app", "open_exit_dialog"), events);
    }

    @Test
    public void exitCancelKeepsGameAndSessionAndFiveTapsShowEgg() throws Exception {
        start();
        // Kept to show that Cancel leaves the session token as it was.
        String token = SdkSession.getInstance().getToken();
        platform.exitGame();
        Dialog exit = ShadowDialog.getLatestDialog();
        idle(1000); // a device's uptime is past the 800 ms tap window
        // Four taps on the content text leave the exit dialog as the latest; the fifth opens an
        // AlertDialog whose message holds the SDK version, device number and user id.
        for (int i = 0; i < 4; i++) {
            click(exit, R.id.ch_dialog_logout_content);
        }
        assertTrue(ShadowDialog.getLatestDialog() == exit);
        click(exit, R.id.ch_dialog_logout_content);
        AlertDialog egg = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = shadowOf(egg).getMessage().toString();
        assertTrue(msg, msg.contains(SdkSession.getInstance().getSdkVersion())
                && msg.contains(SdkSession.getInstance().getDeviceNo()) && msg.contains(userId));
        // Cancel closes the dialog; the looper passes the exit delay, real time passes, and the
        // looper runs once more before the checks.
        click(exit, R.id.ch_dialog_logout_cancel);
        idle(600);
        Thread.sleep(200);
        idle(10);
        assertFalse(exit.isShowing());
        // Cancel sends nothing: no exit callback, no logout request and no game log, and the token
        // is unchanged.
        assertFalse(PlatformInterface.messages.contains("OnPlatformExit false"));
        assertEquals(token, SdkSession.getInstance().getToken());
        assertTrue(server.requests("login/userLogout").isEmpty());
        assertTrue(server.requests("log/gameLog").isEmpty());
    }

    @Test
    public void gameLogGoesUpOnlyWithFlag() {
        OnEventListener listener = new OnEventListener() {
            @Override
            public void onSuccess() {
                heard.add("ok");
            }

            @Override
            public void onFailed(int code, String msg) {
                heard.add(code + " " + msg);
            }
        };
        // SP_UPLOAD_LOG is not set yet, so this first event is not sent: the single request that
        // arrives carries stage 2.
        RalleRo.EventGameLog("level_start", "{\"stage\":1}", listener);
        idle(100);
        // With the flag at 1 the next event is uploaded and onSuccess adds "ok".
        SpUtil.putInt(app, MuuConsts.SP_UPLOAD_LOG, 1);
        RalleRo.EventGameLog("level_start", "{\"stage\":2}", listener);
        waitFor(() -> heard.contains("ok"));
        List<Map<String, String>> sent = server.requests("log/gameLog");
        assertEquals(1, sent.size());
        assertEquals("level_start", sent.get(0).get("event"));
        assertEquals("{\"stage\":2}", sent.get(0).get("content"));
        // A refused upload reaches onFailed with the server's code and message, recorded as "500
        // log store down".
        server.failNext("log/gameLog", 500, "log store down");
        RalleRo.EventGameLog("level_start", "{}", listener);
        waitFor(() -> heard.size() == 2);
        assertEquals("500 log store down", heard.get(1));
    }
}
