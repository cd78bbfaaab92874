/*
 * Drives the SDK's pay entry points against the backend from SdkTestBase and checks what each one
 * produces: the browser URL it opens, the order fields signed into that URL, the toast or callback
 * code of a refused payment, and the server's order state after a Play purchase result comes back.
 * Before each test, signInAndEnter signs in and waits until role-1 on server s1 is recorded. Each
 * test then picks a pay mode with the SDK_TYPE meta-data setting before paying. Callback results
 * are appended as text to heard, and waitFor polls that list or the server because answers arrive
 * on other threads.
 */
package com.rallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.weldeno.base.MuuConsts;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.google.GoogleProductMgr;
import com.weldeno.moduel.google.PayListener;
import com.weldeno.utils.CryptionUtil;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.NetworkUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pay (Play, web pay, refusals), recharge page and pay-choice dialog. */
public class PayTest extends SdkTestBase {

    /**
     * Entry point the tests use to reach the SDK by message code, as in DealMessage(12, ...) and
     * DealMessage(1000, ...) and doSdkPay; what the SDK sends back to the game shows up in
     * PlatformInterface.messages.
     */
    private final ThirdPlatform platform = new ThirdPlatform();
    private Activity game;
    /**
     * Set by signInAndEnter and expected inside the page data as userId and, after
     * CryptionUtil.encodeMd5, as the autoLogin userid parameter.
     */
    private String userId;
    /**
     * Synchronized because callbacks can land on other threads while the test thread calls size()
     * and get(); entries take the forms 'success <orderId>' or '<code> <msg>'.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * JUnit runs SdkTestBase.startServer first, so the backend and MG_Server_Url are ready before
     * this signs in.
     */
    @Before
    public void signInAndEnter() throws Exception {
        // The billing client is process-wide.
        GoogleProductMgr.getInstance().destoryClient();
        // Set before sign-in so that the init answer carries this payment_url;
        // autoLoginPayAndRechargePages later expects the recharge page under this host.
        server.setInit("payment_url", "https://pay.stand-in.example");
        game = startActivity();
        userId = GameTest.signIn(this, platform, game);
        // Message 12 leads the server to record role-1 on s1 for this user; waiting for that
        // record keeps a pay call from racing ahead of role entry.
        platform.DealMessage(12, "");
        waitFor(() -> server.role(userId, "s1", "role-1") != null);
    }

    /**
     * A fresh callback per pay call that writes success and failure in the same text forms the
     * assertions compare against.
     */
    private PayCallBack payCallBack() {
        return new PayCallBack() {
            @Override
            public void success(String orderId) {
                heard.add("success " + orderId);
            }

            @Override
            public void failed(int code, String msg) {
                heard.add(code + " " + msg);
            }
        };
    }

    private void pay(String sku) {
        // Without this idle, a pay that follows another tap within the debounce window would
        // produce no URL and no callback.
        GameTest.idle(1000); // past the click debounce
        // Every argument except the sku is the same in all tests, so only the sku decides between
        // the empty-sku refusal and a normal pay.
        RalleRo.onlinePay(game, "game-order-1", sku, 9.5f, "Gem pack", "ex", "60 gems", payCallBack());
    }

    private Uri openedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next page
        // opened; calling this when nothing new started gives a null intent and fails.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /**
     * Upper-cased to match what the SDK sends; for a preferred locale of en_US this gives EN, and
     * country() gives US.
     */
    private static String lang() {
        return LanguageUtils.getSystemPreferredLanguage().getLanguage().toUpperCase();
    }

    /**
     * Locale.getCountry returns an empty string when the locale has no region, and the expected
     * URLs then carry an empty country.
     */
    private static String country() {
        return LanguageUtils.getSystemPreferredLanguage().getCountry().toUpperCase();
    }

