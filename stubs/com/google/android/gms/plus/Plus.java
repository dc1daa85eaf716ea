// Stand-in for Google+ sign-in in Google Play services (a sign-in service, not rebuilt here).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final String API = "Plus.API";

    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private Plus() {
    }

    public static final class AccountApi {

        private AccountApi() {
        }

        /**
         * The stand-in signs in one local player, so there is no account choice to forget; like
         * the service, it needs a connected client.
         */
        public static void clearDefaultAccount(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
