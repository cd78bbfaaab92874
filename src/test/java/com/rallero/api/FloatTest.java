/*
 * Robolectric tests of the floating icon the SDK adds to the game's window after login, and of the
 * account-center dialog fragment it opens. A test signs in a saved account and waits for the icon
 * to exist. It then taps, drags or touches the icon by dispatching events and idling the main
 * looper, and checks views by id in the decor view or the dialog. HiddenSplash is reset around
 * every test because the host config is static.
 */
package com.rallero.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.weldeno.base.MuuConsts;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.login.NoticeDialog;
import com.weldeno.muufloat.MuuFloat;
import com.weldeno.ui.widget.CustomerPorSdkDialog;
import com.weldeno.ui.widget.CustomerSdkDialog;
import com.weldeno.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The float icon after login and the account center it opens. */
public class FloatTest extends SdkTestBase {

    /**
     * The activity the icon is attached to; each sign-in sets it.
     */
    private Activity game;

    /** The host's config outlives a test. */
    @Before
    @After
    public void forgetHostConfig() {
        // Runs at both ends, so even a test that failed leaves HiddenSplash null for the next one.
        PlatformInterface.SetDodSdkCfg("HiddenSplash", null);
    }

    /** A returning player signs in (RalleRo.login); the session orientation is the one init keeps. */
    private void signIn(int orientation) {
        game = startActivity();
        // init comes first so the session holds the orientation. The stored users are then copied
        // into the session before login is asked to sign in automatically.
        SdkSession.init(game, orientation);
        saveAccount("fb-float");
        SdkSession.getInstance().saveUserList(UserDBHelper.getUserList(app));
        RalleRo.login(game, new LoginTest.Calls(), true);
        // The icon appears only after the login answer, so this wait also covers the login.
        waitFor(() -> icon() != null);
    }

    private View icon() {
        // Null once the icon is removed, which the close-area and switch-account tests rely on.
        return MuuFloat.getFloatView(MuuConsts.FLOAT_TAG_GAME_ICON);
    }

    private void tap(View v) {
        // 600 ms first let the tap through the click debounce; idle() then runs what the click
        // posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(v.performClick());
        shadowOf(getMainLooper()).idle();
    }

    private DialogFragment accountCenter() {
        // The account center is the fragment tagged "android"; this is null while none is shown.
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("android");
    }

    @Test
    public void iconAfterLoginOpensAccountCenterWhoseSwitchAccountReachesGame() {
        server.setInit("hint", "Tap for help");
        server.setInit("notice", "Welcome");
        setMeta("SDK_Arraignment", "2");
        PlatformInterface.SetDodSdkCfg("HiddenSplash", "1");
        saveAccount("fb-float");
        game = startActivity();
        ThirdPlatform platform = new ThirdPlatform();
        platform.initWithInstance(game, null);
        // With these settings, init through ThirdPlatform shows the NoticeDialog, and the test
        // waits for it before logging in.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        platform.login();
        waitFor(() -> icon() != null);

        // The icon's root view sits directly in the game window's decor view.
        assertSame(game.getWindow().getDecorView(), icon().getParent().getParent());
        TextView hint = icon().findViewById(R.id.hint_content);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Tap for help", hint.getText().toString());
        ImageView logo = icon().findViewById(R.id.float_window_logo_img);
        // Checks which drawable resource the logo image was created from.
        assertEquals(R.drawable.ch_float_logo_img_3, shadowOf(logo.getDrawable()).getCreatedFromResId());

        tap(logo);
        DialogFragment center = accountCenter();
        // A landscape session gets the plain CustomerSdkDialog, not its portrait subclass, and the
        // icon is hidden while the dialog shows.
        assertTrue(center instanceof CustomerSdkDialog && !(center instanceof CustomerPorSdkDialog));
        assertEquals(View.GONE, ((View) icon().getParent()).getVisibility());

        tap(center.getDialog().findViewById(R.id.customer_switch_account_btn));
        // Switching account both tells the game (PlatformToGameLogout) and sends exactly one
        // logout request; the icon is then gone.
        waitFor(() -> PlatformInterface.messages.contains("PlatformToGameLogout")
                && server.requests("login/userLogout").size() == 1);
        assertNull(icon());
    }

    private void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the root view's frame; the event is recycled after dispatch, and the
        // looper is idled so posted work runs.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void dragShowsCloseAreaAndOnlyReleaseOnItRemovesIcon() {
        signIn(RalleRo.LANDSCAPE);
        View root = (View) icon().getParent();
        View decor = game.getWindow().getDecorView();

