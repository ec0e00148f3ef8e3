/*
 * Keeps one app-wide manager that loads and shows Google Mobile Ads rewarded, interstitial and
 * native ads. Each ad type has a load callback that stores the loaded ad and retries a failed load
 * a limited number of times, and showing an ad clears its field and requests the next one.
 * Interstitials are gated by a detail-open counter kept in PrefsStore and by a cooldown flag
 * driven by a CountDownTimer. Native ads are gathered into a list and published through LiveData
 * once a batch finishes. A static check compares the MD5 of the package name to a stored value.
 */
package utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brarevo.minecraft.modsforminecraftpe.world.MyApplication;

public class AdManager {

    /**
     * Static, so the cooldown state lives outside the instance; startCooldown clears it while its
     * timer runs and sets it back when the timer ends.
     */
    private static boolean canShowInterstitial = true;

    private static AdManager instance;
    private final androidx.lifecycle.MutableLiveData<List<NativeAd>> nativeAdsLiveData = new androidx.lifecycle.MutableLiveData<>();
    private final List<NativeAd> nativeAds = new ArrayList<>();
    private Application app;
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    private RewardedAdLoadCallback rewardedCallback;
    private InterstitialAdLoadCallback interstitialCallback;
    /**
     * Attempt counters that cap the retry chains at six; the interstitial and native counts grow
     * in their load methods, the rewarded count in its failure callback.
     */
    private int interstitialRetries = 0;
    private int rewardedRetries = 0;
    private int nativeRetries = 0;
    private AdLoader nativeAdLoader;
    /**
     * Cooldown after a shown interstitial, in milliseconds: 20000 ms is 20 s, ticking each second.
     */
    private long cooldownMillis = 20000;
    /**
     * Minimum number of recorded detail opens before an interstitial may show; with 1, a single
     * open since the last reset is enough.
     */
    private int detailCountThreshold = 1;

