/*
 * Lazily created singleton around one Play BillingClient that connects on demand, looks up
 * one-time products, launches purchases and settles them. Each operation goes through connect,
 * which hands over the client at once when it is ready; otherwise the listener is queued until a
 * single startConnection answers. The server order number travels in the purchase's account id.
 * purchasesUpdatedListener and queryPurchases send each PURCHASED item to verifyPurchase, which
 * asks the server to check it, consumes it and, for a flow started here, reports success and an
 * AdjustMgr recharge. payActivity, payListener and payProduct describe the last launched flow and
 * are cleared by destoryClient.
 */
package com.weldeno.moduel.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.weldeno.http.HttpConsts;
import com.weldeno.http.IRequestListener;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.adjust.AdjustMgr;
import com.weldeno.ui.widget.LoadingDialog;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing: product details, purchase flow, server verification and consumption.
 */
public class GoogleProductMgr {

    private static final String TAG = "GoogleProductMgr";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GoogleProductMgr instance;

    /**
     * Built lazily by getClient and set to null by destoryClient; null means the next call builds
     * a fresh client.
     */
    private BillingClient billingClient;
    // Callers waiting for the connection that is being set up.
    private final List<IRequestListener<BillingClient>> waitingConnect = new ArrayList<>();

    // The flow launched last: its listener and product get the purchase update.
    private Activity payActivity;
    /**
     * Read when an update arrives, not when the flow starts. If a second flow is launched before
     * the first one's update arrives, that update goes to the newer listener.
     */
    private PayListener payListener;
    /**
     * Compared in verifyPurchase with the bought product id to price the AdjustMgr recharge; a
     * different id skips the recharge.
     */
    private ProductDetails payProduct;

