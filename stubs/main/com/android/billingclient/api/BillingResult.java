/*
 * Stand-in for Play Billing (com.android.billingclient.api), which talks only to the Play Store
 * app. Only the members KJStore calls; BillingClient holds the stand-in store, which answers unpaid.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
