// Stand-in for Amazon In-App Purchasing v2's PurchaseUpdatesResponse: the answer to a purchase-updates request (none is made).
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse {
}
