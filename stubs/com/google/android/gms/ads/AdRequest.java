// Stand-in for Google Mobile Ads (AdMob), which is not served on Maven Central: only the members
// that the game calls. A request asks for nothing in particular.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
