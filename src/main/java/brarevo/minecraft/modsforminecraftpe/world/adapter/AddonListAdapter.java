/*
 * Feeds a RecyclerView with addon entries held as HashMaps. Each entry is bound to a card with
 * thumbnail, title, type tags, rating stars, review and download counts and a badge, and taps go
 * to the detail and review screens. getItemViewType returns SortOptions.SORT_LATEST for every
 * position, and onCreateViewHolder and onBindViewHolder compare that value with the ad view types
 * to choose between an addon card, a native ad and an Amazon banner. Direct downloads go through
 * DownloadManager: startDownload records each URL in downloadProgress and downloadAddonIds, and
 * the callbacks, posted to the main thread, look the addon id up again by URL to redraw its
 * progress ring or row. Callers fill the list with addItems or clearItems and then notify the
 * adapter, and must call setLayoutManager before progress can reach visible rows.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import brarevo.minecraft.modsforminecraftpe.world.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.world.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.world.AdsManager;
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.AppFlags;
import brarevo.minecraft.modsforminecraftpe.world.DownloadManager;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.ReviewActivity;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.FileOpener;
import utils.ValueConverter;

/**
 * Besides binding rows, the adapter owns the download callback, the per-URL progress maps and a
 * lazily created progress dialog. The context passed in is cast to Activity for the display size
 * and for starting screens, so it must be an Activity.
 */
public class AddonListAdapter extends RecyclerView.Adapter<AddonListAdapter.ViewHolder> {

    /**
     * Registered with DownloadManager, keyed by this adapter, only when isDownloadEnabled is true
     * at construction. Both methods post to mainHandler, so the maps and views are only touched on
     * the main thread.
     */
    final DownloadManager.DownloadCallback downloadListener;
    /**
     * Static, so every adapter instance shares the one set by the most recent constructor that
     * found Play services. It stays null when none did, and then the download interstitial ratio
     * is 0.
     */
    private static FirebaseRemoteConfig remoteConfig;
    /**
     * Download URL to last reported percentage. An entry is added at 0 when a download starts and
     * removed on completion or failure; getDownloadProgress returns -1 for a URL with no entry.
     */
    final HashMap<String, Integer> downloadProgress;
    /**
     * Download URL to addon id. The callbacks only receive a URL, so this map is how they find the
     * row to update.
     */
    final HashMap<String, String> downloadAddonIds;
    /**
     * Static and shared across instances; both the constructor and getNativeAdRatio reset it to
     * 0.1.
     */
    private static double nativeAdRatio;
    /**
     * Gets the same entries as items in addItems and is cleared with it in clearItems.
     */
    private final ArrayList<HashMap> allItems;
    private final LayoutInflater inflater;
    /**
     * Rows shown by the adapter, read by position in getItem and getItemCount and searched by "id"
     * in indexOfItem, updateItem and updateReviewStats.
     */
    public final ArrayList<HashMap> items;
    public final Context context;
    /**
     * Used only to show the download interstitial; startDownload skips the ad when it is null.
     */
    private Activity activity;
    private View.OnClickListener reviewClickListener;
    private View.OnClickListener detailClickListener;
    /**
     * Stays null when the constructor receives a null listener, and notifyLastItemViewed then does
     * nothing.
     */
    LastItemListener itemViewedListener;
    /**
     * Bound to the main looper, so the work posted by the download callbacks, the dialog methods
     * and openAddon runs on the UI thread.
     */
    final Handler mainHandler;
    private RecyclerView.LayoutManager layoutManager;
    public ProgressDialog progressDialog;
    /**
     * Width in pixels taken from the default display at construction. It is not updated on
     * rotation, and thumbnail heights are derived from it.
     */
    private int screenWidth;
    private int marginDp;
    /**
     * Number of grid columns; it divides the usable width when sizing thumbnails and, on tablets
     * with more than one column, switches cards and ads to margins on all sides.
     */
    private int spanCount;
    /**
     * Click handler for each card's More/Get/Open button. The button's tag holds the addon map,
     * set in onBindViewHolder.
     */
    private View.OnClickListener moreClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final HashMap addon = (HashMap) v.getTag();
            boolean downloadEnabled = AddonListAdapter.this.isDownloadEnabled();

