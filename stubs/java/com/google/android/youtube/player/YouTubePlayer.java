// Stand-in for the YouTube Android Player API's YouTubePlayer: the player interface and its listener types.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    boolean isPlaying();

    void play();

    /** Loads the video and starts playing it from timeMillis. */
    void loadVideo(String videoId, int timeMillis);

    int getCurrentTimeMillis();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Holds only part of the real ErrorReason set, so reasons the real API has, such as
     * PLAYER_VIEW_TOO_SMALL or INTERNAL_ERROR, cannot occur here.
     */
    enum ErrorReason {
        BLOCKED_FOR_APP, EMBEDDING_DISABLED, NOT_PLAYABLE, NETWORK_ERROR, UNKNOWN
    }
}
