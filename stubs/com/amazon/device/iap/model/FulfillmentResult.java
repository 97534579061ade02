/*
 * Stand-in for the Amazon Appstore SDK's FulfillmentResult (not the real SDK): what the app did
 * with a purchase.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
