// Stand-in for the YouTube Android Player API's YouTubePlayerView: a view whose player shows nothing but keeps the video's time.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ClockPlayer player = new ClockPlayer();

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Always succeeds: the listener hears onInitializationSuccess(this, player, false), posted on the main looper. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /**
     * No video is played: the time runs on from loadVideo without end, so unlike the library's
     * player this one never reports onVideoEnded, onAdStarted or onError.
     */
    private class ClockPlayer implements YouTubePlayer {
        private boolean fullscreen;
        private boolean playing;
        private long timeMs;      // time when the clock last started or stopped
        private long clockStartMs; // elapsedRealtime when playing began
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;

        @Override
        public void setFullscreen(final boolean fullscreen) {
            if (this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (fullscreenListener != null) {
                        fullscreenListener.onFullscreen(fullscreen);
                    }
                }
            });
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public synchronized boolean isPlaying() {
            return playing;
        }

        @Override
        public synchronized void play() {
            if (playing) {
                return;
            }
            playing = true;
            clockStartMs = SystemClock.elapsedRealtime();
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public synchronized void loadVideo(final String videoId, int timeMillis) {
            playing = false;
            timeMs = Math.max(0, timeMillis);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                    }
                    play();
                }
            });
        }

        @Override
        public synchronized int getCurrentTimeMillis() {
            long t = playing ? timeMs + SystemClock.elapsedRealtime() - clockStartMs : timeMs;
            return (int) Math.min(t, Integer.MAX_VALUE);
        }
    }
}
