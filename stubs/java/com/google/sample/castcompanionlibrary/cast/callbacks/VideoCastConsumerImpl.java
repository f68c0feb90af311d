// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: cast session and remote player events, no-ops unless overridden.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onApplicationStatusChanged(String appStatus) {
    }

    public void onApplicationStopFailed(int errorCode) {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
