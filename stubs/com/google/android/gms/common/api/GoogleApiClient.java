// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt here): every
// connect succeeds for one local player, and onConnected comes later on the main thread, never
// inside connect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConnectionCallbacks connectionCallbacks;

    private boolean connecting;

    private boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.connectionCallbacks = callbacks;
            return this;
        }

        /**
         * The stand-in never fails to connect, so the listener is not called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * This stub ignores the API it is given, unlike Google Play services, where the builder
         * adds it to the client and calls into an API that was not added throw.
         */
        public Builder addApi(String api) {
            return this;
        }

        /**
         * The scope is ignored here, unlike the library, which asks for it at sign-in.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
