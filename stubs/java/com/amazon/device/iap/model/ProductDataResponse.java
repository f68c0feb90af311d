// Stand-in for Amazon In-App Purchasing v2's ProductDataResponse: the answer to PurchasingService.getProductData.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * This stub has no getRequestId, which Amazon's response provides.
 */
public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
