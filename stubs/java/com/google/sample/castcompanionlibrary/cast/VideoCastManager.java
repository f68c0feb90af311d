// Stand-in for the Cast Companion Library's VideoCastManager: one stand-in cast device, connected only when connect() is called, playing nothing but keeping a remote player state and clock.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class VideoCastManager {
    private static final String TAG = "VideoCastManager";
    private static VideoCastManager instance;

    private final Set<VideoCastConsumerImpl> consumers = new LinkedHashSet<VideoCastConsumerImpl>();
    private final RemoteMediaPlayer remote = new RemoteMediaPlayer();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            long remaining = remote.getRemainingMs();
            if (remaining > 0) {
                main.postDelayed(this, remaining);
            } else if (remote.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                notifyConsumers(Event.STATUS, 0);
            }
        }
    };

    private enum Event { CONNECTED, DISCONNECTED, APP_STATUS, METADATA, STATUS }

    private VideoCastManager() {
    }

    /** The one manager of the process; later calls return the same one. */
    public static synchronized VideoCastManager initialize(Context context) {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    /** The stand-in device needs nothing from Play services. */
    public static boolean checkGooglePlayServices(Activity activity) {
        // The library checks that Play services are available and may show an error dialog; this
        // stub always answers true.
        return true;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        synchronized (consumers) {
            consumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Connects the device and launches the receiver: consumers hear onApplicationConnected. */
    public synchronized void connect() {
        if (!connected) {
            connected = true;
            notifyConsumers(Event.CONNECTED, UUID.randomUUID().toString());
        }
    }

    /** Drops the device: the media ends, and consumers hear onApplicationDisconnected(0). */
    public synchronized void disconnect() {
        if (connected) {
            endSession();
            notifyConsumers(Event.DISCONNECTED, 0);
        }
    }

    /** The receiver application reports its status text: consumers hear onApplicationStatusChanged. */
    public synchronized void setApplicationStatus(String status) throws NoConnectionException {
        checkConnectivity();
        notifyConsumers(Event.APP_STATUS, status);
    }

    /** Stops the receiver, which ends the session; as a successful stop, it is reported to no consumer. */
    public synchronized void stopApplication() throws NoConnectionException {
        checkConnectivity();
        endSession();
    }

    /** Loads media on the device from positionMs; durationMs <= 0 means unknown (the media never ends). */
    public synchronized void loadMedia(String url, String title, boolean autoPlay, int positionMs, long durationMs)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        Log.i(TAG, "load " + title + " <" + url + "> at " + positionMs + " ms");
        remote.load(positionMs, durationMs, autoPlay);
        notifyConsumers(Event.METADATA, 0);
        changed();
    }

    public synchronized void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        remote.play();
        changed();
    }

    public synchronized void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        remote.pause();
        changed();
    }

    public synchronized void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remote.stop();
        changed();
    }

    /** Ignored while no media is loaded. */
    public synchronized void seek(int positionMs) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remote.seek(positionMs);
        changed();
    }

    public synchronized boolean isRemoteMoviePlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remote.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public synchronized long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remote.getApproximateStreamPosition();
    }

    public synchronized long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remote.getStreamDuration();
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return remote;
    }

    /** Finds or adds the item menuResourceId; clicking it connects the device, or disconnects it when connected. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            item = menu.add(Menu.NONE, menuResourceId, Menu.NONE, "Cast");
        }
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                if (isConnected()) {
                    disconnect();
                } else {
                    connect();
                }
                return true;
            }
        });
        return item;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!connected) {
            throw new NoConnectionException();
        }
    }

    private void checkMedia() throws CastException, NoConnectionException {
        checkConnectivity();
        if (remote.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
            throw new CastException("No media is loaded on the cast device");
        }
    }

    private void endSession() {
        connected = false;
        remote.stop();
        main.removeCallbacks(endCheck);
    }

    /** The remote player changed: consumers hear onRemoteMediaPlayerStatusUpdated, and the end of the media is watched for. */
    private void changed() {
        main.removeCallbacks(endCheck);
        long remaining = remote.getRemainingMs();
        if (remaining >= 0) {
            main.postDelayed(endCheck, remaining);
        }
        notifyConsumers(Event.STATUS, 0);
    }

    private void notifyConsumers(final Event event, final Object arg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<VideoCastConsumerImpl> snapshot;
                synchronized (consumers) {
                    snapshot = new ArrayList<VideoCastConsumerImpl>(consumers);
                }
                for (VideoCastConsumerImpl c : snapshot) {
                    switch (event) {
                        case CONNECTED:
                            c.onApplicationConnected(new ApplicationMetadata(), (String) arg, true);
                            break;
                        case DISCONNECTED:
                            c.onApplicationDisconnected((Integer) arg);
                            break;
                        case APP_STATUS:
                            c.onApplicationStatusChanged((String) arg);
                            break;
                        case METADATA:
                            c.onRemoteMediaPlayerMetadataUpdated();
                            break;
                        default:
                            c.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        });
    }
}
