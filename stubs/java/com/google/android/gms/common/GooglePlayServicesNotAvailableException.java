// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are missing (checked).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (error " + errorCode + ")");
    }
}
