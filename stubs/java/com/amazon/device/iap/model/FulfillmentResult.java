// Stand-in for Amazon In-App Purchasing v2's FulfillmentResult: whether a bought item was delivered.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
