// Stand-in for Amazon Mobile Ads' Ad: the ad a listener callback is about; Amazon ads are not served here.
package com.amazon.device.ads;

public interface Ad {
}
