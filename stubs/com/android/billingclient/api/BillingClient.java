// Stand-in for Google Play Billing: a billing client with no Play Store behind it. startConnection
// connects (OK) on the main looper; queries answer OK on the main looper with no purchases and with
// each product asked for (no price list here: its price is a dash); launchBillingFlow fails with
// BILLING_UNAVAILABLE (also reported to the PurchasesUpdatedListener, as the library does), so
// nothing can be bought and the app stays unpaid.
// Only a test can put owned purchases or product details here, through the static *ForTest hooks;
// acknowledging such a purchase marks it acknowledged.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<SkuDetails> testSkuDetails = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test only: the purchases every client reports as owned from now on (none unless a test sets them). */
    public static void setTestPurchasesForTest(List<Purchase> purchases) {
        synchronized (testPurchases) {
            testPurchases.clear();
            testPurchases.addAll(purchases);
        }
    }

    /** Test only: the product details every client reports from now on (none unless a test sets them). */
    public static void setTestSkuDetailsForTest(List<SkuDetails> details) {
        synchronized (testSkuDetails) {
            testSkuDetails.clear();
            testSkuDetails.addAll(details);
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (BillingClient.this) {
                    ready = true;
                }
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    listener.onQueryPurchasesResponse(disconnected(), Collections.<Purchase>emptyList());
                    return;
                }
                List<Purchase> owned;
                synchronized (testPurchases) {
                    owned = new ArrayList<>(testPurchases);
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    listener.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                // Every product the app asks for is listed, as the store lists the app's products;
                // with no price list here its price shows as a dash unless a test set its details.
                List<SkuDetails> found = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    found.add(listedSkuDetails(sku));
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    listener.onAcknowledgePurchaseResponse(disconnected());
                    return;
                }
                listener.onAcknowledgePurchaseResponse(acknowledge(params.getPurchaseToken()));
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult failure = isReady()
                ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play Store is not available.")
                : disconnected();
        postToMain(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(failure, null);
            }
        });
        return failure;
    }

    private static SkuDetails listedSkuDetails(String sku) {
        synchronized (testSkuDetails) {
            for (SkuDetails details : testSkuDetails) {
                if (details.getSku().equals(sku)) {
                    return details;
                }
            }
        }
        try {
            return new SkuDetails(new JSONObject().put("productId", sku).put("price", "\u2014").toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult acknowledge(String token) {
        synchronized (testPurchases) {
            for (int i = 0; i < testPurchases.size(); i++) {
                Purchase purchase = testPurchases.get(i);
                if (!token.equals(purchase.getPurchaseToken())) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    testPurchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    return result(BillingResponseCode.ERROR, e.getMessage());
                }
                return result(BillingResponseCode.OK, "");
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void postToMain(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
