// Stand-in for Google Mobile Ads' AdListener: ad events, no-ops unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
