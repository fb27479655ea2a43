/*
 * Bridges native code to Google Play Billing for one-time in-app products. Native code calls the
 * static entry points. These move to the UI thread and look up the instance registered under a
 * string ID in KJObjectManager. initialize builds and connects one BillingClient and restores
 * owned purchases once setup succeeds. purchase waits for that client to become ready, queries the
 * product and launches the billing flow. Outcomes return through purchasesUpdatedListener and go
 * to native code as purchased or failed events carrying the _internal handle, queued with
 * KJActivity.safeQueueEvent.
 */
package com.solvibex.store;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.solvibex.android.KJActivity;
import com.solvibex.foundation.KJObjectManager;

import java.util.List;

public class KJStore {

    /**
     * Receives the handle given at construction and the purchased product ID; it is reached from
     * both new and restored purchases, so the same product can arrive more than once.
     */
    public static native void nativeOnProductPurchased(long _internal, String productIdentifier);
    /**
     * Receives the billing library's debug message as the reason; only purchasesUpdatedListener
     * calls it.
     */
    public static native void nativeOnProductFailed(long _internal, String failReason);

    /**
     * Native handle passed back unchanged in every native callback so the native side can match
     * the event to its owner.
     */
    long _internal = 0;

    KJStore(long _internal) {
        this._internal = _internal;
    }

    /**
     * Null until initialize runs; purchase builds it on demand, and the reconnect loop reuses
     * whatever client is stored here.
     */
    private BillingClient billingClient = null;

