// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, NETWORK_ERROR, SERVICE_MISSING;

    /** No failure of the stand-in can be fixed by the user. */
    public boolean isUserRecoverableError() {
        return false;
    }
}
