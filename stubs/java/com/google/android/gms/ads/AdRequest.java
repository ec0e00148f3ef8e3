// Stand-in for Google Mobile Ads' AdRequest: a service that is not served here; a request carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** The library's error code for a request that got no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