    /**
     * Only the rewarded ad is requested here; interstitial and native ads load only once
     * loadInterstitialAd and loadNativeAds are called. The rewarded callback must exist before the
     * first request, so createRewardedCallback runs before loadRewardedAd.
     */
    private AdManager(Context context) {
        app = (Application) context.getApplicationContext();

        createRewardedCallback(app);
        loadRewardedAd(app);

        createInterstitialCallback();

        // Gives observers an empty list rather than null before any native ad arrives.
        nativeAdsLiveData.setValue(Collections.emptyList());


        nativeAdLoader = new AdLoader.Builder(app, "YOUR_NATIVE_AD_UNIT_ID")
            .forNativeAd(
                newNativeAd -> {
                    onNativeAdLoaded(newNativeAd);
                })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.e("AppVerifier", "Fire onAdFailedToLoad: Could n ot load the native ad with the error" + loadAdError
                    );
                    // Retries only when no batch is in flight, no native ad has arrived yet and
                    // loadNativeAds has counted fewer than 6 attempts; once any ad is in the list,
                    // failures are not retried.
                    if (!nativeAdLoader.isLoading() && nativeAds.isEmpty() && nativeRetries < 6) {
                        loadNativeAds();
                    }
                }
            })
            .build();
        // Seeds the not-loaded counter with 3; resetNotLoadedCounter sets it to 0 after an
        // interstitial is shown.
        PrefsStore.getInstance().put("INTERSTITIAL_AD_NOT_LOADED_WHEN_IT_REQUESTED_TO_SHOW", 3);
    }

    /**
     * Reads the detail-open count from PrefsStore; with a threshold of 1, a count of 0 blocks and
     * any count of 1 or more allows.
     */
    private boolean canShowByCount() {
        int detailCount = PrefsStore.getInstance().get("OPEN_MAP_ITEM_DETAIL_COUNT", Integer.class);
        return detailCount >= detailCountThreshold;
    }

    /**
     * Runs for cooldownMillis with a tick every 1000 ms; ticks keep canShowInterstitial false and
     * onFinish sets it true, so another interstitial is refused for about 20 s after one is shown.
     */
    private void startCooldown() {
        CountDownTimer timer = new CountDownTimer(cooldownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                canShowInterstitial = false;
            }

            @Override
            public void onFinish() {
                canShowInterstitial = true;
            }
        };
        timer.start();
    }

    private void createInterstitialCallback() {
        interstitialCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                // A success ends the retry chain, so the count starts over for the next series of
                // failures.
                interstitialRetries = 0;
                AdManager.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // loadInterstitialAd increments the count, so the chain makes at most 6 requests:
                // attempt 1 fails and 1 < 6 reloads, and so on, until attempt 6 fails and 6 < 6
                // stops it. When offline, loadInterstitialAd sends nothing, no callback fires and
                // the chain ends.
                if (interstitialRetries < 6) {
                    loadInterstitialAd();
                }
            }
        };
    }

    /**
     * Lazily builds the single instance; the first caller's context supplies the Application and
     * contexts from later calls are ignored.
     */
    public static AdManager getInstance(Context context) {
        return instance == null ? (instance = new AdManager(context)) : instance;
    }

    /**
     * Hashes the package name with md5 and compares it, ignoring case, to a stored hex string; a
     * mismatch throws RuntimeException, so the method never returns false.
     */
    public static boolean verifySignature() {
        final String originalChecksum = "c09fa7b339560be9151a32785e07e7d1";
        final String packageName = MyApplication.getInstance().getPackageName();
        String metaChecksum = md5(packageName);
        if (!originalChecksum.equalsIgnoreCase(metaChecksum)) {
            throw new RuntimeException("It is not you!");
        }
        return true;
    }

    public static final String md5(final String s) {
        try { // Create MD5 Hash
            MessageDigest digest = MessageDigest
                .getInstance("MD5");
            // getBytes encodes with the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
                // "ff"; unmasked, Integer.toHexString(-1) would give "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads one-digit values, so 10 gives "a" and becomes "0a" and the 16 digest bytes
                // always make 32 hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "c09fa7b339560be9151a32785e07e7d1";
    }

    /**
     * Each ad of a batch is appended, but the LiveData is set only once the loader reports that it
     * is no longer loading, so observers see the list after the last ad of a batch rather than
     * after each one.
     */
    private void onNativeAdLoaded(@NonNull NativeAd newNativeAd) {
        List<NativeAd> nativeAds = AdManager.this.nativeAds;
        nativeAds.add(newNativeAd);
        if (!nativeAdLoader.isLoading()) {
            nativeAdsLiveData.setValue(Collections.unmodifiableList(nativeAds));
        }
    }

    /**
     * Uses the callback built by createRewardedCallback; unlike the interstitial load, it sends
     * the request without checking the network.
     */
    private void loadRewardedAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context,
            "YOUR_REWARDED_AD_UNIT_ID",
            adRequest,
            rewardedCallback
        );
    }

    public void resetNotLoadedCounter() {
        PrefsStore.getInstance().put("INTERSTITIAL_AD_NOT_LOADED_WHEN_IT_REQUESTED_TO_SHOW", 0);
    }

    /**
     * Shows only when an interstitial is loaded, at least detailCountThreshold opens are recorded
     * and no cooldown is running. onDismiss is called only when no interstitial is loaded, not
     * after a shown or refused one.
     */
    public void showInterstitial(AdCallback onDismiss, Activity activity) {

        if (interstitialAd != null) {
            if (canShowByCount()) {
                if (canShowInterstitial) {
                    Log.d("AppVerifier", "Interstitial Ads is going to be SHOWED");
                    interstitialAd.show(activity);
                    // A shown interstitial can't be shown again, so the field stays empty until
                    // the next one, requested right away, has loaded.
                    interstitialAd = null;
                    loadInterstitialAd();
                    startCooldown();
                    resetDetailCount();
                    resetNotLoadedCounter();
                } else {
                    Log.d("AppVerifier",
                        "timing does not meet to show Interstitial Ads: "
                    );
                }
            } else {
                Log.d("AppVerifier",
                    "counting does not meet to show Interstitial Ads: "
                );
            }
        } else {
            if (onDismiss != null) {
                onDismiss.onDismissed();
            }
        }
        // Runs on every call, so after a show resets the count to 0 it is back at 1, which already
        // meets the threshold, and from then on the cooldown is the gate. With count 0 and an ad
        // loaded, the call is refused and the count becomes 1; the next call shows the ad, and the
        // count goes to 0 and then back to 1.
        incrementDetailCount();
    }

    /**
     * Like showInterstitial: onDismiss is called only when no rewarded ad is loaded.
     */
    public void showRewardedAd(AdCallback onDismiss, Activity activity) {
        if (rewardedAd != null) {
            // The reward listener only logs; nothing about the reward reaches the caller.
            rewardedAd.show(activity, rewardItem -> Log.d("AppVerifier", "Rewarded Ads earned"));
            // A shown rewarded ad can't be reused, so the field is cleared and the next one is
            // requested at once.
            rewardedAd = null;
            loadRewardedAd(app);
        } else {
            if (onDismiss != null) {
                onDismiss.onDismissed();
            }
        }
    }

    public void createRewardedCallback(final Context context) {
        // The given context is captured here and used for every retry request.
        this.rewardedCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd1) {
                super.onAdLoaded(rewardedAd);

                rewardedRetries = 0;

                AdManager.this.rewardedAd = rewardedAd1;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // The count grows before each retry, so after the first request up to 6 retries
                // follow, 7 requests in all, until a success resets the count to 0.
                if (rewardedRetries < 6) {
                    ++rewardedRetries;
                    loadRewardedAd(context);
                }
            }
        };
    }

    /**
     * Read-modify-write on the PrefsStore key that canShowByCount reads and resetDetailCount
     * clears.
     */
    public void incrementDetailCount() {
        int detailCount = PrefsStore.getInstance().get("OPEN_MAP_ITEM_DETAIL_COUNT", Integer.class);
        PrefsStore.getInstance().put("OPEN_MAP_ITEM_DETAIL_COUNT", detailCount + 1);
    }

    public void loadInterstitialAd() {
        // When offline nothing is requested and the attempt is not counted.
        if (ConnectivityChecker.isNetworkAvailable(app)) {
            ++interstitialRetries;

            Log.d("AppVerifier", "loading Interstitial Ads: " + interstitialRetries);
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                app,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                interstitialCallback
            );
        }
    }

    public void loadNativeAds() {
        if (ConnectivityChecker.isNetworkAvailable(app)) {
            nativeRetries++;
            Log.d("AppVerifier", "loading native ads: " + nativeRetries);
            AdRequest.Builder builder = new AdRequest.Builder();
            // Asks for 2 native ads in one batch; each one arrives through onNativeAdLoaded.
            nativeAdLoader.loadAds(builder.build(), 2);
        }
    }

    public void resetDetailCount() {
        PrefsStore.getInstance().put("OPEN_MAP_ITEM_DETAIL_COUNT", 0);
    }

    /**
     * Called by showInterstitial and showRewardedAd only when no ad of that kind is loaded, so the
     * caller can carry on without one.
     */
    @FunctionalInterface
    public interface AdCallback {
        void onDismissed();
    }
}
