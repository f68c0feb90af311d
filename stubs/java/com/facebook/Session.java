// Stand-in for Facebook SDK 3.x's Session: opens at once with the stand-in server's known Facebook access token.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Session {
    /** The access token that the stand-in server knows as a Facebook user. */
    private static final String STANDIN_ACCESS_TOKEN = "facebook-standin-token";

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    private Session() {
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Makes a new active session, opened; the callback hears OPENED, posted on the main looper. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        final Session session = new Session();
        session.state = SessionState.OPENED;
        synchronized (Session.class) {
            activeSession = session;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(session, session.state, null);
                }
            });
        }
        return session;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /** The token while opened, else null. */
    public String getAccessToken() {
        return isOpened() ? STANDIN_ACCESS_TOKEN : null;
    }
}
