// Stand-in for Google Play services Analytics' GoogleAnalytics: hands out trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker whose hits carry "&tid" = trackingId. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** Hits stay kept by their trackers: there is no collection server to send them to. */
    public void dispatchLocalHits() {
    }
}
