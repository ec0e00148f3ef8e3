// Stand-in for Google Mobile Ads' AdMobAdapter: only names whose extras an ad request carries; ads are not served here.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
