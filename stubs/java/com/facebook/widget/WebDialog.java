// Stand-in for Facebook SDK 3.x's WebDialog: a dialog with no UI that completes at once (posted), with the recipients the caller pre-filled in "to" or a test picked.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {
    /** The friends a person picks in the next dialog; only tests set it (this stand-in has no UI to pick them). */
    private static String[] picked;

    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle params, OnCompleteListener listener) {
        this.session = session;
        this.params = params == null ? new Bundle() : new Bundle(params);
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /**
     * With no open session the listener hears a FacebookException. With recipients picked, or in the
     * params' "to" (ids joined by ','), it hears "request" (a new id) and "to[0]".."to[n-1]"; with none, nobody can be
     * picked here, so it hears a FacebookOperationCanceledException.
     */
    public void show() {
        if (listener == null) {
            return;
        }
        Bundle values = null;
        FacebookException error = null;
        String[] recipients = (picked != null ? String.join(",", picked) : params.getString("to", "")).split(",");
        picked = null;
        if (session == null || !session.isOpened()) {
            error = new FacebookException("The session is not open");
        } else if (recipients[0].trim().isEmpty()) {
            error = new FacebookOperationCanceledException("No recipient was picked");
        } else {
            values = new Bundle();
            values.putString("request", Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
            int n = 0;
            for (String id : recipients) {
                if (!id.trim().isEmpty()) {
                    values.putString("to[" + n++ + "]", id.trim());
                }
            }
        }
        final Bundle v = values;
        final FacebookException e = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(v, e);
            }
        });
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, params, listener);
        }
    }
}
