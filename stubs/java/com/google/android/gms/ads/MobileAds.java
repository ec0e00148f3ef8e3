// Stand-in for Google Mobile Ads' MobileAds: a service that is not served here; initializing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
