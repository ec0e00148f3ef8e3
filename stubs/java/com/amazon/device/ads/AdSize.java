// Stand-in for Amazon Mobile Ads' AdSize: the size an AdLayout asks for; Amazon ads are not served here.
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_300x250 = new AdSize();

    private AdSize() {
    }
}
