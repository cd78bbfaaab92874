/*
 * Robolectric tests of the real-name certification dialog, the minors' hour-a-day limit and the
 * coupon list, run against the test server. The main looper is advanced by hand, so timers fire
 * exactly when a test says. Each test signs in through ShareTest's helpers, fills dialog views by
 * id, reads SMS codes straight from the server, and waits on toasts or dialog state. Callback tags
 * from the SDK land in heard, so a test can wait for a logout or an exit.
 */
package com.rallero.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldeno.bean.CertInfoBean;
import com.weldeno.http.IRequestListener;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.CouponDialog;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.email.EmailRequestApi;
import com.weldeno.moduel.login.OnlineTimeOutTipsDialog;
import com.weldeno.moduel.login.RealCertificationDialog;
import com.weldeno.utils.SpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Real-name certification, minors' hour a day, coupons; the SDK's clock is Robolectric's. */
@Config(qualifiers = "vi-rVN", instrumentedPackages = "com.weldeno.")
public class CertTest extends SdkTestBase {
    /**
     * One hour in milliseconds: the daily online limit the minor tests play out.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Synchronized because SDK callbacks append to it while the test polls it and removes entries.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private String userId;

    @Before
    public void account() throws Exception {
        // Every test starts with a saved account for ShareTest.start to sign in; the certification
        // bean must carry this id.
        userId = ShareTest.savedAccount(this);
    }

    private Activity signIn() {
        return ShareTest.start(this, heard).get();
    }

    private void logout(Activity a) {
        RalleRo.logoutAccount(a, () -> heard.add("out"));
        // waitFor removes the "out" tag it waits for, so a later logout waits for its own callback
        // and not a leftover one.
        waitFor(() -> heard.remove("out"));
    }

    /** Plays on: the time-out dialog comes after a full hour and not before. */
    private Dialog playHour() {
        // Ten seconds short of the hour, the dialog must not show yet; the last 10 s bring online
        // time to exactly one hour.
        idle(HOUR - 10_000);
        assertEquals(null, showing(OnlineTimeOutTipsDialog.class));
        idle(10_000);
        return showing(OnlineTimeOutTipsDialog.class);
    }