    /**
     * Play Billing hands purchase updates here (public so a purchase can be delivered by hand).
     */
    public final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int code = billingResult.getResponseCode();
            LogUtil.debugLog(TAG, "onPurchasesUpdated:" + code + "__" + billingResult.getDebugMessage());
            // OK with a null list does not match here or the cancel branch, so it falls to the
            // last branch and reports payFail with the OK code and Play's debug message.
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Each purchase in the batch is handled on its own. A batch with one PURCHASED
                    // and one pending item both starts a verification and sends a payFail to the
                    // same listener.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        verifyPurchase(purchase, payListener);
                    } else {
                        // A pending purchase is paid later; queryPurchases picks it up then.
                        payFail(payListener, purchase.getPurchaseState(), "purchase not completed, state " + purchase.getPurchaseState());
                    }
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                payFail(payListener, code, "user canceled");
            } else {
                payFail(payListener, code, billingResult.getDebugMessage());
            }
        }
    };

    private GoogleProductMgr() {
    }

    public static GoogleProductMgr getInstance() {
        if (instance == null) {
            synchronized (GoogleProductMgr.class) {
                if (instance == null) {
                    instance = new GoogleProductMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Prefers the context from HttpConsts and falls back to the last pay activity's application
     * context. It returns null when neither is available.
     */
    private Context context() {
        Context ctx = HttpConsts.getContext();
        if (ctx == null && payActivity != null) {
            ctx = payActivity.getApplicationContext();
        }
        return ctx;
    }

    /**
     * synchronized on this, so concurrent first calls build one client. That client reports
     * purchases to purchasesUpdatedListener and accepts pending one-time purchases.
     */
    private synchronized BillingClient getClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        return billingClient;
    }

    /**
     * Hands a ready client to the listener, connecting first when needed.
     */
    private void connect(IRequestListener<BillingClient> listener) {
        final BillingClient client = getClient();
        // A ready client is handed over directly on the caller's thread, without queueing.
        if (client.isReady()) {
            listener.success(client);
            return;
        }
        // Only the first waiter starts a connection; later callers just join the list. For
        // example, three calls while disconnected queue three listeners and run one
        // startConnection, and all three get the same success or failure code.
        synchronized (waitingConnect) {
            waitingConnect.add(listener);
            if (waitingConnect.size() > 1) {
                return;
            }
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogUtil.debugLog(TAG, "onBillingSetupFinished:" + billingResult.getResponseCode() + "__" + billingResult.getDebugMessage());
                List<IRequestListener<BillingClient>> waiting;
                synchronized (waitingConnect) {
                    // The list is copied and cleared under the lock and the listeners are called
                    // outside it. A listener that calls connect again after a failure therefore
                    // starts a new round instead of joining a list that is about to be dropped.
                    waiting = new ArrayList<>(waitingConnect);
                    waitingConnect.clear();
                }
                for (IRequestListener<BillingClient> l : waiting) {
                    // Every queued listener gets the same outcome: the client on OK, or else
                    // Play's response code and debug message.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        l.success(client);
                    } else {
                        l.failed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
                LogUtil.debugLog(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Looks up one INAPP product by id and sends every answer through ThreadUtils.runOnMainThread.
     * On success it returns the first details in the list; when Play answers OK with an empty list
     * it returns ITEM_UNAVAILABLE; otherwise it returns Play's code and message. A connection
     * failure is forwarded the same way.
     */
    public void getProductInfo(final String skuId, final QueryProductCallBack callBack) {
        connect(new IRequestListener<BillingClient>() {
            @Override
            public void success(BillingClient client) {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                        .build();
                client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> list) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                int code = billingResult.getResponseCode();
                                if (code == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                                    callBack.success(list.get(0));
                                } else if (code == BillingClient.BillingResponseCode.OK) {
                                    callBack.failed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "product not found:" + skuId);
                                } else {
                                    callBack.failed(code, billingResult.getDebugMessage());
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void failed(final int code, final String msg) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.failed(code, msg);
                    }
                });
            }
        });
    }

    /**
     * Starts the Play purchase; the server order travels in the purchase as the obfuscated
     * account id and comes back with it for verification.
     */
    public void launchGoogleFlow(final Activity activity, final String orderInfo, final ProductDetails productDetails, final PayListener listener) {
        // Stored before connecting, so the purchase update for this flow finds its listener and
        // product; they stay set after the flow ends.
        payActivity = activity;
        payListener = listener;
        payProduct = productDetails;
        connect(new IRequestListener<BillingClient>() {
            @Override
            public void success(final BillingClient client) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()))
                                .setObfuscatedAccountId(orderInfo)
                                .build();
                        BillingResult result = client.launchBillingFlow(activity, params);
                        LogUtil.debugLog(TAG, "launchBillingFlow:" + result.getResponseCode() + "__" + result.getDebugMessage());
                        // Only a refused launch is reported here; the purchase outcome arrives
                        // later in purchasesUpdatedListener.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            payFail(listener, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });
            }

            @Override
            public void failed(int code, String msg) {
                // A failed connection is reported to this flow's listener, not to the stored
                // payListener field.
                payFail(listener, code, msg);
            }
        });
    }

    /**
     * Re-verifies and consumes the purchases that were paid but not consumed yet.
     */
    public void queryPurchases() {
        // Recovers purchases that are PURCHASED but not yet consumed. It passes a null listener,
        // so these are verified and consumed, but no pay listener is told and no recharge is sent.
        connect(new IRequestListener<BillingClient>() {
            @Override
            public void success(BillingClient client) {
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                LogUtil.debugLog(TAG, "queryPurchases:" + billingResult.getResponseCode() + "__" + purchases.size());
                                // A non-OK query is dropped without retry; the next queryPurchases
                                // call tries again.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    return;
                                }
                                for (Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        verifyPurchase(purchase, null);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.debugLog(TAG, "queryPurchases connect failed:" + code + "__" + msg);
            }
        });
    }

    /**
     * Ends and drops the client and empties the connect queue without notifying the waiters. It
     * also forgets the last flow, so the next call builds a new client.
     */
    public void destoryClient() {
        // Locks this, the same monitor as the synchronized getClient, so a client cannot be built
        // and ended at the same time.
        synchronized (this) {
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
        synchronized (waitingConnect) {
            waitingConnect.clear();
        }
        payActivity = null;
        payListener = null;
        payProduct = null;
    }

    /**
     * The server checks the purchase; then it is consumed and the payment reported.
     */
    private void verifyPurchase(final Purchase purchase, final PayListener listener) {
        // The order number is read back from the account id set in launchGoogleFlow; it is null
        // when Play returns no account identifiers.
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        final String orderNo = ids == null ? null : ids.getObfuscatedAccountId();
        LogUtil.debugLog(TAG, "verifyPurchase:" + orderNo + "__" + purchase.getOrderId());
        UserRequestApi.verifyGooglePay(orderNo, purchase.getOriginalJson(), purchase.getSignature(), new IRequestListener<String>() {
            @Override
            public void success(String data) {
                // Consumption comes before the listener check, so purchases recovered by
                // queryPurchases are consumed too.
                consume(purchase);
                if (listener == null) {
                    return;
                }
                // RalleRo starts the loading dialog for the pay and stops it only on failures.
                LoadingDialog.stop();
                listener.paySuccess(orderNo);
                // Only the first product id is used; an empty list gives null, which never matches
                // payProduct.
                String productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
                ProductDetails details = payProduct;
                if (details != null && details.getProductId().equals(productId) && details.getOneTimePurchaseOfferDetails() != null) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    // Micros are divided by 1,000,000, so a priceAmountMicros of 4990000 is
                    // reported as 4.99 in the offer's currency code.
                    AdjustMgr.getInstance().recharge(payActivity, offer.getPriceAmountMicros() / 1000000f, offer.getPriceCurrencyCode(), productId);
                }
            }

            @Override
            public void failed(int code, String msg) {
                LogUtil.debugLog(TAG, "verifyGooglePay failed:" + code + "__" + msg);
                // A failed check leaves the purchase unconsumed, so a later queryPurchases call
                // verifies it again. For a recovered purchase the null listener turns payFail into
                // a no-op.
                payFail(listener, code, msg);
            }
        });
    }

    /**
     * Connects again because the client may have dropped or been replaced while the server was
     * checking the purchase.
     */
    private void consume(final Purchase purchase) {
        connect(new IRequestListener<BillingClient>() {
            @Override
            public void success(BillingClient client) {
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String token) {
                                // The consume result is only logged; a non-OK code leaves the
                                // purchase for a later queryPurchases to find.
                                LogUtil.debugLog(TAG, "consume:" + billingResult.getResponseCode() + "__" + billingResult.getDebugMessage());
                            }
                        });
            }

            @Override
            public void failed(int code, String msg) {
                // Left unconsumed: queryPurchases verifies and consumes it again later.
                LogUtil.debugLog(TAG, "consume connect failed:" + code + "__" + msg);
            }
        });
    }

    /**
     * A null listener is ignored, which keeps recovered purchases silent; otherwise payFail is
     * delivered through runOnMainThread.
     */
    private static void payFail(final PayListener listener, final int code, final String msg) {
        if (listener == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.payFail(code, msg);
            }
        });
    }
}