            // With downloads enabled, a downloaded addon is opened and one with exactly one
            // download entry starts that download. Anything else, including an exception while
            // reading the entry, falls through to the detail screen.
            if (downloadEnabled) {
                String addonId = String.valueOf(addon.get("id"));
                if (AddonListAdapter.this.isDownloaded(addon)) {
                    AddonListAdapter.this.openAddon(addon);
                    return;
                } else {
                    if (addon.containsKey("downloads")) {
                        if (addon.get("downloads") instanceof ArrayList) {
                            if (((List) addon.get("downloads")).size() == 1) {
                                try {
                                    // The cast and the string casts inside startDirectDownload can
                                    // throw; the catch below sends the tap on to the detail
                                    // screen.
                                    Map downloadInfo = (Map) ((List) addon.get("downloads")).get(0);
                                    AddonListAdapter.this.startDirectDownload(addonId, downloadInfo);
                                    // Redraws every row so the card can show its progress ring
                                    // from the new downloadProgress entry.
                                    AddonListAdapter.this.notifyDataSetChanged();
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }


            }


            // Request code 500 is the same one detailClickListener uses, so the activity's result
            // handling cannot tell the two taps apart.
            final Intent intent = new Intent(AddonListAdapter.this.context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", addon);
            ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 500);


            Gson gson = new Gson();
            // Builds the analytics parameter map from a JSON literal. Gson yields a Map with a
            // single "from" key.
            Map data = gson.fromJson("{'from':'item click more'}", Map.class);
            AnalyticsTracker.getInstance().logCustomEvent("Open Detail Addon", data);
        }
    };

    /**
     * listener may be null. spanCount should match the layout manager's column count, since
     * thumbnail widths divide by it.
     */
    public AddonListAdapter(final Context context, int spanCount, LastItemListener listener, Activity activity) {
        this.downloadProgress = new HashMap<>();
        this.downloadAddonIds = new HashMap<>();
        // The callback can arrive off the main thread, so each method hands its work to
        // mainHandler before touching the maps or views.
        this.downloadListener = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadComplete(boolean success, final String url, final String filePath) {
                AddonListAdapter.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the progress entry goes first, so the rebind triggered by
                        // updateDownloadProgress(…, 100) sees -1 from getDownloadProgress and
                        // hides the ring. The URL-to-id entry is then dropped.
                        if (success) {
                            DebugLog.debug(DebugLog.getTag(), "Direct Download] complete " + url + " : " + filePath + " :: " + AddonListAdapter.this.downloadAddonIds.containsKey(url));
                            if (AddonListAdapter.this.downloadProgress.containsKey(url)) {
                                AddonListAdapter.this.downloadProgress.remove(url);
                            }
                            if (AddonListAdapter.this.downloadAddonIds.containsKey(url)) {
                                // A value of 100 makes updateDownloadProgress call
                                // notifyItemChanged instead of setting the ring, so the row
                                // rebinds and can switch to "Open".
                                AddonListAdapter.this.updateDownloadProgress(AddonListAdapter.this.downloadAddonIds.get(url), Integer.valueOf(100));
                                DebugLog.debug(DebugLog.getTag(), "Direct Download] complete update progress  :  : " + filePath);
                                AddonListAdapter.this.downloadAddonIds.remove(url);
                                return;
                            }
                            return;
                        }
                        // On failure only the progress entry is dropped, and the rows are redrawn
                        // without the ring; the URL-to-id entry stays in downloadAddonIds.
                        Toast.makeText(AddonListAdapter.this.context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                        AddonListAdapter.this.downloadProgress.remove(url);
                        AddonListAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDownloadProgress(final String url, final Integer percentage) {
                AddonListAdapter.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.debug(DebugLog.getTag(), "Direct Download] in progress " + url + " : " + String.valueOf(percentage) + " :: " + AddonListAdapter.this.downloadAddonIds.containsKey(url));
                        // The percentage is stored even when the row is off screen, so a later
                        // bind can still draw the ring at the current value.
                        AddonListAdapter.this.downloadProgress.put(url, percentage);
                        if (AddonListAdapter.this.downloadAddonIds.containsKey(url)) {
                            AddonListAdapter.this.updateDownloadProgress(AddonListAdapter.this.downloadAddonIds.get(url), percentage);
                        }
                    }
                });
            }
        };
        // Opens the review screen for the addon in the tapped rating form's tag. A form without a
        // tag is ignored.
        this.reviewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    Map addon = (Map) v.getTag();
                    String addonId = String.valueOf(addon.get("id"));
                    Intent intent = new Intent(AddonListAdapter.this.context, ReviewActivity.class);
                    intent.putExtra("EXTRA_ADDON_ID", addonId);
                    // Creators go along only when the addon map has them; the value must be
                    // Serializable or the cast fails.
                    if (addon.containsKey("creators")) {
                        intent.putExtra("EXTRA_CREATOR", (Serializable) addon.get("creators"));
                    }
                    ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 600);
                    Gson gson = new Gson();
                    Map data = gson.fromJson("{'from':'adodn item direct'}", Map.class);
                    AnalyticsTracker.getInstance().logCustomEvent("Open Review", data);
                }
            }
        };
        // Handles taps on the thumbnail's parent layout, whose tag is the addon map; unlike
        // moreClickListener it always opens the detail screen.
        this.detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map addon = (HashMap) v.getTag();
                Intent intent = new Intent(AddonListAdapter.this.context, AddonDetailActivity.class);
                intent.putExtra("EXTRA_INFO", (HashMap) addon);
                ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 500);
                Gson gson = new Gson();
                Map data = gson.fromJson("{'from':'item click more'}", Map.class);
                AnalyticsTracker.getInstance().logCustomEvent("Open Detail Addon", data);
            }
        };
        // Created before the context checks below, so the callbacks defined above can already post
        // to it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        if (listener != null) {
            this.itemViewedListener = listener;
        }
        // context is used for resources, toasts and starting activities; activity is kept apart
        // for the interstitial and may be null.
        this.context = context;
        this.activity = activity;
        // The static remoteConfig is set only when Play services are available; while it is null
        // the download interstitial ratio is 0.
        if (AdsManager.getInstance().isGooglePlayAvailable(context)) {
            // getNativeAdRatio and startDownload read this shared field.
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.spanCount = spanCount;
        // Throws ClassCastException when context is not an Activity.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        // The margin dimension in pixels is converted to dp with the system density; for example
        // 44 px at density 2.75 gives 16.
        this.marginDp = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        this.marginDp = pxToDp(this.marginDp);
        nativeAdRatio = 0.1d;
        // Downloads disabled means the callback is never registered, so no progress or completion
        // reaches this adapter.
        if (isDownloadEnabled()) {
            DownloadManager.getInstance().addListener(this, this.downloadListener);
        }
    }

    /**
     * Posts to the main thread and creates the non-cancelable dialog on first use; an
     * IllegalArgumentException from show is printed and dropped.
     */
    private void showProgressDialog() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AddonListAdapter.this.progressDialog == null) {
                        AddonListAdapter.this.progressDialog = new ProgressDialog(AddonListAdapter.this.context, R.style.MyTheme);
                        AddonListAdapter.this.progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        AddonListAdapter.this.progressDialog.setCancelable(false);
                    }
                    AddonListAdapter.this.progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reached from onBindViewHolder whenever the last position is bound.
     */
    private void notifyLastItemViewed() {
        if (this.itemViewedListener != null) {
            DebugLog.debug(DebugLog.getTag(), "Last Item viewd...... listener called..");
            this.itemViewedListener.onLastItemViewed();
        }
    }

    /**
     * Returns true with probability close to ratio, and always false when AppFlags.adsEnabled is
     * off. For a ratio of 0.1 the threshold is 10 and a draw from [0, 100) lands below it about
     * one time in ten. A ratio of 0 or less never shows, and 1 or more always does.
     */
    public static boolean shouldShowAd(double ratio) {
        if (!AppFlags.adsEnabled) {
            return false;
        }
        boolean shouldShowAd = false;
        double threshold = ratio * 100.0d;
        // A new Random seeded from nanoTime on each call. The "- 0.0d" leaves the range at [0,
        // 100).
        double checkRatio = new Random(System.nanoTime()).nextDouble() * (100.0d - 0.0d);
        DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: Check " + checkRatio + ", " + threshold);
        if (checkRatio < threshold) {
            shouldShowAd = true;
        }
        return shouldShowAd;
    }

    /**
     * Starts one addon download and records it so the callbacks can find its row. The interstitial
     * is offered before the URL and hash are checked, so it can appear even when the download is
     * then refused. progressView and saveFileName may be null.
     */
    private void startDownload(String addonId, String downloadUrl, String expectedMd5, final ProgressBar progressView, String saveFileName) {
        DebugLog.debug(DebugLog.getTag(), "Direct Download] start " + addonId + " : " + downloadUrl + " : " + expectedMd5);
        // Stays 0 without remote config, which AdsManager receives as the chance of showing the
        // full-screen ad.
        double ratio = 0.0d;
        if (remoteConfig != null) {
            ratio = remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble();
        }
        if (this.activity != null) {
            AdsManager.getInstance().showInterstitial(this.context, ratio, null, this.activity);
        }
        // A download needs both a URL and an MD5 hash, since DownloadManager is handed the hash
        // for checking.
        if (expectedMd5 == null || downloadUrl == null) {
            Toast.makeText(this.context, this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        String savePath = DownloadManager.getInstance().getDownloadPath(this.context, "Download");
        // Without a given name, the last URL path segment is used: "a/b/pack.mcaddon" gives
        // "/pack.mcaddon" from lastIndexOf, then the slash is removed to leave "pack.mcaddon".
        String fileName = saveFileName == null ? downloadUrl.substring(downloadUrl.lastIndexOf("/")).replace("/", "") : saveFileName;
        if (!savePath.endsWith("/")) {
            savePath = savePath + "/";
        }
        // Files land in a folder named after the addon id under the download directory. A false
        // return is handled below as too many downloads in progress.
        boolean downloadStarted = DownloadManager.getInstance().startDownload(downloadUrl, (savePath + "/" + addonId + "/") + fileName, expectedMd5, null);
        DebugLog.debug(DebugLog.getTag(), "Direct Download] started ? " + addonId + " : " + downloadStarted);
        if (downloadStarted) {
            ApiClient.getInstance().recordDownload(this.context, addonId);
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0);
            }
            // Both maps are keyed by the same URL so a later progress or completion callback can
            // map back to this addon.
            this.downloadProgress.put(downloadUrl, 0);
            this.downloadAddonIds.put(downloadUrl, addonId);
            Map<String, String> downloadParams = new HashMap<>();
            downloadParams.put("addonid", addonId);
            downloadParams.put("url", downloadUrl);
            downloadParams.put("md5", expectedMd5);
            AnalyticsTracker.getInstance().trackEvent("Download Start In List", downloadParams);
            return;
        }
        // Reached only when DownloadManager refuses the download; the maps are left untouched, so
        // the row shows no ring.
        ErrorHandler.showError(this.context, this.context.getString(R.string.error_too_many_downloads_exist));
        AnalyticsTracker.getInstance().trackEvent("Download Failed In List", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
    }

    /**
     * Multiplies by the system display density and truncates; with density 2.75, dpToPx(4) is 11
     * and dpToPx(8) is 22.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Every position reports SORT_LATEST, so onCreateViewHolder always builds an addon card.
     */
    @Override
    public int getItemViewType(int position) {
        return SortOptions.SORT_LATEST;
    }

    /**
     * Returns false. The constructor's listener registration, the download branch of
     * moreClickListener and the Get/Open states in onBindViewHolder all depend on this value.
     */
    public boolean isDownloadEnabled() {
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getItemCount() - 1.
     */
    public HashMap getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Runs on the main thread. If no dialog exists yet, one is created only to be dismissed, so
     * the call is harmless before any show.
     */
    public void dismissProgressDialog() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AddonListAdapter.this.progressDialog == null) {
                        AddonListAdapter.this.progressDialog = new ProgressDialog(AddonListAdapter.this.context, R.style.MyTheme);
                        AddonListAdapter.this.progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        AddonListAdapter.this.progressDialog.setCancelable(false);
                    }
                    AddonListAdapter.this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The URL is taken only when "downloads" is an ArrayList with exactly one entry holding "url";
     * in every other case DownloadManager is asked with a null URL.
     */
    public boolean isDownloaded(Map addon) {
        String addonId = String.valueOf(addon.get("id"));
        String downloadUrl = null;
        if (addon.containsKey("downloads")) {
            if (addon.get("downloads") instanceof ArrayList) {
                if (((List) addon.get("downloads")).size() == 1) {
                    try {
                        Map downloadInfo = (Map) ((List) addon.get("downloads")).get(0);
                        if (downloadInfo.containsKey("url")) {
                            downloadUrl = String.valueOf(downloadInfo.get("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return DownloadManager.getInstance().isInstalled(this.context, addonId, downloadUrl);
    }

    /**
     * Returns the last stored percentage for the addon's single download URL, or -1 when the addon
     * has no such URL or no download for it is in progress.
     */
    private int getDownloadProgress(Map addon) {
        String downloadUrl = null;
        if (addon.containsKey("downloads")) {
            if (addon.get("downloads") instanceof ArrayList) {
                if (((List) addon.get("downloads")).size() == 1) {
                    try {
                        Map downloadInfo = (Map) ((List) addon.get("downloads")).get(0);
                        if (downloadInfo.containsKey("url")) {
                            downloadUrl = String.valueOf(downloadInfo.get("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A -1 return makes onBindViewHolder hide the progress ring.
        if (downloadUrl == null || this.downloadProgress == null || !this.downloadProgress.containsKey(downloadUrl)) {
            return -1;
        }
        return this.downloadProgress.get(downloadUrl).intValue();
    }

    /**
     * Linear scan comparing each item's "id", as a string, with addonId. Returns the first match,
     * or -1 for a null id or no match.
     */
    private int indexOfItem(String addonId) {
        if (addonId == null) {
            return -1;
        }
        int idx = 0;
        for (HashMap addon : this.items) {
            if (addon.containsKey("id") && addon.get("id").toString().contentEquals(addonId)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    /**
     * Uniform double in [0, 100) from a Random seeded with nanoTime.
     */
    public static double randomPercent() {
        return (new Random(System.nanoTime()).nextDouble() * 100.0d) + 0.0d;
    }

    /**
     * Truncates a uniform draw in [0, maxIndex) to an int, so for maxIndex 5 the result is 0 to 4;
     * for 0 the result is 0.
     */
    public static int randomIndex(int maxIndex) {
        int idx = (int) ((new Random(System.nanoTime()).nextDouble() * (((double) maxIndex) - 0.0d)) + 0.0d);
        DebugLog.debug(DebugLog.getTag(), "Idx " + maxIndex + ", " + idx);
        return idx;
    }

    /**
     * Returns 0.1 on every call after resetting the static field; the remote config value
     * "ad_native_ratio_count" goes only to the debug log.
     */
    public static double getNativeAdRatio() {
        nativeAdRatio = 0.1d;
        if (remoteConfig != null) {
            DebugLog.debug(DebugLog.getTag(), "Native Ads 111 ... get Ratio Count :: ad_native_ratio_count :: " + remoteConfig.getDouble("ad_native_ratio_count"));
        }
        DebugLog.debug(DebugLog.getTag(), "Native Ads ... get Ratio Count :: " + nativeAdRatio);
        return nativeAdRatio;
    }

    /**
     * True for the large and xlarge screen-size classes, since the masked size bits are compared
     * with SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Replaces whatever the container held with one ad view. The map's "AMAZONADS_ITEM" is
     * preferred; otherwise "ADMOB_ITEM" must be a NativeAd, which is inflated into the unified
     * layout and filled by AdsManager.
     */
    private void bindAd(ViewGroup parentView, Map adInfo) {
        parentView.setVisibility(View.VISIBLE);
        parentView.removeAllViews();
        // Read up front but used only in the AdMob branch.
        Object obj = adInfo.get("ADMOB_ITEM");
        if (adInfo.containsKey("AMAZONADS_ITEM")) {
            AdLayout amazonAdLayout = (AdLayout) adInfo.get("AMAZONADS_ITEM");
            parentView.addView(amazonAdLayout);
            DebugLog.warn(DebugLog.getCallerTag(), "ADS] AmazonNativeAds added ");
        } else {
            // The cast fails when the map holds a value of another type under "ADMOB_ITEM"; a null
            // leaves nativeAd null.
            NativeAd nativeAd = (NativeAd) obj;
            NativeAdView nativeAdView = (NativeAdView) this.inflater.inflate(R.layout.item_admob_native_unified, null);
            DebugLog.debug(DebugLog.getTag(), "DBG NATIVE ADS (Unified Ad)" + obj + " :: " + nativeAdView);
            if (nativeAdView != null) {
                AdsManager.getInstance().populateNativeAdView(nativeAd, nativeAdView);
                parentView.addView(nativeAdView);
            }
        }
        // In a multi-column tablet grid the ad gets 4 dp on every side to line up with the cards.
        // The cast assumes FrameLayout params on the first child, and a wrong type or an empty
        // container is caught and printed.
        if (isTablet(this.context) && this.spanCount > 1) {
            try {
                int margin = dpToPx(4);
                DebugLog.debug(DebugLog.getTag(), "Ads Params " + parentView.getChildAt(0).getLayoutParams());
                ((FrameLayout.LayoutParams) parentView.getChildAt(0).getLayoutParams()).setMargins(margin, margin, margin, margin);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the tag strip on every bind because rows are recycled. "tags" takes precedence over
     * "type", and without either the strip is hidden.
     */
    private void bindTags(Map addon, FlowLayout layout_types) {
        // Clears a recycled row's old tags before adding new ones.
        layout_types.removeAllViewsInLayout();
        layout_types.setVisibility(View.VISIBLE);
        if (addon.containsKey("tags")) {
            DebugLog.debug(DebugLog.getTag(), "Tag Make " + addon.get("tags"));
            // Only HashMap tags inside an ArrayList are drawn; any other "tags" value leaves the
            // strip visible but empty.
            if (addon.get("tags") instanceof ArrayList) {
                Iterator it = ((ArrayList) addon.get("tags")).iterator();
                while (it.hasNext()) {
                    Object tag = it.next();
                    if (tag instanceof HashMap) {
                        AddonUtils.addTag(this.context, (HashMap) tag, layout_types);
                    }
                }
                return;
            }
            return;
        } else if (addon.containsKey("type")) {
            // Without tags, a single grey chip shows the type. "mcpack" and "mcworld" are replaced
            // by localized strings, and other types are shown as they are.
            View tv = LayoutInflater.from(this.context).inflate(R.layout.item_tag_type, null);
            TextView txt_kind = tv.findViewById(R.id.txt_type);
            txt_kind.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            String textType = String.valueOf(addon.get("type"));
            if (addon.get("type").toString().contentEquals("mcpack")) {
                textType = this.context.getString(R.string.mcpack);
            } else if (addon.get("type").toString().contentEquals("mcworld")) {
                textType = this.context.getString(R.string.mcworld);
            }
            txt_kind.setText(textType);
            layout_types.addView(tv);
            return;
        } else {
            // Hidden rather than emptied, so a card with neither tags nor type takes no space for
            // the strip.
            layout_types.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Divides by the system density and truncates toward zero.
     */
    public static int pxToDp(int pixel) {
        return (int) (pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Walks the ImageView children of the rating form in order, each taking one point of the
     * rating. For 3.5 with five stars, the first three see 3.5, 2.5 and 1.5 and end selected and
     * disabled, the fourth sees 0.5 and ends selected and enabled, and the fifth sees -0.5 and
     * ends unselected and disabled. Only a fractional remainder yields an enabled star.
     */
    private void updateRatingStars(ViewHolder viewHolder, float rating) {
        RelativeLayout formRate = viewHolder.getView("form_review", RelativeLayout.class);
        for (int i = 0; i < formRate.getChildCount(); i++) {
            if (formRate.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) formRate.getChildAt(i);
                boolean enabled = true;
                if (!(rating <= 0.0d) && !(rating >= 1.0d)) {
                    star.setEnabled(true);
                } else {
                    star.setEnabled(false);
                    if (rating <= 0.0d) {
                        enabled = false;
                    }
                }
                star.setSelected(enabled);
                // Each star takes one point, so the next one sees what is left.
                rating = (float) (rating - 1.0d);
            }
        }
    }

    /**
     * Replaces stat.rate on the first item whose id equals addonId, then redraws. Does nothing for a
     * null addonId or null stats.
     */
    public void updateReviewStats(String addonId, HashMap stats) {
        if (addonId != null && (stats instanceof HashMap)) {
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                HashMap item = (HashMap) it.next();
                boolean isItem = item.containsKey("id");
                if (!isItem) {
                    DebugLog.debug(DebugLog.getTag(), "ITEM ::: " + item);
                }
                if (isItem) {
                    if (item.get("id").toString().contentEquals(addonId)) {
                        // An item without "stat" gets a new map, stored back so the next bind
                        // reads the new rate. A "stat" value that is not a HashMap makes this cast
                        // throw.
                        HashMap<String, HashMap> statMap = (HashMap) item.get("stat");
                        if (statMap == null) statMap = new HashMap<>();
                        statMap.put("rate", stats);
                        item.put("stat", statMap);
                        DebugLog.debug(DebugLog.getTag(), "Update Raview Form...INFO :: " + item + " :: " + item.containsKey("stat"));
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Needed by updateDownloadProgress, which does nothing until a manager is set.
     */
    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        this.layoutManager = manager;
    }

    /**
     * Called from the download callbacks with the id recorded for a URL. At 100 the row is rebound
     * so it shows its finished state; below 100 only the visible row's ring changes.
     */
    public void updateDownloadProgress(String addonId, Integer progress) {
        if (addonId != null) {
            RecyclerView.LayoutManager manager = this.layoutManager;
            if (manager != null) {
                try {
                    // Returns -1 when the id is no longer in the list, for example after
                    // clearItems.
                    int index = indexOfItem(addonId);
                    if (progress == 100) {
                        notifyItemChanged(index);
                        return;
                    }
                    // Returns null when the row is off screen, and the NullPointerException on the
                    // next line is caught below. That progress step is skipped, and the value
                    // stored in downloadProgress is drawn when the row is bound again.
                    View v = manager.findViewByPosition(index);
                    if (v.findViewById(R.id.progress_download) != null) {
                        ((DonutProgress) v.findViewById(R.id.progress_download)).setProgress(progress.intValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Neither method notifies the RecyclerView, so the caller must trigger the redraw after
     * changing the list.
     */
    public void addItems(List<? extends HashMap> newItems) {
        this.items.addAll(newItems);
        this.allItems.addAll(newItems);
    }

    /**
     * Leaves the download maps as they are, so callbacks for running downloads can still arrive;
     * indexOfItem then finds no row.
     */
    public void clearItems() {
        this.items.clear();
        this.allItems.clear();
    }

    /**
     * Passes the entry's "url" and "md5"; both must be Strings, and a missing key becomes null,
     * which startDownload rejects with a toast. No progress view or file name is given, so the
     * file is named from the URL.
     */
    public void startDirectDownload(String addonId, Map downloadInfo) {
        startDownload(addonId, (String) downloadInfo.get("url"), (String) downloadInfo.get("md5"), null, null);
    }

    /**
     * Rows come only from items, so ads must be entries in that list.
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Ids are positions, so an id changes when rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row according to its view type. Since rows are recycled, every optional view is
     * reset before the item's own state is applied.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Fires when the last position is bound, for example position 19 of 20 items, since 20 <=
        // 19 + 1. It fires again every time that row rebinds, including after
        // notifyDataSetChanged.
        if (getItemCount() <= position + 1) {
            notifyLastItemViewed();
        }
        final HashMap item = getItem(position);
        // Native-ad rows carry the ad slot in "IDX", defaulting to 0, and AdsManager supplies the
        // loaded ad for that slot.
        if (getItemViewType(position) == SortOptions.SORT_DOWNLOAD) {
            int idx = 0;
            if (item.containsKey("IDX")) {
                idx = ((Integer) item.get("IDX")).intValue();
            }
            HashMap ads = AdsManager.getInstance().getNativeAdInfo(this.context, idx);
            DebugLog.getTag();
            new StringBuilder().append(position).append("] Item viewd......").append(ads);
            final ViewGroup adsContainer = holder.getView("ads_container", FrameLayout.class);
            // With no ad loaded yet the container is hidden and polled until one arrives, and
            // bindAd then makes it visible.
            if (ads == null) {
                adsContainer.setVisibility(View.GONE);
                loadAdWhenReady(adsContainer, idx);
            } else {
                bindAd(adsContainer, ads);
            }
        } else if (getItemViewType(position) == SortOptions.SORT_RATE) {
            LinearLayout ad_content_view = holder.getView("ads_container", LinearLayout.class);
            // Cleared only when a tag exists, it does not end with this item's "ID" and the
            // container has children; an untagged or empty container is left alone.
            if (!(ad_content_view.getTag() == null || ad_content_view.getTag().toString().endsWith(item.get("ID").toString()) || ad_content_view.getChildCount() <= 0)) {
                ad_content_view.removeAllViews();
            }
            // A banner is created only when the container is empty and AppFlags.isRated is set, so
            // a row already holding this item's banner keeps it without reloading.
            if (ad_content_view.getChildCount() == 0 && AppFlags.isRated) {
                AdLayout adView = new AdLayout(this.context, AdSize.SIZE_300x250);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // 8 dp on the left, top and right and none at the bottom.
                params.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), 0);
                ad_content_view.setTag("ID:" + item.get("ID"));
                ad_content_view.addView(adView, params);
                adView.loadAd(new AdTargetingOptions());
                // The listener is attached after loadAd is called.
                adView.setListener(new AdListener() {
                    @Override
                    public void onAdLoaded(Ad ad, AdProperties adProperties) {
                    }

                    @Override
                    public void onAdFailedToLoad(Ad ad, AdError adError) {
                        DebugLog.getTag();
                        new StringBuilder().append("AmazonAds onAdFailed...").append(adError.getMessage()).append(", ").append(adError.getCode());
                    }

                    @Override
                    public void onAdExpanded(Ad ad) {
                    }

                    @Override
                    public void onAdCollapsed(Ad ad) {
                    }

                    @Override
                    public void onAdDismissed(Ad ad) {
                    }
                });
            }
        } else {
            // Addon card. The whole image block sits in a try, so an item without "images" skips
            // sizing and image loading through the caught NullPointerException and keeps the
            // recycled row's old image.
            try {
                SimpleDraweeView img_thumbnail = holder.getView("img_thumbnail", SimpleDraweeView.class);
                img_thumbnail.setClickable(false);
                // These params go to the card, three levels above the thumbnail: vertical margins
                // only on phones or single-column grids, and all four sides on multi-column
                // tablets.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = dpToPx(4);
                if (!isTablet(this.context) || this.spanCount <= 1) {
                    params.setMargins(0, margin, 0, margin);
                } else {
                    params.setMargins(margin, margin, margin, margin);
                }

                ((LinearLayout) img_thumbnail.getParent().getParent().getParent()).setLayoutParams(params);

                // Taps on the thumbnail go to its parent layout, which carries the item as its tag
                // and opens the detail screen.
                img_thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout) img_thumbnail.getParent()).setClickable(true);
                ((RelativeLayout) img_thumbnail.getParent()).setTag(item);
                ((RelativeLayout) img_thumbnail.getParent()).setOnClickListener(this.detailClickListener);

                // Fallback height when the first image has no height: screenWidth / 3. With the
                // width fallback of screenWidth, that gives a ratio of 3.
                int defaultHeight = this.screenWidth / 3;
                // The minimum height keeps the image's aspect ratio at the width of one column.
                // Example: screenWidth 1080, density 2.75, two columns and a 1280x720 image give
                // (1080 - 88) / 2 - 22 = 474 and 474 / 1.7778, rounded to 267.
                if (((ArrayList) item.get("images")).size() > 0) {
                    Map preview = (Map) ((ArrayList) item.get("images")).get(0);
                    float ratio = ((float) ValueConverter.convertOr(preview.get("width"), Integer.class, Integer.valueOf(this.screenWidth)).intValue()) / ((float) ValueConverter.convertOr(preview.get("height"), Integer.class, Integer.valueOf(defaultHeight)).intValue());
                    // 32 dp is taken from the screen width before dividing by the column count,
                    // then 8 dp per card.
                    float availableWidth = ((((float) this.screenWidth) - ((float) dpToPx(32))) / ((float) this.spanCount)) - ((float) dpToPx(8));
                    int calcHeight = Math.round(availableWidth / ratio);
                    img_thumbnail.setMinimumHeight(calcHeight);
                    DebugLog.debug(DebugLog.getTag(), "Item.. " + availableWidth + ", " + calcHeight);
                }
                // An addon without images gets none, which also clears a recycled row's image.
                String mediaUrl = ((ArrayList) item.get("images")).isEmpty() ? null : ((Map) ((ArrayList) item.get("images")).get(0)).get("url").toString();
                DebugLog.debug(DebugLog.getTag(), "Load Image URL (AFTER): " + mediaUrl);
                img_thumbnail.setImageURI(mediaUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // String.valueOf turns a missing title into the text "null".
            holder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            // Addon rows from onCreateViewHolder register "layout_types" but not "txt_kind", so
            // findView returns null here and the tags branch runs.
            if (holder.findView("txt_kind") != null) {
                holder.getView("txt_kind", TextView.class).setText(AddonUtils.formatType(String.valueOf(item.get("type"))));
            } else if (holder.findView("layout_types") != null) {
                bindTags(item, holder.getView("layout_types", FlowLayout.class));
            }


            // The button's listener, tag and "More" look are reset on every bind so a recycled row
            // drops the previous item's state. The download branch below may then change them.
            holder.getView("btn_more", Button.class).setOnClickListener(this.moreClickListener);
            holder.getView("btn_more", Button.class).setTag(item);
            holder.getView("btn_more", Button.class).setText("More");
            if (holder.findView("btn_more_icon") != null) {
                holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
            }
            if (holder.findView("btn_more_bg") != null) {
                holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
            }
            // Hidden by default; it is shown again below only for an unfinished download.
            if (holder.findView("progress_download") != null) {
                holder.findView("progress_download").setVisibility(View.GONE);
            }
            // Get/Open states apply only with downloads enabled and exactly one download entry,
            // matching what moreClickListener can start or open.
            if (isDownloadEnabled() && item.containsKey("downloads")) {
                if ((item.get("downloads") instanceof ArrayList) && ((ArrayList) item.get("downloads")).size() == 1) {
                    if (holder.findView("progress_download") != null) {
                        DonutProgress donutProgress = holder.getView("progress_download", DonutProgress.class);
                        // Both -1 (nothing in progress) and 100 (finished) hide the ring and reset
                        // it to -1.
                        int progress = getDownloadProgress(item);
                        if (progress < 0 || progress == 100) {
                            donutProgress.setVisibility(View.GONE);
                            donutProgress.setProgress(-1.0f);
                        } else {
                            donutProgress.setProgress(progress);
                            donutProgress.setVisibility(View.VISIBLE);
                        }
                    }
                    Button btnMore = holder.getView("btn_more", Button.class);
                    // An installed addon shows "Open" with its own icon and background and no
                    // ring; otherwise the button offers "Get".
                    if (isDownloaded(item)) {
                        btnMore.setText("Open");
                        if (holder.findView("btn_more_icon") != null) {
                            holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
                        }

                        if (holder.findView("btn_more_bg") != null) {
                            holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
                        }

                        if (holder.findView("progress_download") != null) {
                            holder.findView("progress_download").setVisibility(View.GONE);
                        }
                    } else {
                        btnMore.setText("Get");
                        if (holder.findView("btn_more_icon") != null) {
                            holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
                        }
                        if (holder.findView("btn_more_bg") != null) {
                            holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
                        }
                    }
                }
            }
            // Counts default to 0 and the rating to 0, so an item without "stat" shows empty stars
            // and zero counts.
            Integer review_count = 0;
            Integer download_count = 0;
            float rating = 0.0f;
            // The "avg" of "rate", the "count" of "review" and the "count" of "download" are used;
            // each missing level leaves the default.
            if (item.containsKey("stat")) {
                Map stat = (Map) item.get("stat");
                if (stat.containsKey("rate")) {
                    Map rate = (Map) stat.get("rate");
                    if (rate.containsKey("count")) {
                        ((Integer) ValueConverter.convert(rate.get("count"), Integer.class)).intValue();
                    }
                    if (rate.containsKey("sum")) {
                        ((Double) ValueConverter.convert(rate.get("sum"), Double.class)).doubleValue();
                    }
                    if (rate.containsKey("avg")) {
                        // The converted value is unboxed directly, so an "avg" that ValueConverter
                        // cannot turn into a Float fails here.
                        rating = ((Float) ValueConverter.convert(rate.get("avg"), Float.class)).floatValue();
                    }
                }
                if (stat.containsKey("review")) {
                    Map review = (Map) stat.get("review");
                    if (review.containsKey("count")) {
                        review_count = ((Integer) ValueConverter.convert(review.get("count"), Integer.class)).intValue();
                    }
                }
                if (stat.containsKey("download")) {
                    Map download_map = (Map) stat.get("download");
                    if (download_map.containsKey("count")) {
                        download_count = ((Integer) ValueConverter.convert(download_map.get("count"), Integer.class)).intValue();
                    }
                }
            }
            //stars
            updateRatingStars(holder, rating);
            // The rating form is the tap target for reviews and carries the item as its tag for
            // reviewClickListener.
            RelativeLayout form_rate = holder.getView("form_review", RelativeLayout.class);
            form_rate.setClickable(true);
            form_rate.setOnClickListener(this.reviewClickListener);
            form_rate.setTag(item);
            //end stars
            holder.getView("txt_review_count", TextView.class).setText(AddonUtils.formatCount(review_count.intValue(), true));
            // Both counts go through AddonUtils.formatCount with the same flag.
            holder.getView("txt_download_count", TextView.class).setText(AddonUtils.formatCount(download_count.intValue(), true));

            // A present "badge" shows the badge image, selected when its "type" is "dark" in any
            // case; a badge without "type" is caught below and left with its previous selection.
            if (item.containsKey("badge")) {
                holder.getView("img_badge", ImageView.class).setVisibility(View.VISIBLE);
                try {
                    holder.findView("img_badge").setSelected(((Map) item.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
            } else {
                // INVISIBLE rather than GONE, so the badge keeps its space and cards line up.
                holder.getView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds a row for the type and registers its subviews under string keys, which
     * onBindViewHolder reads back with getView. A layout that lacks one of the ids passes null to
     * the holder's Hashtable, which throws on a null value.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The addon-card layout is built for SORT_LATEST and again for any other type except the
        // two ad types.
        if (viewType == SortOptions.SORT_LATEST) {
            View itemView = this.inflater.inflate(R.layout.item_addon, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
            viewHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));
            viewHolder.putView("layout_types", itemView.findViewById(R.id.layout_types));
            viewHolder.putView("btn_more", itemView.findViewById(R.id.btn_more));
            viewHolder.putView("btn_more_icon", itemView.findViewById(R.id.btn_more_icon));
            viewHolder.putView("btn_more_bg", itemView.findViewById(R.id.btn_more_bg));
            viewHolder.putView("progress_download", itemView.findViewById(R.id.progress_download));
            // The key "form_review" is bound to the view with id review_images; updateRatingStars
            // and the review tap use it.
            viewHolder.putView("form_review", itemView.findViewById(R.id.review_images));
            viewHolder.putView("txt_review_count", itemView.findViewById(R.id.txt_review_count));
            viewHolder.putView("txt_download_count", itemView.findViewById(R.id.txt_download_count));
            viewHolder.putView("img_badge", itemView.findViewById(R.id.badge_new));
            return viewHolder;
        } else if (viewType == SortOptions.SORT_RATE) {
            // onBindViewHolder reads "ads_container" from this layout as a LinearLayout, so the
            // view must be one or Class.cast throws.
            View itemView = this.inflater.inflate(R.layout.item_admob_native_express, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.putView("ads_container", itemView.findViewById(R.id.ads_container));
            return viewHolder;
        } else if (viewType != SortOptions.SORT_DOWNLOAD) {
            View itemView = this.inflater.inflate(R.layout.item_addon, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
            viewHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));
            viewHolder.putView("layout_types", itemView.findViewById(R.id.layout_types));
            viewHolder.putView("btn_more", itemView.findViewById(R.id.btn_more));
            viewHolder.putView("btn_more_icon", itemView.findViewById(R.id.btn_more_icon));
            viewHolder.putView("btn_more_bg", itemView.findViewById(R.id.btn_more_bg));
            viewHolder.putView("progress_download", itemView.findViewById(R.id.progress_download));
            viewHolder.putView("form_review", itemView.findViewById(R.id.review_images));
            viewHolder.putView("txt_review_count", itemView.findViewById(R.id.txt_review_count));
            viewHolder.putView("txt_download_count", itemView.findViewById(R.id.txt_download_count));
            viewHolder.putView("img_badge", itemView.findViewById(R.id.badge_new));
            return viewHolder;
        } else {
            // The native-ad layout's "ads_container" is read as a FrameLayout, which also matches
            // the margin cast in bindAd.
            View itemView = this.inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.putView("ads_container", itemView.findViewById(R.id.ads_container));
            return viewHolder;
        }
    }

    /**
     * Opens the installed file for the addon. The download URL is extracted the same way as in
     * isDownloaded, so DownloadManager resolves the same install.
     */
    public void openAddon(Map info) {
        String addonId = String.valueOf(info.get("id"));
        String downloadUrl = null;
        if (info.containsKey("downloads")) {
            if (info.get("downloads") instanceof ArrayList) {
                if (((List) info.get("downloads")).size() == 1) {
                    try {
                        Map downloadInfo = (Map) ((List) info.get("downloads")).get(0);
                        if (downloadInfo.containsKey("url")) {
                            downloadUrl = String.valueOf(downloadInfo.get("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        final String installedPath = DownloadManager.getInstance().getInstalledPath(this.context, addonId, downloadUrl);
        // The spinner is posted right away and the open is delayed 500 ms, so the dialog is up
        // before the file opener starts and is dismissed after it returns.
        showProgressDialog();
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FileOpener.openFile(AddonListAdapter.this.context, installedPath);
                AddonListAdapter.this.dismissProgressDialog();
            }
        }, 500);
    }

    /**
     * Binds the ad for slot idx once AdsManager has it, and otherwise reschedules itself every
     * 1000 ms as long as the lookup returns null. The container captured here is used even if its
     * row has since been recycled for another item.
     */
    public void loadAdWhenReady(final ViewGroup parentView, final int idx) {
        HashMap storedItem = AdsManager.getInstance().getNativeAdInfo(this.context, idx);
        if (storedItem == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddonListAdapter.this.loadAdWhenReady(parentView, idx);
                }
            }, 1000);
            return;
        }
        bindAd(parentView, storedItem);
    }

    /**
     * Copies "bookmarked" and "stat" from newItem onto the first list entry with the same "id",
     * then redraws all rows. Other keys are not copied.
     */
    public void updateItem(HashMap newItem) {
        if (newItem instanceof HashMap) {
            // These lookups use HashMap equality and only feed the debug log; the loop below
            // matches by "id".
            boolean exists = this.items.contains(newItem);
            int pos = this.items.indexOf(newItem);
            DebugLog.debug(DebugLog.getTag(), "UPDATE..." + exists + " :: " + pos);
            for (HashMap infoItem : this.items) {
                try {
                    // An entry or newItem without "id" throws NullPointerException, which is
                    // caught so the scan moves on to the next entry.
                    if (infoItem.get("id").toString().contentEquals(newItem.get("id").toString())) {
                        if (newItem.containsKey("bookmarked")) {
                            infoItem.put("bookmarked", newItem.get("bookmarked"));
                        }
                        if (newItem.containsKey("stat")) {
                            infoItem.put("stat", newItem.get("stat"));
                        }
                        DebugLog.debug(DebugLog.getTag(), "UPDATE...INFO :: " + infoItem);
                        notifyDataSetChanged();
                        return;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Implemented by the screen to load more entries when the list end is shown; called from
     * onBindViewHolder through notifyLastItemViewed.
     */
    public interface LastItemListener {
        void onLastItemViewed();
    }

    /**
     * Holds a row's subviews by name so binding can look them up without calling findViewById
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hashtable refuses null keys and values, so every registered view must exist in the
         * inflated layout.
         */
        private Hashtable<String, View> views = new Hashtable<>();

        /**
         * Returns null for a name that was never registered, which onBindViewHolder uses to detect
         * optional views.
         */
        public View findView(String key) {
            return this.views.get(key);
        }

        /**
         * Class.cast throws ClassCastException when the stored view is of another type, and passes
         * a missing view through as null.
         */
        public <T> T getView(String key, Class<T> clazz) {
            return clazz.cast(findView(key));
        }

        public void putView(String key, View view) {
            this.views.put(key, view);
        }

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
