/*
 * Stand-in for Play Billing (com.android.billingclient.api), which talks only to the Play Store
 * app. Only the members KJStore calls; BillingClient holds the stand-in store, which answers unpaid.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
