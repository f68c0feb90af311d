// Stand-in for Amazon In-App Purchasing v2's PurchasingService: a store that sells nothing unless a test sets it paid; answers are posted on the main looper to the registered listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static PurchasingListener listener;
    private static UserData userData;
    /** Only tests set this; while false, every purchase fails. */
    private static volatile boolean paid;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** SUCCESSFUL, with a user id made once per process and the device's country as marketplace. */
    public static void getUserData() {
        final UserData user = user();
        deliver(new Answer() {
            public void to(PurchasingListener l) {
                l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
    }

    /** SUCCESSFUL, with every SKU unavailable: the store sells nothing. */
    public static void getProductData(Set<String> skus) {
        final Set<String> unavailable = new HashSet<String>(skus);
        deliver(new Answer() {
            public void to(PurchasingListener l) {
                l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        unavailable, new HashMap<String, Product>()));
            }
        });
    }

    /** FAILED, with no receipt; when paid, SUCCESSFUL with a new receipt for the SKU. */
    public static void purchase(String sku) {
        final UserData user = user();
        final Receipt receipt = paid ? new Receipt(UUID.randomUUID().toString(), sku, false) : null;
        deliver(new Answer() {
            public void to(PurchasingListener l) {
                l.onPurchaseResponse(new PurchaseResponse(receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL
                        : PurchaseResponse.RequestStatus.FAILED, receipt, user));
            }
        });
    }

    /** Only logged: the store keeps no receipts. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.w(TAG, "notifyFulfillment(" + receiptId + ", " + result + "): no such receipt");
    }

    private static synchronized UserData user() {
        if (userData == null) {
            String country = Locale.getDefault().getCountry();
            userData = new UserData(UUID.randomUUID().toString(), country.isEmpty() ? "US" : country);
        }
        return userData;
    }

    private interface Answer {
        void to(PurchasingListener l);
    }

    private static void deliver(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PurchasingListener l;
                synchronized (PurchasingService.class) {
                    l = listener;
                }
                if (l == null) {
                    Log.w(TAG, "no listener registered: answer dropped");
                } else {
                    answer.to(l);
                }
            }
        });
    }
}
