/*
 * Loads a batch of native ads and binds them into list item views by index. loadAds starts an
 * AdLoader for adCount ads, and each ad that arrives is appended to nativeAds. Its index is then
 * passed to the AdPositionListener, which can call showAd with that index and a view holding the
 * ad layout. setListener must come before any ad arrives, and loadAds before showAd, because both
 * rely on fields those calls set.
 */
package utils;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import brarevo.minecraft.modsforminecraftpe.world.MyApplication;
import brarevo.minecraft.modsforminecraftpe.world.R;

public class NativeAdHelper {
  private ArrayList<NativeAd> nativeAds;

  public interface AdPositionListener {
    void onPositionReady(int pos);
  }

  /**
   * loadedCount is the next index handed to the listener, equal to the number of ads added so far;
   * adCount is how many ads loadAds requests.
   */
  int loadedCount = 0;
  int adCount = 0;

  private AdPositionListener listener;
  AdListener adListener;
  private AdLoader adLoader;

  /**
   * A null listener is replaced by one that does nothing extra, so withAdListener always receives
   * a non-null listener.
   */
  public NativeAdHelper(int count, AdListener listener) {
    this.adCount = count;
    if (listener == null) adListener = new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();

      }
    };
    else adListener = listener;
  }

  /**
   * The index passed is the ad's position in nativeAds, counted from 0 in arrival order.
   */
  private void addAd(NativeAd nativeAd) {
    nativeAds.add(nativeAd);
    listener.onPositionReady(loadedCount++);
  }

  /**
   * child must contain the ad_view layout with all these ids; each subview is registered with the
   * NativeAdView so that bindAd can fetch it back by role.
   */
  private NativeAdView findAdView(View child) {
    NativeAdView adView = child.findViewById(R.id.ad_view);
    MediaView mediaView = adView.findViewById(R.id.ad_media);
    adView.setMediaView(mediaView);
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setBodyView(adView.findViewById(R.id.ad_body));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_icon));
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

    return adView;
  }

  /**
   * The optional icon, rating and advertiser are hidden when the ad lacks them and shown
   * otherwise, so a reused view never keeps a previous ad's state.
   */
  private void bindAd(NativeAd nativeAd, NativeAdView adView) {
    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

    NativeAd.Image icon = nativeAd.getIcon();

    if (icon == null) {
      adView.getIconView().setVisibility(View.GONE);
    } else {
      ((ImageView) adView.getIconView()).setImageDrawable(
        icon.getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.GONE);
    } else {
      ((RatingBar) adView.getStarRatingView())
        .setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getAdvertiser() == null) {
      adView.getAdvertiserView().setVisibility(View.GONE);
    } else {
      ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
      adView.getAdvertiserView().setVisibility(View.VISIBLE);
    }

    // This method tells the Google Mobile Ads SDK that you have finished populating your
    // native ad view with this native ad.
    adView.setNativeAd(nativeAd);
  }

  public void setListener(AdPositionListener listener) {
    this.listener = listener;
  }

  /**
   * pos must be below nativeAds.size(); with no ads loaded, the view is left unchanged.
   */
  public void showAd(View child, int pos) {
    if (nativeAds.size() > 0) {
      NativeAd nativeAd = nativeAds.get(pos);
      NativeAdView nativeAdView = findAdView(child);
      bindAd(nativeAd, nativeAdView);
      child.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each call starts a fresh list, discarding ads from any earlier load.
   */
  public void loadAds(String unitId) {
    nativeAds = new ArrayList<>();
    AdLoader.Builder builder = new AdLoader.Builder(MyApplication.getInstance().getApplicationContext(), unitId);
    adLoader = builder.forNativeAd(
      nativeAd -> {
        addAd(nativeAd);
      }).withAdListener(adListener).build();
    adLoader.loadAds(new AdRequest.Builder().build(), adCount);
  }
}
