/*
 * Stand-in for the Amazon Appstore SDK's ProductType (not the real SDK): the kinds of item.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
