/*
 * Runs KJStore's static entry points against the BillingClient these tests use, whose payForTest
 * gives a paid Purchase for a product id. A peer is created with handle 12. Results are read back
 * from NativeSide: a nativeOnProductPurchased call means success, and any other call carries a
 * failure message. The main looper is idled so that store callbacks and their native calls run.
 */
package com.solvibex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solvibex.android.KJActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KJStoreTest {
    @Before
    public void start() {
        NativeSide.reset();
        Robolectric.buildActivity(KJActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What native code heard of productId: "purchased" or the failure's reason, in order. */
    private static List<String> heardOf(String productId) {
        List<String> heard = new ArrayList<>();
        for (NativeSide.Call call : NativeSide.calls()) {
            // Every native call must carry handle 12 first, whatever product it concerns.
            assertEquals(12L, call.args.get(0));
            String text = (String) call.args.get(1);
            // Calls are matched to a product by its id appearing in their text.
            if (text.contains(productId)) {
                heard.add(call.method.equals("nativeOnProductPurchased") ? "purchased" : text);
            }
        }
        return heard;
    }

    private static void initializedStore(String nativeId) {
        KJStore.createNativeStatic(12L, nativeId);
        // Idled at once, so whatever the store's setup posted has run before a test buys.
        KJStore.initializeStatic(nativeId, "Solvibex");
        idle();
    }

    @Test
    public void buyingUnpaidFails() {
        initializedStore("store-unpaid");
        KJStore.buyStatic("store-unpaid", "gems.unpaid");
        idle();

        // An unpaid product yields one failure message naming it, and no purchase.
        assertEquals(List.of("Not paid: gems.unpaid"), heardOf("gems.unpaid"));
    }

    @Test
    public void buyingWhatTheTestPaidIsPurchasedAndAcknowledged() {
        initializedStore("store-paid");
        // Paid before buying, so the buy finds an existing paid purchase.
        Purchase purchase = BillingClient.payForTest("gems.paid");
        KJStore.buyStatic("store-paid", "gems.paid");
        idle();

        assertEquals(List.of("purchased"), heardOf("gems.paid"));
        // A purchased product is also acknowledged.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void initializingRestoresPaidProducts() {
        // Paid before initializing, so initializing alone reports it as purchased and acknowledges
        // it.
        Purchase purchase = BillingClient.payForTest("gems.owned");
        initializedStore("store-restore");

        assertEquals(List.of("purchased"), heardOf("gems.owned"));
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void buyingBeforeInitializingConnectsThenReachesTheStore() {
        KJStore.createNativeStatic(12L, "store-early");
        // Buying before initializing sends nothing on a plain idle.
        KJStore.buyStatic("store-early", "gems.early");
        idle();
        assertTrue(heardOf("gems.early").isEmpty());

        // Advancing the looper clock by one second runs delayed work. Only then does the buy reach
        // the store and fail as unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("Not paid: gems.early"), heardOf("gems.early"));
    }
}
