// Stand-in for Google Mobile Ads' RewardItem: a reward for watching an ad; none is ever given here.
package com.google.android.gms.ads.rewarded;

/**
 * Lacks getAmount and getType, unlike the real interface.
 */
public interface RewardItem {
}
