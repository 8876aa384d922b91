// Stand-in for Google Play services' location API: the real client needs the Google Play services app,
// which no host here has. Fixes come from Android's own LocationManager (GPS provider).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }
        // LocationManager is always there: the connection never fails
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }
        public Builder addApi(Object api) {
            return this;
        }
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    // As the real client, which first binds to Google Play services: onConnected comes later,
    // on the main thread, after the messages already waiting there (onStartCommand's among them)
    public void connect() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                connected = true;
                if (callbacks != null) callbacks.onConnected(null);
            }
        }, 100);
    }

    public void disconnect() {
        connected = false;
    }
}