        touch(root, MotionEvent.ACTION_DOWN, 10, 360);
        // A move of 70 px across and 60 px up counts as a drag and shows the close area.
        touch(root, MotionEvent.ACTION_MOVE, 80, 300);
        assertNotNull("close area", decor.findViewById(R.id.float_bottom_close_tv));
        touch(root, MotionEvent.ACTION_UP, 80, 300);
        assertNull(decor.findViewById(R.id.float_bottom_close_tv));
        assertNotNull("kept", icon());
        // Released away from the close area, the icon stays and ends at the left edge, x 0.
        assertEquals(0f, root.getX(), 0f);
        assertNull("a drag is no tap", accountCenter());

        // Ten pixels above the bottom of the decor view, inside the close area.
        float bottom = decor.getHeight() - 10;
        touch(root, MotionEvent.ACTION_DOWN, 10, 300);
        touch(root, MotionEvent.ACTION_MOVE, 80, 200);
        touch(root, MotionEvent.ACTION_MOVE, 100, bottom);
        TextView closeTv = decor.findViewById(R.id.float_bottom_close_tv);
        // While the finger is over the close area, its text takes the click colour.
        assertEquals(game.getColor(R.color.muu_color_tv_click), closeTv.getCurrentTextColor());
        touch(root, MotionEvent.ACTION_UP, 100, bottom);
        assertNull("released on the close area", icon());
        assertNull(decor.findViewById(R.id.float_bottom_close_tv));
    }

    @Test
    public void setFloatToShowBringsFadedIconBack() {
        SpUtil.putString(app, MuuConsts.SP_HINT_CONTENT, "Gift today");
        signIn(RalleRo.LANDSCAPE);
        View hint = icon().findViewById(R.id.hint_content);
        // After 6 s without touch the icon fades to half alpha and hides the hint saved under
        // SP_HINT_CONTENT before sign-in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0.5f, icon().getAlpha(), 0f);
        assertEquals(View.GONE, hint.getVisibility());

        // Restores full alpha and shows the hint again.
        RalleRo.setFloatToShow();
        shadowOf(getMainLooper()).idle();
        assertEquals(1f, icon().getAlpha(), 0f);
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void portraitAccountCenterRealNamePageSubmitsAndReturnsToPageZero() {
        signIn(RalleRo.PORTRAIT);
        tap(icon().findViewById(R.id.float_window_logo_img));
        DialogFragment center = accountCenter();
        // A portrait session gets the portrait subclass.
        assertTrue(center instanceof CustomerPorSdkDialog);
        View d = center.getDialog().getWindow().getDecorView();

        tap(d.findViewById(R.id.customer_real_name_btn));
        assertEquals(View.GONE, d.findViewById(R.id.customer_account_page).getVisibility());
        // The form is closed before the code's answer comes: the answer starts nothing on it.
        ((TextView) d.findViewById(R.id.edti_phonenumber)).setText("912345678");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        d.findViewById(R.id.send_verify_btn_tv).performClick();
        // advanceBy only moves the clock, so the back tap passes the debounce while the code's
        // answer is still queued.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        d.findViewById(R.id.bind_mobile_linear_layout_back).performClick();
        waitFor(() -> "The verification code has been sent by SMS".equals(ShadowToast.getTextOfLatestToast()));
        // Back returned the center to its account page.
        assertEquals(View.VISIBLE, d.findViewById(R.id.customer_account_page).getVisibility());

        tap(d.findViewById(R.id.customer_real_name_btn));
        ((TextView) d.findViewById(R.id.edit_name)).setText("Nguyen An");
        ((TextView) d.findViewById(R.id.edit_date)).setText("05/03/2000");
        d.findViewById(R.id.maleRadioButton).performClick();
        ((TextView) d.findViewById(R.id.edti_phonenumber)).setText("912345678");
        tap(d.findViewById(R.id.send_verify_btn_tv));
        waitFor(() -> !d.findViewById(R.id.send_verify_btn_tv).isEnabled()); // the answer starts the countdown
        ((TextView) d.findViewById(R.id.edit_verify_code)).setText(server.smsCode("84", "912345678"));
        tap(d.findViewById(R.id.confirm_btn_tv));
        waitFor(() -> MuuInstance.getInstance().getCertInfoBean() != null);

        // The server gets year-month-day, converted from the typed 05/03/2000.
        assertEquals("2000-03-05", server.requests("user/realName").get(0).get("birth"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.customer_account_page).getVisibility());
        // After a submit the center returns to page zero: account page shown, page container
        // hidden.
        assertEquals(View.GONE, d.findViewById(R.id.customer_page_container).getVisibility());

        tap(d.findViewById(R.id.customer_close_btn));
        // Closing the center brings the icon back.
        assertEquals(View.VISIBLE, ((View) icon().getParent()).getVisibility());
    }
}