    private void idle(long ms) {
        // Runs every main-looper task due within ms and moves Robolectric's clock, which the SDK
        // also reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    private static String dmy(LocalDate date) {
        // Zero-padded day, month and year joined by "/", the form the date field shows.
        return String.format("%02d/%02d/%04d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
    }

    private void click(Dialog d, int id) {
        // The 600 ms first let the click through a debounce of up to 500 ms, like ViewUtil's; the
        // 10 ms after let the work the click posted run.
        idle(600);
        d.findViewById(id).performClick();
        idle(10);
    }

    /** Sends the SMS code to phone and types the one the server issued (or a wrong one). */
    private void code(Dialog d, String phone, boolean right) {
        type(d, R.id.edti_phonenumber, phone);
        click(d, R.id.send_verify_btn_tv);
        waitFor(() -> !d.findViewById(R.id.send_verify_btn_tv).isEnabled()); // the answer starts the countdown
        String c = server.smsCode("84", phone);
        // A wrong code changes only the first digit: 1 becomes 2 and anything else becomes 1. For
        // example "48213" becomes "18213", so the code surely differs but keeps its length.
        type(d, R.id.edit_verify_code, right ? c : (c.charAt(0) == '1' ? "2" : "1") + c.substring(1));
    }

    /** Opens the birth-date picker; returns its year, month, day pickers. */
    private NumberPicker[] picker(Dialog d) {
        click(d, R.id.edit_date);
        // The picker opens as a dialog of its own, the latest one shown.
        Dialog p = ShadowDialog.getLatestDialog();
        return new NumberPicker[]{p.findViewById(R.id.muu_birth_year_picker),
                p.findViewById(R.id.muu_birth_month_picker), p.findViewById(R.id.muu_birth_day_picker)};
    }

    private void confirmDate() {
        click(ShadowDialog.getLatestDialog(), R.id.muu_birth_confirm_btn);
    }

    /** The showing dialog of that kind opened last, null when none shows. */
    private static <T extends Dialog> T showing(Class<T> kind) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // There is no break, so a later match overwrites an earlier one and the last shown
            // dialog of that kind is returned.
            if (kind.isInstance(d) && d.isShowing()) found = kind.cast(d);
        }
        return found;
    }

    private RealCertificationDialog certDialog() {
        return showing(RealCertificationDialog.class);
    }

    @Test
    public void adultCertifiesWithTheRightSmsCodeOnly() {
        // With v_ctrl set to 32, signing in opens the certification dialog.
        server.setInit("v_ctrl", 32);
        signIn();
        RealCertificationDialog d = certDialog();
        assertEquals("Identity verification", text(d, R.id.tv_real_certification_title));
        type(d, R.id.edit_name, "Nguyen Van A");
        d.findViewById(R.id.maleRadioButton).performClick();
        picker(d);
        confirmDate(); // the latest allowed date: 18 today
        LocalDate adult = LocalDate.now().minusYears(18);
        assertEquals(dmy(adult), text(d, R.id.edit_date));
        code(d, "912345678", false);
        click(d, R.id.confirm_btn_tv);
        // A wrong code must keep the dialog open and store no certification bean.
        waitFor(() -> "verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        assertEquals(null, MuuInstance.getInstance().getCertInfoBean());

        // A minute later the send button's countdown has ended and the button reads "Send code"
        // again, so a second code can be requested.
        idle(60_000);
        assertEquals("Send code", text(d, R.id.send_verify_btn_tv));
        code(d, "912345678", true);
        click(d, R.id.confirm_btn_tv);
        waitFor(() -> !d.isShowing());
        CertInfoBean bean = MuuInstance.getInstance().getCertInfoBean();
        // Gender 1 stands for the male button, the mobile is stored with its "84-" prefix, and the
        // birth date is in LocalDate's ISO form.
        assertEquals("Nguyen Van A|1|" + adult + "|84-912345678|" + userId, bean.getName() + "|" + bean.getGender()
                + "|" + bean.getBirth() + "|" + bean.getMobile() + "|" + bean.getUserId());
        assertEquals("Identity verification completed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, certDialog()); // no guardian asked for
    }

    @Test
    public void minorNeedsAGuardianWhoseSubmitStartsTheHour() {
        server.setInit("v_ctrl", 32);
        // A minimum age of 12 lets the picker reach down to twelve-year-olds.
        server.setInit("real_name_min_age", "12");
        signIn();
        RealCertificationDialog d = certDialog();
        type(d, R.id.edit_name, "Nguyen Be");
        d.findViewById(R.id.femaleRadioButton).performClick();
        // The picker keeps birth dates between 80 and min-age (12) years ago, to the day.
        NumberPicker[] p = picker(d);
        LocalDate now = LocalDate.now();
        assertEquals((now.getYear() - 80) + "-" + (now.getYear() - 12), p[0].getMinValue() + "-" + p[0].getMaxValue());
        p[0].setValue(now.getYear() - 80);
        // setValue fires no listener, so the test calls the listener with the old and new year, as
        // a scroll would.
        shadowOf(p[0]).getOnValueChangeListener().onValueChange(p[0], now.getYear() - 12, now.getYear() - 80);
        // At the oldest year the month and day minimums become today's, so no date earlier than
        // exactly 80 years ago can be picked.
        assertEquals(now.getMonthValue() + "/" + now.getDayOfMonth(), p[1].getMinValue() + "/" + p[2].getMinValue());
        p[0].setValue(now.getYear() - 12);
        shadowOf(p[0]).getOnValueChangeListener().onValueChange(p[0], now.getYear() - 80, now.getYear() - 12);
        // At the youngest year the maximums are clamped the same way, to exactly 12 years ago
        // today.
        assertEquals(now.getMonthValue() + "/" + now.getDayOfMonth(), p[1].getMaxValue() + "/" + p[2].getMaxValue());
        confirmDate(); // 12 today
        code(d, "911111111", true);
        click(d, R.id.confirm_btn_tv);
        // The player's form closes and a second certification dialog, the guardian's form, takes
        // its place.
        waitFor(() -> !d.isShowing() && certDialog() != null);

        RealCertificationDialog g = certDialog();
        assertEquals(d.getContext().getString(R.string.string_real_cerification_title_4),
                text(g, R.id.tv_real_certification_title));
        type(g, R.id.edti_phonenumber, "911111111");
        click(g, R.id.send_verify_btn_tv);
        assertEquals("The guardian's mobile number must differ from the player's", ShadowToast.getTextOfLatestToast());
        // The guardian's duplicate number is refused locally, so only the player's code request
        // reached the server.
        assertEquals(1, server.requests("user/sendMobileCode").size());
        type(g, R.id.edit_name, "Nguyen Me");
        g.findViewById(R.id.femaleRadioButton).performClick();
        assertEquals(now.getYear() - 18, picker(g)[0].getMaxValue()); // a guardian is an adult
        confirmDate();
        code(g, "922222222", true);
        click(g, R.id.confirm_btn_tv);
        waitFor(() -> !g.isShowing());

        // Only the guardian's submit starts the hour. The time-out dialog ignores back, and its
        // exit button reports "exit" to the game.
        Dialog out = playHour();
        out.onBackPressed();
        assertTrue(out.isShowing());
        click(out, R.id.muu_timeout_exit_btn);
        assertTrue(heard.contains("exit"));
    }

    /** The player certified earlier as a 15-year-old, without a guardian (server state). */
    private void certifyMinor() {
        // Calls the request APIs directly rather than through the dialog, with a listener that
        // ignores both outcomes.
        IRequestListener<JSONObject> none = new IRequestListener<JSONObject>() {
            public void success(JSONObject data) { }
            public void failed(int code, String msg) { }
        };
        String phone = "933333333";
        EmailRequestApi.sendMobileCode(phone, "84", none);
        waitFor(() -> server.smsCode("84", phone) != null);
        UserRequestApi.realName(1, "Be", 1, LocalDate.now().minusYears(15).toString(), "84", phone,
                server.smsCode("84", phone), none);
        // The wait ends once the server no longer holds the code, which happens after realName has
        // used it.
        waitFor(() -> server.smsCode("84", phone) == null);
    }

    @Test
    public void certifiedMinorGetsALockedReCheckAndAnHourADay() {
        server.setInit("v_ctrl", 32);
        server.setInit("real_name_min_age", "12");
        Activity a = signIn();
        certifyMinor();
        logout(a);
        // The game was killed while playing and is opened again three hours later the same day:
        // that time away is no online time.
        String key = app.getPackageName().length() + "_" + app.getPackageName() + userId.length() + "_" + userId;
        // These keys fake a session the game never closed: today's date and a start time, followed
        // by three hours away. The key puts each part's length before it, so package "a.b" and
        // user "42" give "3_a.b2_42".
        long killed = ShadowSystem.currentTimeMillis();
        SpUtil.putString(app, "online_date_" + key, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(killed));
        SpUtil.putLong(app, "online_session_start_" + key, killed);
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        a = signIn();
        // Re-check (mode 2): the stored data, locked.
        RealCertificationDialog d = certDialog();
        assertEquals("Be|" + dmy(LocalDate.now().minusYears(15)) + "|933333333",
                text(d, R.id.edit_name) + "|" + text(d, R.id.edit_date) + "|" + text(d, R.id.edti_phonenumber));
        for (int id : new int[]{R.id.edit_name, R.id.edit_date, R.id.edti_phonenumber, R.id.maleRadioButton}) {
            assertFalse(d.findViewById(id).isEnabled());
        }
        // The gender 1 sent in certifyMinor shows as the checked male button.
        assertTrue(((RadioButton) d.findViewById(R.id.maleRadioButton)).isChecked());

        // Switching account at time-out logs the player out, and the SDK reports accountLogout.
        click(playHour(), R.id.muu_timeout_switch_btn);
        waitFor(() -> heard.contains("accountLogout"));
        assertFalse(SdkSession.getInstance().isLogin());

        a = signIn(); // the same day: timed out at once
        click(showing(OnlineTimeOutTipsDialog.class), R.id.muu_timeout_exit_btn);
        assertTrue(heard.contains("exit"));
        logout(a);

        // A day later the stored online date no longer matches today's, so the count starts again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        signIn(); // the next day: a fresh hour
        assertNotNull(playHour());
    }

    @Test
    public void couponListOfTwoShowsTwoRowsOnceADay() {
        // With v_ctrl set to 2, signing in shows the coupon dialog.
        server.setInit("v_ctrl", 2);
        server.addCoupon("Welcome", "1", "100", "20", "0", 3, "2099-01-01");
        server.addCoupon("Half", "3", "200", "0", "50", 1, "2099-02-01");
        // One use of coupon "1" is spent, so its 3 uses show as 2 left.
        server.useCoupon(userId, "1");
        Activity a = signIn();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CouponDialog);
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.muu_coupon_list);
        assertEquals(2, list.getChildCount());
        // The first coupon has an extra of 20 and no discount; the second has a discount of 50 and
        // no extra. Each row shows only the part that applies.
        assertEquals("Welcome|Top up 100  Extra: +20|Valid until: 2099-01-01|Uses left: 2", row(list, 0));
        assertEquals("Half|Top up 200  Discount: -50|Valid until: 2099-02-01|Uses left: 1", row(list, 1));

        logout(a);
        signIn();
        idle(1000);
        // The list is fetched once a day: the second sign-in sent no further coupon/list request.
        assertEquals(1, server.requests("coupon/list").size());
    }

    private static String row(LinearLayout list, int i) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.muu_coupon_item_title, R.id.muu_coupon_item_amount,
                R.id.muu_coupon_item_limit, R.id.muu_coupon_item_remain}) {
            // Joins four texts of row i with "|", adding the separator only after the first.
            b.append(b.length() > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return b.toString();
    }
}
