// Stand-in for Amazon Mobile Ads' AdProperties: details of a loaded ad, which never exists here.
package com.amazon.device.ads;

public class AdProperties {

    private AdProperties() {
    }
}
