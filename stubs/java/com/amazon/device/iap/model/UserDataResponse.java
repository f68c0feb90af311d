// Stand-in for Amazon In-App Purchasing v2's UserDataResponse: the answer to PurchasingService.getUserData.
package com.amazon.device.iap.model;

/**
 * Holds the status and user data given to its constructor.
 */
public class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
