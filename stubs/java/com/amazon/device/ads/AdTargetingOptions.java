// Stand-in for Amazon Mobile Ads' AdTargetingOptions: targeting for a load; it carries nothing here.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
