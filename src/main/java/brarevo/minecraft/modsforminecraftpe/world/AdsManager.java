/*
 * Keeps one shared store of Google Mobile Ads content for the app: native ads for list slots,
 * fullscreen native ads, rewarded ads and per-Context interstitials. Ads must be loaded before
 * they can be shown. loadInterstitialAds also fills the rewarded and fullscreen-native queues when
 * Play services are present, and loadNativeAds fills the list slots; SDK callbacks then write
 * results into the lists and maps held in fields. showInterstitial rolls against remote-config
 * ratios to decide whether to stop early, show a rewarded or fullscreen native ad, or show the
 * interstitial cached for the caller's Context, and dismiss callbacks drop the used ad and load
 * another. getNativeAdInfo serves native slots, wrapping indexes around the list and flagging a
 * refresh that reloadIfNeeded later performs.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;
import utils.ConsentManager;
import utils.DebugLog;

public class AdsManager {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AdsManager instance;
    /**
     * Loaded native ads for list slots, filled by onNativeAdLoaded and read by getNativeAdInfo;
     * created lazily by loadNativeAds and replaced by resetNativeAds.
     */
    public ArrayList nativeAds;
    /**
     * Slot that the next loaded native ad goes into; reloads reset it to 0 so new ads overwrite
     * old ones in place, and reloadIfAllFailed reads 0 as no success since the reset.
     */
    public int nativeAdIndex = 0;
    /**
     * Count of failed native loads, compared with nativeAdCount in reloadIfAllFailed and only
     * reset there.
     */
    public int nativeAdFailures = 0;
    /**
     * Built once on the first loadNativeAds call and reused afterwards.
     */
    private AdLoader nativeLoader;
    public InterstitialAd interstitialAd;
    private AdLoader fullscreenNativeLoader;
    /**
     * Queue of fullscreen native ads whose head is taken by takeFullscreenNative;
     * prepareFullscreenNative must create it, or addFullscreenNative drops loaded ads.
     */
    public ArrayList fullscreenNativeAds;
    /**
     * Queue of loaded rewarded ads; showRewarded shows the head and its dismiss callback removes
     * it.
     */
    public ArrayList rewardedAds;
    /**
     * Maps each Context given to loadInterstitialAds to a HashMap holding "admob" (the loaded
     * InterstitialAd) and "listener" (the DismissListener from showInterstitial); an entry appears
     * only after the first ad for that context loads.
     */
    public HashMap listenersByContext;
    private RewardedAd rewardedAd;
    /**
     * Replaced on each prepareRewarded call; loadRewarded always uses whichever callback is
     * current.
     */
    private RewardedAdLoadCallback rewardedCallback;
    /**
     * Replaced on each loadInterstitialAds call; loadInterstitial always uses whichever callback
     * is current.
     */
    private InterstitialAdLoadCallback interstitialCallback;
    private InterstitialAd loadedInterstitial;
    /**
     * Consecutive interstitial load failures, reset to 0 only by a successful load.
     */
    private int interstitialLoadFailures;
    /**
     * Null when Play services are missing; every config read then falls back to its hard-coded
     * default.
     */
    private  FirebaseRemoteConfig remoteConfig;
    // next native ads refresh time, in seconds
    private long nextRefreshTime;
    /**
     * Set by getNativeAdInfo once the refresh time has passed, consumed by reloadIfNeeded.
     */
    private boolean needRefresh = false;
    /**
     * Native ads requested by the last loadNativeAds: 3 when the config gives 0, and at most 5
     * after clamping.
     */
    private int nativeAdCount = 0;

    /**
     * Initialises the Mobile Ads SDK with the application context; an exception there is only
     * printed, and construction carries on.
     */
    public AdsManager() {
        try {
            MobileAds.initialize(MyApplication.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // remoteConfig is set only when Play services report SUCCESS; otherwise it stays null.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * Uses the current interstitialCallback field, so loadInterstitialAds must have assigned it
     * first; the result arrives later in that callback.
     */
    private void loadInterstitial(Context context) {
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000001",
                new AdRequest.Builder().build(),
                interstitialCallback);
    }
    /**
     * Uses the current rewardedCallback field, so prepareRewarded must have assigned it first.
     */
    private void loadRewarded(Context context) {

        RewardedAd.load(context, "ca-app-pub-0000000000000000/0000000002",
                new AdRequest.Builder().build(), rewardedCallback );
    }

    /**
     * Takes the head of the fullscreen native queue, which may trigger a refill, and shows it in a
     * full-screen dialog; nothing happens when no ad is available.
     */
    private void showFullscreenNative(Context context) {
        NativeAd fullscreenNativeAd = AdsManager.getInstance().takeFullscreenNative();

        if (fullscreenNativeAd != null) {
            LayoutInflater adInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // A window feature must be requested before content is added, so this has to stay
            // before setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(adInflater.inflate(R.layout.dialog_fullscreen_native_ad, null));
            ImageButton closeButton = dialog.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ViewGroup adsContainer = dialog.findViewById(R.id.ads_container);
            // Inflated with the container only for its layout params (attachToRoot false), then
            // populated before it is added.
            NativeAdView adView = (NativeAdView) adInflater.inflate(R.layout.item_admob_native_unified_fullscreen, adsContainer, false);
            if (adView != null) {
                AdsManager.getInstance().populateNativeAdView(fullscreenNativeAd, adView);
                adsContainer.addView(adView);
            }

            // The dialog ignores back presses and outside touches, so the close button is the only
            // way to dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shows the head of rewardedAds; it stays in the list until its dismiss callback, set in
     * prepareRewarded, removes it and loads the next. A null or empty list means nothing is shown.
     */
    private void showRewarded(Activity activity) {
        if(rewardedAds != null && rewardedAds.size() != 0) {
            ((RewardedAd)rewardedAds.get(0)).show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedoAd rewarded video completed");
                }
            });
        }
    }

    /**
     * Skips the request when fullscreen ads are already cached or a load is in flight, so a new
     * batch is only asked for once the queue is empty and the loader is idle.
     */
    private void loadFullscreenNative(Context context) {
        if (fullscreenNativeAds != null && fullscreenNativeAds.size() > 0) return;

        if (fullscreenNativeLoader != null && fullscreenNativeLoader.isLoading()) {
            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad is loading....");
            return;
        }
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .build();

        // The loader is built once, and each loaded ad goes to addFullscreenNative; a failed load
        // is not retried here.
        if (fullscreenNativeLoader == null) {
            fullscreenNativeLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(nativeAd -> addFullscreenNative(nativeAd))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    })
                    .withNativeAdOptions(options)
                    .build();
        }
        // Asks for 3 ads in one request, with the consent-aware extras from createAdRequest.
        fullscreenNativeLoader.loadAds(createAdRequest(), 3);
    }

    /**
     * Every loaded rewarded ad gets the same dismiss callback, which drops the shown ad, the first
     * in the list, and loads the next one. rewardedCallback must be assigned before loadRewarded
     * runs.
     */
    private void prepareRewarded(Context context) {
        final FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedVideoAd closed");

                // The shown ad is the head because showRewarded always shows index 0.
                rewardedAds.remove(0);
                loadRewarded(context);
            }
        };

        rewardedCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd loadedRewarded) {
                super.onAdLoaded(loadedRewarded);
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                // Kept in rewardedAd and also appended to the queue; the dismiss callback is
                // attached before the ad can be shown.
                rewardedAd = loadedRewarded;
                rewardedAd.setFullScreenContentCallback(callback);
                rewardedAds.add(rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedAd left application");
                super.onAdFailedToLoad(loadAdError);
            }
        };

        // Starts one load; in this class, later rewarded loads start only from a dismissal.
        loadRewarded(context);

    }

    /**
     * The Context argument is not used; the result depends only on the queue.
     */
    private boolean hasFullscreenNative(Context context) {
        if (fullscreenNativeAds == null) return false;
        else
            return fullscreenNativeAds.size()>0;
    }

    /**
     * The Context argument is not used; the result depends only on the queue.
     */
    private boolean hasRewarded(Context context) {
        if (rewardedAds == null) return false;
        else
            return  rewardedAds.size()>0;
    }

    /**
     * Drops the ad when prepareFullscreenNative has not created the queue.
     */
    private void addFullscreenNative(NativeAd nativeAd) {
        if (fullscreenNativeAds != null)
            fullscreenNativeAds.add(nativeAd);
    }


    /**
     * Creates the instance under the class lock, so concurrent first calls share one object.
     */
    public static AdsManager getInstance() {
        synchronized (AdsManager.class) {
            if (instance == null)
                instance = new AdsManager();
            return instance;
        }
    }

    /**
     * Writes the new ad into slot nativeAdIndex, replacing what is there, or appends when the list
     * is shorter. Example: after reloadIfNeeded resets the index to 0 with 3 old ads, new ads
     * overwrite slots 0, 1 and 2 in turn, and a fourth is appended.
     */
    private void onNativeAdLoaded(NativeAdListener listener, NativeAd ad) {
        if (nativeAds != null) {
            if (nativeAds.size() > nativeAdIndex) {
                nativeAds.remove(nativeAdIndex);
                nativeAds.add(nativeAdIndex, ad);
            } else
                nativeAds.add(ad);
            nativeAdIndex++;
            DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob Native Ad Unified " + ad + " : " + ad.getHeadline() + " :: " + nativeAds.size() + " : " + ad.getResponseInfo().getMediationAdapterClassName() + " IDX : " + nativeAdIndex);
            if (listener != null) {
                // The listener receives the live nativeAds list object itself.
                listener.onResult(true, ad, nativeAds);
            }

        }
    }

    /**
     * Binds a native ad to a view whose layout uses the appinstall_* ids; any missing view is
     * skipped, and a null argument makes the method return at once.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        if (adView == null || nativeAd == null)
            return;

        VideoController videoController = nativeAd.getMediaContent().getVideoController();
        if (videoController != null) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        //set native ad view
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        // The MediaView will display a video asset if one is present in the
        // ad, and the
        // first image asset otherwise.
        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        // The headline falls back to an empty string and the call-to-action to "Go"; a null body
        // leaves the body view's previous text as it was.
        if (adView.getHeadlineView() != null)
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline() != null ? nativeAd.getHeadline() : "");
        if (adView.getBodyView() != null) {
            if (nativeAd.getBody() != null)
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (adView.getCallToActionView() != null)
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction() != null ? nativeAd.getCallToAction() : "Go");

        // Prefers the icon drawable and falls back to its URI. A null icon, or an exception while
        // setting it, hides the view; an icon with neither drawable nor URI leaves the view
        // visible with its existing image.
        if (adView.getIconView() != null) {
            boolean isImageAvailable = true;
            if (nativeAd.getIcon() == null)
                isImageAvailable = false;
            else {
                adView.getIconView().setVisibility(View.VISIBLE);
                try {
                    if (nativeAd.getIcon().getDrawable() != null) {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    } else {
                        if (nativeAd.getIcon().getUri() != null)
                            ((ImageView) adView.getIconView()).setImageURI(nativeAd.getIcon().getUri());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isImageAvailable = false;
                }
            }
            if (!isImageAvailable)
                adView.getIconView().setVisibility(View.GONE);
        }
        // The price, store and rating views are each shown only when the ad supplies that asset,
        // and set to GONE otherwise.
        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null)
                adView.getPriceView().setVisibility(View.GONE);
            else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }
        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null)
                adView.getStoreView().setVisibility(View.GONE);
            else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }
        if (adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null)
                adView.getStarRatingView().setVisibility(View.GONE);
            else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Attached last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Reloads only if getNativeAdInfo flagged a refresh. The list is kept and the index reset, so
     * new ads overwrite old slots without emptying the list first; the flag is cleared before
     * loading, so one flag gives one reload.
     */
    public void reloadIfNeeded(Context context) {
        if(needRefresh) {
            needRefresh = false;
            nativeAdIndex = 0;
            DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob Native Ad Reload Ads");
            loadNativeAds(context, null);
        }
    }

    /**
     * Unlike reloadIfNeeded, this empties the list before loading, so getNativeAdInfo returns null
     * until new ads arrive.
     */
    public void reload(Context context) {
        resetNativeAds();
        loadNativeAds(context, null);
    }

    /**
     * Also clears any pending refresh flag.
     */
    public void resetNativeAds() {
        nativeAds = null;
        nativeAds = new ArrayList();
        nativeAdIndex = 0;
        needRefresh = false;
    }

    /**
     * Goes on only when ratio times 100 exceeds the random percent. Example: with the default
     * ratio 0.5, a roll of 30 goes on and a roll of 60 does not.
     */
    public void showSearchInterstitial(Activity activity){
        double ratio = 0.5;
        if (remoteConfig != null)
            ratio = remoteConfig.getDouble("ad_fullscreen_ratio_search");

        double rand = AddonListAdapter.randomPercent();
        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Search " + ratio + " :: " + rand );
        if (ratio * 100.0f > rand) {
            try {
                // Each remote-config ratio goes in turn to AddonListAdapter.shouldShowAd, and the
                // first true result ends the method without showing interstitialAd; with no
                // config, each check is passed 0.
                if (activity instanceof Activity) {
                    float unityRatio = 0.0f;
                    if (remoteConfig != null)
                        unityRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Unity Ads :: " + unityRatio);
                    boolean shown = AddonListAdapter.shouldShowAd(unityRatio);
                    if (shown) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN UNITY");
                        return;
                    }
                }
                float vungleRatio = 0.0f;
                if (remoteConfig != null)
                    vungleRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Vungle Ads :: " + vungleRatio);
                boolean shown = AddonListAdapter.shouldShowAd(vungleRatio);
                if (shown) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN VUNGLE");
                    return;
                } else {
                    float applovinRatio = 0.0f;
                    if (remoteConfig != null)
                        applovinRatio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
                    boolean shownApplovin = AddonListAdapter.shouldShowAd(applovinRatio);
                    if (shownApplovin) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN APPLOVIN");
                        return;
                    }
                    // interstitialAd is shown only if it is set; any exception in the chain is
                    // printed and swallowed.
                    if (interstitialAd == null)
                        return;
                    interstitialAd.show(activity);
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN ADMOB");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same ratio gate and chain of shouldShowAd checks as showSearchInterstitial, and
     * only when all of them return false does it choose among rewarded, fullscreen native and the
     * interstitial cached for ctxt. When a check ends the method early, listener is not called.
     */
    public void showInterstitial(Context ctxt, double ratio, DismissListener listener, Activity activity) {
        if (AddonListAdapter.shouldShowAd(ratio)) {
            try {
                if (ctxt instanceof Activity) {
                    float unityRatio = 0.0f;
                    if (remoteConfig != null)
                        unityRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Unity Ads :: " + unityRatio);
                    boolean shown = AddonListAdapter.shouldShowAd(unityRatio);
                    if (shown) {
                        return;
                    }
                }
                float vungleRatio = 0.0f;
                if (remoteConfig != null)
                    vungleRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Vungle Ads :: " + vungleRatio);
                boolean shown = AddonListAdapter.shouldShowAd(vungleRatio);
                if (shown) {
                    return;
                } else {
                    float applovinRatio = 0.0f;
                    if (remoteConfig != null)
                        applovinRatio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
                    boolean shownApplovin = AddonListAdapter.shouldShowAd(applovinRatio);
                    if (shownApplovin) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN APPLOVIN");
                        return;
                    }
                    boolean interstitialOnly = true;
                    if (remoteConfig != null) {
                        interstitialOnly = remoteConfig.getBoolean("android_interstitial_show_only");
                        DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Only :: " + interstitialOnly + " :: " + remoteConfig.getBoolean("android_interstitial_show_only") + " :: " + remoteConfig.getBoolean("android_interstitial_show_only"));
                    }
                    // A rated user always takes the plain interstitial path, whatever the remote
                    // config says.
                    if (AppFlags.isRated)
                        interstitialOnly = true;

                    if (interstitialOnly == false) {

                        // Without remote config, the native and rewarded shares are 0 and the
                        // interstitial share is the whole 1.0.
                        double nativeRatio = 0.0f;
                        double rewardedRatio = 0.0;
                        double interstitialRatio = 1.0f;
                        double rand = AddonListAdapter.randomPercent();
                        ArrayList<String> sequence = null;
                        if (remoteConfig != null) {
                            nativeRatio = remoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
                            rewardedRatio = remoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");

                            String seqConfig = remoteConfig.getString("android_interstitial_seq");
                            // An empty config string falls back to the order rewarded, native,
                            // interstitial.
                            if (seqConfig.length() == 0) {
                                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence :: config is null");
                                seqConfig = "r,n,i";
                            }
                            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence :: " + seqConfig + " :: " + Arrays.asList(seqConfig.split("[\\s,]+")));

                            // Split on runs of commas and whitespace; each token is matched only
                            // by its first letter, so "rewarded" counts as "r".
                            sequence = new ArrayList<>(Arrays.asList(seqConfig.split("[\\s,]+")));
                        }
                        // The interstitial gets whatever share is left. Example: native 0.2 and
                        // rewarded 0.1 leave 0.7.
                        interstitialRatio = interstitialRatio - nativeRatio - rewardedRatio;
                        DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] ratios interstitial" + " : [" + interstitialRatio + "] native : [" + nativeRatio + "] rewarded : [" + rewardedRatio + "]");

                        // walk the configured sequence, using up each ad type's share of the roll in turn
                        for (String item : sequence) {
                            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence " + item + " : " + rand + " [" + item.startsWith("r") + "," + item.startsWith("n") + "," + item.startsWith("i") + "]");
                            // Example with those shares, sequence r,n,i and a roll of 25: r tests
                            // 25 < 10, fails, and the roll becomes 15; n tests 15 < 20 and shows a
                            // fullscreen native if one is loaded; if not, the roll becomes -5 and
                            // i breaks.
                            if (item.startsWith("r")) {
                                if (rand < rewardedRatio * 100) {
                                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] rewarded show " + rand + " loaded : " + hasRewarded(ctxt));
                                    // When the roll picks rewarded but none is loaded, the roll is
                                    // still reduced and the walk moves on to the next type.
                                    if (hasRewarded(ctxt)) {
                                        showRewarded(activity);
                                        return;
                                    }
                                }
                                rand -= rewardedRatio * 100;
                            }
                            if (item.startsWith("n")) {
                                if (rand < nativeRatio * 100) {
                                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] none back native show " + rand + " loaded : " + hasFullscreenNative(ctxt));
                                    if (hasFullscreenNative(ctxt)) {
                                        showFullscreenNative(ctxt);
                                        return;
                                    }
                                }
                                rand -= nativeRatio * 100;
                            }
                            // This step only breaks out early; whether or not it matches, control
                            // reaches the cached-interstitial code below.
                            if (item.startsWith("i")) {
                                if (rand < interstitialRatio * 100) {
                                    break;
                                }
                            }
                        }
                        DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] interstitial show " + rand);
                    }

                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Ads Show..");

                    // The new listener replaces the stored one for ctxt and hears when the
                    // interstitial cached for ctxt, shown on activity, is closed. If none is
                    // cached, it is told at once that nothing will show.
                    if (listenersByContext != null && listenersByContext.containsKey(ctxt)) {
                        // This is the same map the load callback filled, so the dismiss callback
                        // made in loadInterstitialAds reads the listener stored here.
                        HashMap adsMap = (HashMap) listenersByContext.get(ctxt);
                        if (adsMap != null) {
                            try {
                                adsMap.put("listener", listener);
                                listenersByContext.put(ctxt, adsMap);
                            } catch (Exception e) {

                            }
                            try {
                                InterstitialAd ad = (InterstitialAd) adsMap.get("admob");
                                if (ad != null) {
                                    DebugLog.warn(DebugLog.getCallerTag(), "Admob Interstitial Show..");
                                    // Returns at once; the listener is called later from the
                                    // dismiss callback, which also removes the ad and loads a new
                                    // one.
                                    ad.show(activity);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (listener != null)
                                listener.onDismiss();
                        }
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reloads only when no native ad has arrived since the last reset and the failures equal the
     * count requested. Example: 3 requested, 3 failures and index 0 clear the counter and request
     * a new batch; any success leaves the index above 0 and blocks this.
     */
    public void reloadIfAllFailed(Context context) {
        if (nativeAdIndex == 0 && nativeAdFailures == nativeAdCount) {
            nativeAdFailures = 0;
            loadNativeAds(context, null);
        }
    }

    /**
     * Returns a new map whose "ADMOB_ITEM" key holds the chosen NativeAd, or null when no ads are
     * loaded. A negative idx picks a random ad, and an idx past the end wraps around.
     */
    public HashMap getNativeAdInfo(Context ctxt, int idx) {
        if (nativeAds == null || nativeAds.isEmpty()) return null;
        DebugLog.warn(DebugLog.getCallerTag(), "Exist Ads " + nativeAds.size() + ", " + idx);
        if (idx < 0) {
            Random random = new Random(System.nanoTime());
            idx = random.nextInt(nativeAds.size());
        } else if (nativeAds.size() <= idx) {
            // Example: with 3 ads, idx 7 gives slot 1.
            idx = idx % nativeAds.size();
            // refresh needed once the list has wrapped around and the refresh time has passed
            if(remoteConfig != null && System.currentTimeMillis()/1000 > nextRefreshTime) {
                // The refresh rate is in seconds, and 0 or a missing value becomes 86400; the
                // check time moves forward by that many seconds, so later wraps do not set the
                // flag again before then.
                int refreshRate = (int)remoteConfig.getValue("ad_native_refresh_rate").asDouble();
                if (refreshRate == 0) refreshRate = 86400;
                nextRefreshTime = System.currentTimeMillis()/1000 + refreshRate;
                DebugLog.warn(DebugLog.getCallerTag(), "NEED REFRESH ADS " + System.currentTimeMillis()/1000 + ", " + nextRefreshTime);
                needRefresh = true;
            }
        }
        HashMap adInfo = new HashMap();
        adInfo.put("ADMOB_ITEM", nativeAds.get(idx));
        DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob GetNativeAdsInfo " + adInfo + " :: " + nativeAds.size() + " :: " + idx);

        return adInfo;
    }

    /**
     * Creates the queue before loading so that addFullscreenNative keeps the results.
     */
    public void prepareFullscreenNative(Context context) {
        if (fullscreenNativeAds == null)
            fullscreenNativeAds = new ArrayList();
        loadFullscreenNative(context);
    }
    /**
     * Each call makes a new map for this context and replaces interstitialCallback; the map goes
     * into listenersByContext only once an ad loads. Rewarded and fullscreen native loads start
     * only when Play services are available.
     */
    public void loadInterstitialAds(Context context) {
        if (listenersByContext == null)
            listenersByContext = new HashMap();
        final HashMap adsMap = new HashMap();
        final FullScreenContentCallback dismissCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // Removing the ad first means a showInterstitial call before the reload finishes
                // finds no ad and calls onDismiss at once.
                adsMap.remove("admob");
                DismissListener listener = (DismissListener) adsMap.get("listener");
                if (listener != null)
                    listener.onDismiss();
                loadInterstitial(context);
            }
        };
        interstitialCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                loadedInterstitial = ad;
                loadedInterstitial.setFullScreenContentCallback(dismissCallback);
                interstitialLoadFailures = 0;
                adsMap.put("admob", loadedInterstitial);
                // Putting the same map back on each load keeps the context mapped after its first
                // ad.
                listenersByContext.put(context, adsMap);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // retry up to twice
                interstitialLoadFailures++;
                // Failures 1 and 2 each trigger a retry; from the third consecutive failure on, no
                // retry is made.
                if (interstitialLoadFailures < 3)
                    loadInterstitial(context);
            }
        };
        loadInterstitial(context);
        if(isGooglePlayAvailable(context)) {
            prepareRewardedList(context);
            prepareFullscreenNative(context);
        }
    }

    /**
     * Creates the queue before prepareRewarded starts loading, since the load callback appends to
     * it.
     */
    public void prepareRewardedList(Context context) {
        if (rewardedAds == null)
            rewardedAds = new ArrayList();
        prepareRewarded(context);
    }

    /**
     * Ignored while an earlier batch is still loading. The loader and its callbacks are built on
     * the first call only, so every later batch reports to the listener captured then.
     */
    public void loadNativeAds(Context context, final NativeAdListener listener) {
        DebugLog.warn(DebugLog.getCallerTag(), "Load Ads " + (nativeLoader == null ? "null" : nativeLoader.isLoading() ));
        if (nativeLoader != null && nativeLoader.isLoading()) {
            DebugLog.warn(DebugLog.getCallerTag(), "Admob Native Ad is loading....");
            return;
        }

        if (nativeAds == null)
            nativeAds = new ArrayList();

        NativeAdOptions options = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .build();

        if (nativeLoader == null) {
            nativeLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(nativeAd -> onNativeAdLoaded(listener, nativeAd))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            if (nativeAds != null) {
                                nativeAdFailures++;
                                DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + loadAdError + " IDX : " + nativeAdIndex + " Failed : " + nativeAdFailures);
                                if (listener != null) {
                                    listener.onResult(false, null, null);
                                }
                            }
                        }
                    })
                    .withNativeAdOptions(options)
                    .build();
        }

        // The requested count is 3 by default, or the config value when non-zero, capped at 5; for
        // example, a config value of 8 gives 5.
        nativeAdCount = 3;
        if(remoteConfig != null) {
            nativeAdCount = (int)remoteConfig.getValue("ad_native_multiple_ads").asDouble();
            if (nativeAdCount == 0) nativeAdCount = 3;
            int refreshRate = (int)remoteConfig.getValue("ad_native_refresh_rate").asDouble();
            if (refreshRate == 0) refreshRate = 86400;
            // Each load restarts the refresh clock that getNativeAdInfo checks.
            nextRefreshTime = System.currentTimeMillis()/1000 + refreshRate;
            DebugLog.warn(DebugLog.getCallerTag(), "REFRESH " + System.currentTimeMillis()/1000 + ", " + nextRefreshTime);
        }

        if(nativeAdCount > 5) nativeAdCount = 5;
        DebugLog.warn(DebugLog.getCallerTag(), "ADMOB Advanced load count = " + nativeAdCount);
        nativeLoader.loadAds(createAdRequest(), nativeAdCount);
    }


    /**
     * Adds the npa=1 extra for the AdMob adapter when the user chose non-personalized ads;
     * otherwise the extras bundle stays empty.
     */
    public AdRequest createAdRequest() {
        final Bundle extras = new Bundle();

        boolean nonPersonalizedAds = ConsentManager.getInstance().isNonPersonalizedAds();
        if (nonPersonalizedAds) extras.putString("npa", "1");
        DebugLog.warn(DebugLog.getCallerTag(), "Ads Request " + nonPersonalizedAds);

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Removes and returns the queue head, and emptying the queue starts a new batch of 3. Returns
     * null when the queue is empty, and also when an exception is thrown, which is only printed.
     */
    public NativeAd takeFullscreenNative() {
        try {
            if (fullscreenNativeAds.size() > 0) {
                NativeAd ad = (NativeAd)fullscreenNativeAds.get(0);
                if (fullscreenNativeAds.size() > 0)
                    fullscreenNativeAds.remove(0);
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad opened left " + fullscreenNativeAds.size());
                if (fullscreenNativeAds.size() == 0 ) {
                    fullscreenNativeLoader.loadAds(createAdRequest(), 3);
                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad opened reload ");
                }
                return ad;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only for SUCCESS; every other status gives false, even one the user could
     * resolve.
     */
    public boolean isGooglePlayAvailable(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        availability.isUserResolvableError(result);
        return false;
    }

    /**
     * On success, the loaded ad and the live nativeAds list are passed; on failure, both are null.
     */
    public interface NativeAdListener {
        public void onResult(boolean success, Object ad, List list);
    }

    /**
     * Called when the cached interstitial is closed, or at once when none is cached for the
     * context.
     */
    public interface DismissListener {
        void onDismiss();
    }

}
