// Stand-in for Google Cast's RemoteMediaPlayer: the state and position clock of the media on the stand-in cast device.
package com.google.android.gms.cast;

import android.os.SystemClock;

public class RemoteMediaPlayer {
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private long positionMs;   // position when the clock last started or stopped
    private long clockStartMs; // elapsedRealtime when PLAYING began
    private long durationMs;   // 0 when unknown

    /** Never null: IDLE when no media is loaded or it has ended. */
    public synchronized MediaStatus getMediaStatus() {
        settle();
        return new MediaStatus(state);
    }

    public synchronized long getApproximateStreamPosition() {
        settle();
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        }
        return positionMs;
    }

    public synchronized long getStreamDuration() {
        return durationMs;
    }

    /** Milliseconds until the media ends while playing, or -1 when it is not playing or has no known duration. */
    public synchronized long getRemainingMs() {
        settle();
        if (state != MediaStatus.PLAYER_STATE_PLAYING || durationMs <= 0) {
            return -1;
        }
        return Math.max(0, durationMs - getApproximateStreamPosition());
    }

    public synchronized void load(long startMs, long durationMs, boolean autoPlay) {
        this.durationMs = Math.max(0, durationMs);
        positionMs = Math.max(0, startMs);
        state = MediaStatus.PLAYER_STATE_PAUSED;
        if (autoPlay) {
            play();
        }
    }

    public synchronized void play() {
        settle();
        if (state == MediaStatus.PLAYER_STATE_PAUSED) {
            clockStartMs = SystemClock.elapsedRealtime();
            state = MediaStatus.PLAYER_STATE_PLAYING;
        }
    }

    public synchronized void pause() {
        settle();
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs = getApproximateStreamPosition();
            state = MediaStatus.PLAYER_STATE_PAUSED;
        }
    }

    public synchronized void seek(long toMs) {
        settle();
        if (state != MediaStatus.PLAYER_STATE_IDLE) {
            positionMs = Math.max(0, durationMs > 0 ? Math.min(toMs, durationMs) : toMs);
            clockStartMs = SystemClock.elapsedRealtime();
        }
    }

    /** Ends the media session: IDLE at position 0. */
    public synchronized void stop() {
        state = MediaStatus.PLAYER_STATE_IDLE;
        positionMs = 0;
    }

    /** A playing media whose clock has passed its duration has ended: IDLE at its end. */
    private void settle() {
        if (state == MediaStatus.PLAYER_STATE_PLAYING && durationMs > 0
                && positionMs + SystemClock.elapsedRealtime() - clockStartMs >= durationMs) {
            positionMs = durationMs;
            state = MediaStatus.PLAYER_STATE_IDLE;
        }
    }
}