    /**
     * Receives every purchase-flow outcome: OK with a non-null list sends each purchase to
     * handlePurchase, while any other code, such as a user cancel, or OK with a null list, is
     * reported to native code as a failure.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // Queued through safeQueueEvent rather than calling native code from inside this
            // billing callback.
            KJActivity.safeQueueEvent(() -> {
                KJStore.nativeOnProductFailed(_internal, billingResult.getDebugMessage());
            });
        }
    };

    /**
     * Returns null at once; the instance is built and registered under nativeId_ inside the
     * runnable handed to safeUiThread, so later static calls with that ID depend on that runnable
     * having run.
     */
    static Object createNativeStatic(long internal_, String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJStore store = new KJStore(internal_);
                KJObjectManager.addNativeObject(nativeId_, store);
            }
        });
        return null;
    }

    /**
     * Ends the billing connection before dropping the registry entry; an ID with no registered
     * object does nothing.
     */
    public static void releaseNativeStatic(String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJStore store = (KJStore) KJObjectManager.nativeObject(nativeId_);
                if (store != null) {
                    store.releaseNative();
                    KJObjectManager.removeNativeObject(nativeId_);
                }
            }
        });
    }

    /**
     * Runs initialize on the registered instance; an ID with no registered object is ignored.
     */
    public static void initializeStatic(String nativeId_, String companyName_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJStore store = (KJStore) KJObjectManager.nativeObject(nativeId_);
                if (store != null) {
                    store.initialize();
                }
            }
        });
    }

    /**
     * Starts a purchase on the registered instance; an unknown ID is ignored and nothing is
     * reported back to native code.
     */
    public static void buyStatic(String nativeId_, String productIdentifier_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJStore store = (KJStore) KJObjectManager.nativeObject(nativeId_);
                if (store != null) {
                    store.purchase(productIdentifier_);
                }
            }
        });
    }

    /**
     * The early return keeps a ready client from being replaced, but a client that exists and is
     * not ready is rebuilt and reconnected.
     */
    public void initialize() {
        // 이미 초기화된 경우 재초기화 방지
        if (billingClient != null && billingClient.isReady()) {
            return;
        }
        
        // Pending purchases of one-time products are allowed; they arrive with a state other than
        // PURCHASED, which handlePurchase passes over.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // The listener is attached at build time, so every flow later launched by
        // querySkuDetailsAsync reports through purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(KJActivity.getActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection() // 자동 재연결 활성화
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Owned purchases are replayed only after a successful setup; after a failed setup
                // the client stays unready and purchase keeps polling.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 이전 구매 내역 복원
                    restorePreviousPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 접속이 끊겼을 때 자동으로 재연결 시도
                reconnectBillingClient();
            }
        });
    }

    // 빌링 클라이언트 재연결 시도
    private void reconnectBillingClient() {
        // Re-runs startConnection on the same client; a success here does not replay owned
        // purchases the way the first setup in initialize does.
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // 재연결 성공
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // 5초 후 다시 재연결 시도
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Each further disconnect schedules another attempt 5000 ms later on the main
                    // looper, with no cap on the number of tries.
                    handler.postDelayed(() -> {
                        reconnectBillingClient();
                    }, 5000);
                }
            });
        }
    }

    /**
     * Takes one of three paths: with no client it builds one and then polls, with an unready
     * client it only polls, and with a ready client it queries the product at once.
     */
    public void purchase(String productId) {
        if (billingClient == null) {
            // 초기화안된경우
            initialize();
            // startConnection returns before setup finishes, so readiness is polled for here
            // rather than assumed right after initialize.
            waitForBillingReadyAndPurchase(productId);
            return;
        }

        if (!billingClient.isReady()) {
            // 대기
            waitForBillingReadyAndPurchase(productId);
            return;
        }

        querySkuDetailsAsync(productId);
    }

    // 연결 대기 후 구매 시도
    private void waitForBillingReadyAndPurchase(String productId) {
        // Checks once per second on the main looper and reschedules itself until the client is
        // ready, with no limit; a client that becomes ready at 2.5 s is seen at the 3 s check, and
        // the query starts then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (billingClient != null && billingClient.isReady()) {
                querySkuDetailsAsync(productId);
            } else {
                // 아직 연결 안됐으면 1초 후 다시 시도
                waitForBillingReadyAndPurchase(productId);
            }
        }, 1000);
    }

    private void querySkuDetailsAsync(String productId) {
        // Requests a single product of type INAPP, so only one-time product IDs are looked up
        // here.
        List<QueryProductDetailsParams.Product> productList = List.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && productDetailsResult != null
                    && !productDetailsResult.getProductDetailsList().isEmpty()) {

                // Uses only the first returned entry, matching the single product requested.
                ProductDetails productDetails = productDetailsResult.getProductDetailsList().get(0);

                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build();

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(productDetailsParams))
                        .build();

                // Opens the purchase screen; its outcome arrives later through
                // purchasesUpdatedListener, not through this callback.
                billingClient.launchBillingFlow(KJActivity.getActivity(), billingFlowParams);



            }

        });
    }

    /**
     * Purchases in any state other than PURCHASED, such as pending, produce no native event here.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only the first product ID is reported, so a purchase covering several products
            // reaches native code under one ID.
            String productId = purchase.getProducts().get(0);
            
            // Native code is told of the purchase before the acknowledgement is sent, so the event
            // does not depend on the acknowledgement's outcome.
            KJActivity.safeQueueEvent(() -> {
                KJStore.nativeOnProductPurchased(_internal, productId);
            });

            // 미승인된 경우 확인 처리
            if (!purchase.isAcknowledged()) {
                // Purchases that are already acknowledged skip this block, so replaying the same
                // purchase never acknowledges it twice.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        billingResult -> {
                        });
            }
        }
    }

    /**
     * Runs after each successful initial setup and applies handlePurchase's rules to owned INAPP
     * purchases, reporting each PURCHASED item to native code again, so native code sees products
     * bought in earlier sessions and must accept repeated IDs.
     */
    private void restorePreviousPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                String productId = purchase.getProducts().get(0);
                                    KJActivity.safeQueueEvent(() -> {
                                        KJStore.nativeOnProductPurchased(_internal, productId);
                                    });

                                // 미승인된 경우 확인 처리
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();

                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                            ackResult -> {
                                            });
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Ends the connection but leaves the field set, so a later initialize finds a client that is
     * not ready and builds a new one.
     */
    public void releaseNative() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
