// Stand-in for Google Play's billing service, which the Play Store app serves for the intent
// "com.android.vending.billing.InAppBillingService.BIND": there is no Play Store on this host, so the
// host binds this one. It answers as a store whose user does not pay (a cancelled purchase, no
// BUY_INTENT) unless a test sets it paid; then it hands a BUY_INTENT that opens the store's
// purchase screen for the SKU.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingService extends IInAppBillingService.Stub {
    /** Only tests set this. */
    private static volatile boolean paid;

    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", paid ? RESULT_OK : RESULT_USER_CANCELED);
        if (paid) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }
}