    @Test
    public void webPurchasePageCarriesSignedOrder() throws Exception {
        // Type 3 routes pay to the signed purchase page.
        setMeta("SDK_TYPE", "3");
        // The last argument is the game's extra JSON: PlatformID becomes productId and OrderID
        // becomes orderNo in the page data.
        platform.doSdkPay("role-1", "Gem pack", "60 gems", 1, 9.99f,
                "{\"PlatformID\":\"gems_60\",\"OrderID\":\"game-order-1\"}");
        Uri url = openedUrl();
        // Only the part before '?' is compared; this base differs from the payment_url that
        // signInAndEnter gave to init.
        assertEquals("https://payment.example/purchase/index", url.toString().substring(0, url.toString().indexOf('?')));
        // The data parameter holds Base64 of a UTF-8 JSON object with every order field.
        JSONObject data = new JSONObject(new String(Base64.decode(url.getQueryParameter("data"), Base64.DEFAULT),
                StandardCharsets.UTF_8));
        // Insertion order is kept so the sign is rebuilt over these six fields in this order;
        // timestamp is copied from the page because it cannot be predicted.
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("orderNo", "game-order-1");
        signed.put("game_id", "1001");
        signed.put("playerId", "role-1");
        signed.put("userId", userId);
        signed.put("timestamp", data.getString("timestamp"));
        signed.put("productId", "gems_60");
        // The key is passed as the assertion message so a mismatch names its field.
        for (Map.Entry<String, String> e : signed.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), data.getString(e.getKey()));
        }
        // Recomputes the signature with the SDK's own NetworkUtils over the same map; a match
        // shows the page was signed over these values.
        assertEquals(NetworkUtils.getBodyParameter(signed).get("sign"), data.getString("sign"));
        assertEquals(SdkSession.getInstance().getDeviceNo(), data.getString("deviceNo"));
        assertEquals(SdkSession.getInstance().getAdid(), data.getString("deviceId"));
        assertEquals("9.0", data.getString("postAmount")); // ThirdPlatform passes (int) pcoins
        assertEquals("s1", data.getString("serverId"));
        assertEquals("Gem pack", data.getString("productName"));
        // productDesc repeats the product name, not the '60 gems' description argument.
        assertEquals("Gem pack", data.getString("productDesc"));
        assertEquals("{\"PlatformID\":\"gems_60\",\"OrderID\":\"game-order-1\"}", data.getString("extra"));
        // packageId follows the SDK_TYPE meta-data value.
        assertEquals("3", data.getString("packageId"));
        assertEquals(lang(), data.getString("language"));
        assertEquals(country(), data.getString("country"));

        // Extra data that is no JSON: the game is told, and no purchase page opens.
        platform.doSdkPay("role-1", "Gem pack", "60 gems", 1, 9.99f, "gems_60");
        // Only the newest entry is checked, since sign-in and role entry left messages before it.
        assertEquals("onPayCancel -2", PlatformInterface.messages.get(PlatformInterface.messages.size() - 1));
        // Null because openedUrl already took the first page's intent and nothing new started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void autoLoginPayAndRechargePages() {
        // Type 4 opens the autoLogin page rather than the signed purchase page.
        setMeta("SDK_TYPE", "4");
        pay("gems_60");
        Uri url = openedUrl();
        assertEquals("/login/autoLogin", url.getPath());
        assertEquals("payment.example", url.getHost());
        assertEquals("1001", url.getQueryParameter("game_id"));
        // The userid goes out through CryptionUtil.encodeMd5 and the session token through
        // CryptionUtil.enBase64.
        assertEquals(CryptionUtil.encodeMd5(userId), url.getQueryParameter("userid"));
        assertEquals(CryptionUtil.enBase64(SdkSession.getInstance().getToken()), url.getQueryParameter("token"));
        assertEquals(lang(), url.getQueryParameter("language"));
        assertEquals(country(), url.getQueryParameter("country"));
        assertEquals("4", url.getQueryParameter("package_id"));

        // Service_Type 1: the recharge page lives at sdk/init's payment_url.
        setMeta("Service_Type", "1");
        // Lets the click debounce pass after the pay call above.
        GameTest.idle(1000);
        // Message 1000 carries a JSON CustomDataType; openRecharge asks for the recharge page.
        platform.DealMessage(1000, "{\"CustomDataType\":\"openRecharge\"}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Only this launch is checked for FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The whole string is compared, so the parameter order is fixed and package_id must be
        // absent from the recharge page.
        assertEquals("https://pay.stand-in.example/login/autoLogin?game_id=1001&userid=" + CryptionUtil.encodeMd5(userId)
                + "&token=" + CryptionUtil.enBase64(SdkSession.getInstance().getToken())
                + "&language=" + lang() + "&country=" + country(), intent.getDataString());
    }

    @Test
    public void payDialogOffersOnlinePayAndRechargePage() {
        setMeta("SDK_TYPE", "4");
        // Each round shows a fresh dialog and taps one of its two buttons.
        for (int button : new int[]{R.id.muu_pay_online_btn, R.id.muu_pay_web_btn}) {
            GameTest.idle(1000);
            RalleRo.showPayDialog(game, "game-order-1", "gems_60", 9.5f, "Gem pack", "ex", "60 gems", payCallBack());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The tap has its own debounce, separate from the one cleared before showing the
            // dialog.
            GameTest.idle(1000);
            GameTest.click(dialog, button);
            // The tap closes the dialog before the page opens.
            assertFalse(dialog.isShowing());
            Uri url = openedUrl();
            assertEquals("/login/autoLogin", url.getPath());
            // Only the online-pay choice goes through onlinePay, which adds the package id.
            assertEquals(button == R.id.muu_pay_online_btn ? "4" : null, url.getQueryParameter("package_id"));
        }
    }

    @Test
    public void refusalsAndPlayFailure() {
        // Type 2 refuses with a toast and no callback, so heard stays empty; the singleton-list
        // check below relies on that.
        setMeta("SDK_TYPE", "2");
        pay("gems_60");
        assertEquals(app.getString(R.string.string_Prohibit_recharging), ShadowToast.getTextOfLatestToast());
        setMeta("SDK_TYPE", "1");
        // Type 1 is Play; an empty sku fails at once through the callback, before Play is asked.
        pay("");
        assertEquals(Collections.singletonList(MuuConsts.SKU_NULL_ERROR + " sku is empty"), heard);
        // Google Play: Play Billing answers unavailable on this host.
        pay("gems_60");
        // Two entries now: the empty-sku failure and the Play failure.
        waitFor(() -> heard.size() == 2);
        assertTrue(heard.get(1), heard.get(1).startsWith(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " "));
        assertNull(shadowOf(game).getNextStartedActivity());
        // The latest dialog is the loading dialog shown during the Play query, and it must be
        // closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        // Play failed before pay/createOrder, so the server saw no order request.
        assertTrue(server.requests("pay/createOrder").isEmpty());
    }

    @Test
    public void playPurchaseIsVerifiedByServer() throws Exception {
        // Play answers no product details here, so the test enters RalleRo's flow right after that
        // step (payToOnline: server order, then the billing flow) with test-only ProductDetails.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        // priceAmountMicros 990000 divided by 1,000,000 is 0.99 USD, matching the 0.99 amount
        // passed to payToOnline.
        ProductDetails details = c.newInstance("{\"productId\":\"gems_60\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"name\":\"Gems\",\"description\":\"60 gems\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}");
        PayListener listener = new PayListener() {
            @Override
            public void payFail(int code, String msg) {
                heard.add(code + " " + msg);
            }

            @Override
            public void paySuccess(String orderId) {
                heard.add("success " + orderId);
            }
        };
        // payToOnline is private; the null receiver at invoke shows it is static.
        Method payToOnline = RalleRo.class.getDeclaredMethod("payToOnline", Activity.class, String.class,
                float.class, String.class, String.class, ProductDetails.class, PayListener.class);
        payToOnline.setAccessible(true);
        payToOnline.invoke(null, game, "game-order-1", 0.99f, "ex", "Gem pack", details, listener);
        waitFor(() -> !heard.isEmpty()); // the real billing flow cannot launch here
        // The server order already exists although the billing flow failed, as the next check
        // shows.
        assertTrue(heard.get(0).startsWith(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " "));
        String orderNo = "SO100001"; // the stand-in's first order
        assertEquals("game-order-1", server.order(orderNo).get("game_order_no"));

        // A test-only purchase carrying the server order, as Play would hand it back.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.rallero.api\","
                + "\"productId\":\"gems_60\",\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"quantity\":1,"
                + "\"obfuscatedAccountId\":\"" + orderNo + "\"}", "sig");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        GoogleProductMgr.getInstance().purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        waitFor(() -> heard.size() == 2);
        assertEquals("success " + orderNo, heard.get(1));
        // The server verified the purchase and marked the order paid.
        assertEquals("paid", server.order(orderNo).get("state"));
        // The same purchase again: the server refuses it.
        GoogleProductMgr.getInstance().purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        // The repeated purchase reaches the server again, which answers 4007.
        waitFor(() -> heard.size() == 3);
        assertEquals("4007 order already paid", heard.get(2));
        // A USER_CANCELED result with a null purchase list still reaches payFail; USER_CANCELED's
        // value is 1.
        GoogleProductMgr.getInstance().purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        waitFor(() -> heard.size() == 4);
        assertEquals("1 user canceled", heard.get(3));
    }
}
