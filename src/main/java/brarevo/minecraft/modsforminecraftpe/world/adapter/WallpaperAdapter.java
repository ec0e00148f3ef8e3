/*
 * Feeds a RecyclerView with wallpaper entries, held as raw HashMaps, with native ad cells mixed
 * in; a map with an "ADS" key becomes an ad cell. onCreateViewHolder inflates a layout for each
 * view type and registers the child views it needs in the holder under string keys, and the bind
 * methods read them back by those keys. Wallpaper cells load a thumbnail sized from the screen
 * width and column count, and a tap opens the detail activity with the item map. Ad cells ask
 * AdsManager for ready ad info and poll once a second until it exists. Binding the final position
 * tells the OnLastItemListener, and updateItem or updateRating patch maps found by their "id" and
 * then redraw every row.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.AdsManager;
import brarevo.minecraft.modsforminecraftpe.world.AppFlags;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.WallpaperDetailActivity;

import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.ValueConverter;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {
    /**
     * Caches the views of one row by string key, so binding code doesn't call findViewById again
     * for each bind.
     */
    public static class WallpaperViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hashtable accepts no null key or value, so a view that findViewById could not find makes
         * putView throw instead of storing null.
         */
        private Hashtable<String, View> views;

        public WallpaperViewHolder(@NonNull View itemView) {
            super(itemView);
            views = new Hashtable<>();
        }

        public View findView(String key) {
            return views.get(key);
        }

        /**
         * Class.cast returns null when the key is absent and throws ClassCastException when the
         * stored view has a different type, for example a FrameLayout requested as LinearLayout.
         */
        public <T> T getView(String key, Class<T> classType) {
            return classType.cast(findView(key));
        }

        public void putView(String key, View value) {
            views.put(key, value);
        }
    }

    /**
     * Shared by every wallpaper cell; bindWallpaperItem sets the tapped RelativeLayout's tag to
     * its item map, and that map is what gets passed to the detail screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is only set by bindWallpaperItem, so this listener relies on being attached
            // there and nowhere else.
            HashMap info = (HashMap)v.getTag();
            Intent intent = new Intent(context, WallpaperDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            ((Activity)context).startActivityForResult(intent, 500);

            // Gson reads the single-quoted literal leniently into a one-entry map, which becomes
            // the analytics event's attributes.
            Map obj = new Gson().fromJson("{'from':'item click View'}", Map.class);
            AnalyticsTracker.getInstance().logCustomEvent("Open Detail Wallpaper", obj);

        }
    };
    /**
     * Kept in step with items by addItems and clearItems only; the update methods change the
     * shared maps, so both lists see those edits.
     */
    private final ArrayList<HashMap> itemsBackup;
    private int screenWidth;
    private int horizontalMargin;
    private int columns;
    private RecyclerView.LayoutManager layoutManager;

    private final LayoutInflater inflater;
    /**
     * Public and mutable; the position that RecyclerView passes in is a plain index into this
     * list, ad entries included.
     */
    public final ArrayList<HashMap> items;
    public final Context context;

    /**
     * Fired from onBindViewHolder each time the last position is bound, so a caller can use it to
     * load the next page.
     */
    public interface OnLastItemListener {
        public void onLastItemViewed();
    }

    OnLastItemListener listener;


    /**
     * context must be an Activity: the display lookup here and startActivityForResult in the click
     * listener both cast it.
     */
    public WallpaperAdapter(Context context, int columns, OnLastItemListener onLastItemListener) {
        super();
        FirebaseRemoteConfig firebaseRemoteConfig;

        HashMap<String, String> configDefaults = new HashMap<>();
        new Handler(Looper.getMainLooper());

        if (onLastItemListener != null)
            listener = onLastItemListener;

        this.context = context;
        if (AdsManager.getInstance().isGooglePlayAvailable(context)) {
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<HashMap>();
        itemsBackup = new ArrayList<HashMap>();

        this.columns = columns;
        // getSize reports the usable display width in pixels, and that width drives all later
        // thumbnail and ad sizing.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        horizontalMargin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // getDimension returns pixels, so after this line the field holds dp, truncated, for the
        // dp-based ad width math.
        horizontalMargin = pxToDp(horizontalMargin);
    }

    /**
     * A null listener is allowed; then reaching the end does nothing.
     */
    private void notifyLastItemViewed() {
        if (listener != null) {
            DebugLog.debug(DebugLog.getCallerTag(), "Last Item viewd...... listener called..");
            listener.onLastItemViewed();
        }
    }

    /**
     * Appends without calling any notify method, so the caller must notify the adapter before new
     * rows appear.
     */
    public void addItems(List<HashMap> items) {
        this.items.addAll(items);
        this.itemsBackup.addAll(items);
    }

    /**
     * Uses the system display density, not the context's; the result is truncated, so at density
     * 2.75 dpToPx(4) gives 11 and dpToPx(3) gives 8.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Also posts no notify call; the RecyclerView keeps showing stale rows until the caller
     * notifies.
     */
    public void clearItems() {
        items.clear();
        itemsBackup.clear();
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        this.layoutManager = manager;
    }

    public HashMap getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {

        // The id is the position itself, so an item gets a new id whenever rows before it are
        // added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        HashMap item = items.get(position);
        // Only the presence of the "ADS" key counts; its value is ignored, and any other map is a
        // wallpaper cell with type 0.
        if (item.containsKey("ADS")) {
            viewType = 2; //Native Ad
        }

        return viewType;
    }

    /**
     * Clearing first matters because holders are reused, so a recycled container could otherwise
     * show the previous ad beside the new one.
     */
    private void bindAdView(ViewGroup container, Map adInfo) {
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();

        Object admobItem = adInfo.get("ADMOB_ITEM");
        // An Amazon entry wins even if "ADMOB_ITEM" is also present; its AdLayout view is added as
        // is, with no inflated wrapper.
        if (adInfo.containsKey("AMAZONADS_ITEM")) {
            AdLayout amazonAd = (AdLayout) adInfo.get("AMAZONADS_ITEM");
            container.addView(amazonAd);
            DebugLog.warn(DebugLog.getCallerTag(), "ADS] AmazonNativeAds added ");
        } else {
            NativeAd nativeAd = (NativeAd) admobItem;

            // Inflated with no parent, so the container gives it default layout params when it is
            // added below.
            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
            DebugLog.debug(DebugLog.getCallerTag(), "DBG NATIVE ADS (Unified Ad)" + admobItem + " :: " + adView);

            if (adView != null) {
                AdsManager.getInstance().populateNativeAdView(nativeAd, adView);

                // Add the AdView to the view hierarchy.
                container.addView(adView);
            }
        }

        // On large screens with several columns, the ad's first child gets a 4dp margin on each
        // side to match the gutters of the wallpaper cells; any failed cast or missing child is
        // only printed.
        if (isLargeScreen(context) && columns > 1)
            try {
                int marginAds = dpToPx(4);
                DebugLog.debug(DebugLog.getCallerTag(), "Ads Params " + container.getChildAt(0).getLayoutParams());
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
                lp.setMargins(marginAds, marginAds, marginAds, marginAds);
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Sizes and wires one wallpaper cell; if a NullPointerException is thrown, the rest of this
     * bind is skipped and the cell may keep the state of its last binding.
     */
    private void bindWallpaperItem(WallpaperViewHolder holder, HashMap item) {
        try {
            SimpleDraweeView ivThumbnail = holder.getView("img_thumbnail", SimpleDraweeView.class);
            // The thumbnail itself takes no clicks, so taps reach the RelativeLayout parent that
            // carries the listener and the item tag.
            ivThumbnail.setClickable(false);

            // These params go to the LinearLayout three levels above the thumbnail, so the
            // item_wallpaper hierarchy must keep that nesting or the cast fails.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = dpToPx(4);

            // Multi-column grids on large screens get 4dp on all sides to make gutters; otherwise
            // only top and bottom spacing is set, so a single column spans the full width.
            if (isLargeScreen(context) && columns > 1)
                params.setMargins(margin, margin, margin, margin);
            else {
                params.setMargins(0, margin, 0, margin);
            }

            ((LinearLayout) (ivThumbnail.getParent().getParent().getParent())).setLayoutParams(params);
            ivThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ((RelativeLayout) ivThumbnail.getParent()).setClickable(true);
            ((RelativeLayout) ivThumbnail.getParent()).setTag(item);
            ((RelativeLayout) ivThumbnail.getParent()).setOnClickListener(clickListener);


            int size = this.screenWidth / 3;
            // String.valueOf turns a missing "url" entry into the text "null" rather than
            // throwing.
            String url = String.valueOf(item.get("url"));
            Integer width = ValueConverter.convertOr(600, Integer.class, this.screenWidth);
            Integer height = ValueConverter.convertOr(400, Integer.class, size);

            float aspectRatio = (float) width / height; // width/height
            // Reserves an estimated height before the image arrives: 32dp of outer padding is
            // subtracted, the width is split per column, 8dp more is taken off, and the result is
            // divided by the ratio. At 1080px wide, density 3, two columns and a ratio of 1.5:
            // (1080-96)/2 = 492, 492-24 = 468, 468/1.5 = 312px.
            int heightLoad = Math.round((((float) screenWidth - dpToPx(32)) / columns - dpToPx(8)) / aspectRatio);
            ivThumbnail.setMinimumHeight(heightLoad);

            DebugLog.info(DebugLog.getCallerTag(), "Load Image URL (AFTER): " + url);
            ivThumbnail.setImageURI(url);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
        // - replace the contents of the view with that item

        if (getItemCount() - 1 <= position) {
            // The test is position >= count-1, so each rebind of the last row, such as after a
            // scroll back or a notify, calls the listener again.
            notifyLastItemViewed();
        }

        HashMap item = this.getItem(position);
        int itemType = this.getItemViewType(position);
        if (itemType == 2) {
            int idx = 0;
            // The "IDX" value must be an Integer, because the cast unboxes it; any other type
            // throws ClassCastException here.
            idx = (item.containsKey("IDX")) ? (int) item.get("IDX") : 0;

            HashMap adInfo = AdsManager.getInstance().getNativeAdInfo(context, idx);
            DebugLog.getCallerTag();

            FrameLayout adsContainer = holder.getView("ads_container", FrameLayout.class);
            // With no ad ready, the slot is hidden so it takes no space, and it stays hidden until
            // bindAdView makes it visible.
            if (adInfo == null) {
                adsContainer.setVisibility(View.GONE);

                loadAdWithRetry(adsContainer, idx);
            } else {
                bindAdView(adsContainer, adInfo);
            }
        } else {
            if (this.getItemViewType(position) == 1) {
                LinearLayout adsContainer = holder.getView("ads_container", LinearLayout.class);

                if (adsContainer.getTag() != null) {
                    if (!adsContainer.getTag().toString().endsWith(item.get("ID").toString())) {
                        if (adsContainer.getChildCount() > 0) {
                            adsContainer.removeAllViews();

                        }
                    }
                }

                if (adsContainer.getChildCount() == 0) {

                    if (AppFlags.isRated) { //load Amazon Ad
                        AdLayout amazonBannerView = new AdLayout(context, AdSize.SIZE_300x250);

                        LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        int margin = dpToPx(8);
                        adViewParams.setMargins(margin, margin, margin, 0);
                        adsContainer.setTag("ID:" + item.get("ID"));

                        adsContainer.addView(amazonBannerView, adViewParams);

                        final AdTargetingOptions adOptions = new AdTargetingOptions();
                        amazonBannerView.loadAd(adOptions);

                        amazonBannerView.setListener(new AdListener() {
                            @Override
                            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                            }


                            @Override
                            public void onAdFailedToLoad(Ad ad, AdError error) {
                                DebugLog.getCallerTag();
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
                    } else {
                        String adUnit = item.get("AD_UNIT_ID").toString();

                        int availableWidth = 0;
                        if (columns > 1)
                            availableWidth = pxToDp(screenWidth) / columns - horizontalMargin * 2 - dpToPx(8);
                        else
                        if ((pxToDp(screenWidth) - horizontalMargin * 2) == 375)
                            availableWidth = 375;
                        else
                            availableWidth = pxToDp(screenWidth) - horizontalMargin * 2;

                        int availableHeight = availableWidth * 350 / 375;

                        if (availableWidth >= 280 && availableHeight >= 132) {
                            availableWidth = (availableWidth < 280) ? 280 : availableWidth;
                            availableWidth = (availableWidth > 1200) ? 1200 : availableWidth;

                            DebugLog.getCallerTag();

                            LayoutInflater adInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The builder is configured but no ad is built or requested here.
                            new AdLoader.Builder(context, adUnit)
                                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                        @Override
                                        public void onNativeAdLoaded(NativeAd nativeAd) {
                                            NativeAdView adView;

                                            adView = (NativeAdView) adInflater.inflate(R.layout.item_admob_native_unified, null);

                                            String id = String.valueOf(item.get("ID"));
                                            adsContainer.setTag("ID:" + id);
                                            AdsManager.getInstance().populateNativeAdView(nativeAd, adView);
                                            adsContainer.addView(adView);
                                        }
                                    })
                                    .withAdListener(new com.google.android.gms.ads.AdListener() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            super.onAdFailedToLoad(loadAdError);
                                        }
                                    });

                        } else {
                            DebugLog.getCallerTag();
                        }
                    }

                }
            } else {
                bindWallpaperItem(holder, item);
            }
        }
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        WallpaperViewHolder holder;

        // Type 0 and any unknown type both fall back to the wallpaper layout, so a holder always
        // exists; only the ad layouts register "ads_container".
        if (viewType == 0) {
            itemView = inflater.inflate(R.layout.item_wallpaper, parent, false);
            holder = new WallpaperViewHolder(itemView);

            holder.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
        } else
            switch (viewType) {
                case 1: //Express Ad
                    itemView = inflater.inflate(R.layout.item_admob_native_express, parent, false);
                    holder = new WallpaperViewHolder(itemView);

                    holder.putView("ads_container", itemView.findViewById(R.id.ads_container));
                    break;
                case 2: //Native Advanced Ads
                    itemView = inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
                    holder = new WallpaperViewHolder(itemView);

                    holder.putView("ads_container", itemView.findViewById(R.id.ads_container));
                    break;
                // Matches the type 0 branch, so unexpected view types still bind as wallpaper
                // cells.
                default: {
                    itemView = inflater.inflate(R.layout.item_wallpaper, parent, false);
                    holder = new WallpaperViewHolder(itemView);

                    holder.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
                    break;
                }
            }

        return holder;
    }

    public void onViewRecycled(WallpaperViewHolder holder) {
        // A recycled ad slot stops polling for the position it showed.
        View container = holder.findView("ads_container");
        // Only a Runnable tag marks a pending retry; string tags and wallpaper holders, which have
        // no container, are left alone.
        if (container != null && container.getTag() instanceof Runnable)
            container.removeCallbacks((Runnable) container.getTag());
    }

    /**
     * There is no retry limit. Polling runs every 1000 ms while the container is attached, until
     * getNativeAdInfo returns non-null, and then binds into the captured container. Each call
     * replaces the container's pending retry, and recycling the holder cancels it.
     */
    public void loadAdWithRetry(final ViewGroup container, final int position) {
        // Retries every second until the native ad for this position is available.
        HashMap adInfo = AdsManager.getInstance().getNativeAdInfo(context, position);
        // Cancels a retry already pending on this container before starting another, so that
        // rebinding a holder never runs two polling chains for it.
        if (container.getTag() instanceof Runnable)
            container.removeCallbacks((Runnable) container.getTag());

        if (adInfo == null) { //Ad not loaded yet

            // Each attempt creates a new Runnable and stores it as the tag, so the tag always
            // points at the callback that is currently posted.
            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    loadAdWithRetry(container, position);
                }
            };
            container.setTag(retry);
            // Posted on the container, so polling waits while it is detached and ends with it.
            container.postDelayed(retry, 1000);
        } else {
            // The ad binds into the container captured at first call; if the holder was recycled
            // meanwhile, onViewRecycled has already removed the pending callback.
            bindAdView(container, adInfo);
        }

    }

    /**
     * Integer division after the float divide truncates: 1080px at density 2.75 gives 392dp rather
     * than 393.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Masks out the size bits of screenLayout and compares them, so both large and xlarge devices
     * return true.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * The instanceof test also rejects null; a match is found by comparing the "id" values as
     * strings, not by map equality.
     */
    public void updateItem(HashMap item) {
        if (item instanceof HashMap) {
            // contains and indexOf compare whole map contents, so these values feed only the debug
            // log and can differ from the id match below.
            boolean found = items.contains(item);
            int idx = items.indexOf(item);
            DebugLog.debug(DebugLog.getCallerTag(), "UPDATE..." + found + " :: " + idx);
            for (HashMap itm : items) {
                try {
                    // If an entry or the argument lacks "id", toString throws; the exception is
                    // printed and the loop moves on, so an argument with no id updates nothing.
                    if (itm.get("id").toString().contentEquals(item.get("id").toString())) {
                        if (item.containsKey("bookmarked"))
                            itm.put("bookmarked", item.get("bookmarked"));

                        if (item.containsKey("stat"))
                            itm.put("stat", item.get("stat"));

                        DebugLog.debug(DebugLog.getCallerTag(), "UPDATE...INFO :: " + itm);
                        // Only "bookmarked" and "stat" are copied over, and a full refresh follows
                        // for the first match alone.
                        notifyDataSetChanged();
                        break;
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the rating inside the "stat" map of the first entry whose "id" matches, and then
     * redraws every row.
     */
    public void updateRating(String id, HashMap itemRate) {
        if (id != null && itemRate instanceof HashMap) {
            for (HashMap itm : items) {
                // Entries without an "id" are only logged and then skipped, and the search goes
                // on.
                if (itm.containsKey("id")) {
                    if (itm.get("id").toString().contentEquals(id)) {
                        // The cast expects "stat" to hold a HashMap; the rating goes under its
                        // "rate" key, so other statistics stay in place.
                        HashMap stat = (HashMap) itm.get("stat");
                        stat.put("rate", itemRate);

                        itm.put("stat", stat);
                        DebugLog.debug(DebugLog.getCallerTag(), "Update Raview Form...INFO :: " + itm + " :: " + itm.containsKey("stat"));
                        notifyDataSetChanged();
                        break;
                    }
                } else {
                    DebugLog.debug(DebugLog.getCallerTag(), "ITEM ::: " + itm);
                }
            }
        }
    }

}
