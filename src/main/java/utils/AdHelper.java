/*
 * Puts ads into screens: a banner that is requested only when the network is reachable, with its
 * container hidden otherwise, a large ad whose container is shown once an ad loads, and a rewarded
 * ad handed to the shared AdManager.
 */
package utils;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import brarevo.minecraft.modsforminecraftpe.world.MyApplication;
import brarevo.minecraft.modsforminecraftpe.world.R;

public class AdHelper {

	public static void showBannerAd(Activity layout) {
		AdView adView = layout.findViewById(R.id.bannerView);
		adView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		View container = layout.findViewById(R.id.adView);
		int visibility;

		// The container becomes visible as soon as the request is sent, before any ad has loaded;
		// with no network, no request is made at all.
		if(ConnectivityChecker.isNetworkAvailable(MyApplication.getAppContext())==false) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);


		}

		container.setVisibility(visibility);
	}

	public static void purchase(final AdManager.AdCallback callback, Activity activityToShow) {
		AdManager adManager = AdManager.getInstance(MyApplication.getAppContext());

		adManager.showRewardedAd(callback, activityToShow);

	}

	public static void loadLargeAd(final View container) {
		AdView adView = container.findViewById(R.id.adViewLarge);
		adView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// The listener only ever shows the container, so it keeps the visibility the layout gave
		// it until an ad loads.
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				container.setVisibility(View.VISIBLE);
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
	}
}
