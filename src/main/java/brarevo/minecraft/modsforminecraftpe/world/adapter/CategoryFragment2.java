/*
 * Shows a paged, pull-to-refresh list of add-on entries in a RecyclerView and mixes native ad
 * placeholders into each page. onCreateView sets up the main-thread handler and optional Remote
 * Config, then setupViews builds the list and calls reload(). reload() resets the paging state and
 * calls loadItems(), which sends one request at a time on a background thread. The result is
 * posted back to the main thread, where it is parsed, padded with ad entries by addItems and
 * appended to the adapter. When the adapter reports that the last item was seen, the next page is
 * loaded until an empty page marks the end.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.world.AddonParser;
import brarevo.minecraft.modsforminecraftpe.world.AdsManager;
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.AppFlags;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.MainActivity;
import brarevo.minecraft.modsforminecraftpe.world.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentStaggeredGridLayoutManager;
import utils.AdManager;
import utils.DebugLog;

public class CategoryFragment2 extends Fragment {

    public Context context;

    /**
     * Static, so every instance of this fragment shares the column count, screen width and tablet
     * flag that the latest setupViews computed.
     */
    private static int spanCount;
    /**
     * Number of entries received from the server so far, ads not counted; it is sent as the
     * "start" parameter for the next page.
     */
    public int offset;
    /**
     * Only 0, 1 and 2 map to a sort key in loadItems; any other value sends no "sort" parameter.
     */
    public  int sortType;
    public  int categoryType = 0;
    private static int screenWidth;
    private static boolean isTablet;
    public boolean isLoading;
    public boolean isEndReached;
    // Counts requests, so that an answer to one sent before reload() is dropped.
    private int loadCount;
    /**
     * Numbers ad entries across every page added since the fragment was created; reload() leaves
     * it unchanged.
     */
    private int adCount = 0;

    public SwipeRefreshLayout swipeRefresh;
    private WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    public View emptyView;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Bound to the main looper, so posted UI work and every network result run on the UI thread.
     */
    public Handler handler;
    public ProgressDialog progressDialog;
    private RecyclerView.LayoutManager layoutManager;
    // Registered on the event bus while the fragment is started
    private Object eventSubscriber = new Object() {};


    /**
     * Shows the dialog, then waits one second before reload(), keeping the refresh spinner on
     * during that delay.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            showProgress();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };

    /**
     * Uses the system display density and truncates, so 300 dp at density 2.625 gives 787 px.
     */
    static public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True for LARGE and XLARGE screen-size buckets, since both compare at or above
     * SCREENLAYOUT_SIZE_LARGE.
     */
    static public boolean isTabletLayout(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Needs context and handler already set, because the final reload() posts progress work
     * through the handler.
     */
    private void setupViews(View view) {
        // if tablet
        isTablet = isTabletLayout(context);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // defining views
        recyclerView = view.findViewById(R.id.gv_list);

        // Num of items on tabs
        spanCount = screenWidth / dpToPx(300);
        if (!isTablet || spanCount <= 0) {
            spanCount = 1;
        }
        if (spanCount > 3) spanCount = 3;

        // A single column uses a plain grid; two or three columns use a vertical staggered grid.
        layoutManager = spanCount == 1 ? new WrapContentGridLayoutManager(context, spanCount) : new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Fired by the adapter when the last row is shown; loadItems returns early while a request
        // is in flight or the end was reached. isEndReached is read before the new response
        // arrives, so it still reflects the previous page.
        adapter = new WallpaperAdapter(context, spanCount, new WallpaperAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.debug(DebugLog.getTag(), "Last Item Viewd..");

                loadItems();
                if (!isEndReached) {
                    if (context instanceof MainActivity && (((MainActivity) context).getCurrentPage() == 0)) {
                        DebugLog.debug(DebugLog.getTag(), "Last Item Viewed.. Reload Ads category");
                        AdsManager.getInstance().reloadIfNeeded(context);
                    }
                }
            }
        });
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(false);


        // Add categories
        String titles[] = new String[]{
                getString(R.string.filter_all),
                getString(R.string.filter_mcworld),
                getString(R.string.filter_mcpack),
        };

        // Set All category by default
        categoryType = 0;

        // Hidden until a load finishes and shows the adapter has no items.
        emptyView = view.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        // Init swipe refresh
        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        // Init progress dialog
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);

        // Load first data
        reload();
    }

    /**
     * Posted to the main thread; finds the view again through getView() when the field is null,
     * and catches only IllegalArgumentException.
     */
    private void setEmptyVisible(final boolean isVisible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }

                    if (isVisible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadItems() {
        // Guard against a second request while one is in flight; isLoading is cleared inside the
        // posted callback and by reload().
        if (isLoading) {
            hideProgress();
            return;
        }

        // Once an empty page has arrived, no request is made; the spinners are stopped and the
        // empty view follows the current adapter count.
        if (isEndReached) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            hideProgress();

            // Update Empty view state
            if (adapter.getItemCount() == 0) {
                setEmptyVisible(true);
            } else {
                setEmptyVisible(false);
            }

            return;
        }

        isLoading = true;
        // The stamp captured here is compared in the callback, so only the newest request may
        // change the list.
        final int load = ++loadCount;

        // During a pull-to-refresh the swipe spinner already shows activity, so the dialog is
        // added only for other loads.
        if (!swipeRefresh.isRefreshing()) {
            showProgress();
        }

        // Example: sortType 1, categoryType 2 and offset 40 give sort=rate, cat=mcpack, start=40;
        // the first page sends no "start".
        HashMap params = new HashMap();
        // Add sort parameter
        if (sortType == 0) {
            params.put("sort", "latest");
        } else if (sortType == 1) {
            params.put("sort", "rate");
        } else if (sortType == 2) {
            params.put("sort", "download");
        }

        // Add category parameter
        if (categoryType == 0) {
            params.put("cat", "all");
        } else if (categoryType == 1) {
            params.put("cat", "mcworld");
        } else if (categoryType == 2) {
            params.put("cat", "mcpack");
        }
        if (offset > 0) {
            params.put("start", offset);
        }

        DebugLog.debug(DebugLog.getTag(), "Load Item... " + params);

        // The API call starts on a worker thread; its callback is posted back to the handler, so
        // every field below changes on the main thread.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().loadAddons(params, new ApiClient.ContentCallback() {
                    @Override
                    public void onResult(final boolean result, String msg, Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (load != loadCount) return;
                                hideProgress();
                                isLoading = false;

                                if (swipeRefresh.isRefreshing())
                                    swipeRefresh.setRefreshing(false);

                                // On failure data is cast to JSONObject for the error message;
                                // isLoading is already cleared, so the next last-item event
                                // retries the same offset.
                                if (!result) {
                                    ErrorHandler.showError(context, (JSONObject) data);
                                    return;
                                }

                                try {
                                    // A successful result that is not a JSONArray adds nothing and
                                    // leaves paging unchanged.
                                    if (data instanceof JSONArray) {
                                        List list = AddonParser.parseAddons((JSONArray) data);
                                        addItems(list);
                                        // offset grows by parsed entries only, not by the ads
                                        // addItems inserts.
                                        offset += list.size();

                                        // An empty page is the only thing that sets isEndReached;
                                        // reload() clears it.
                                        if (list.size() == 0) {
                                            isEndReached = true;
                                        }
                                        setEmptyVisible(adapter.getItemCount() == 0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Posted to the main thread; builds the dialog if it is missing and dismisses it only while
     * the fragment is attached to an activity.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reload() {
        // Before setupViews has made the adapter there is nothing to reset, so only the progress
        // is hidden.
        if (adapter == null) {
            hideProgress();
            return;
        }

        // Paging state must be reset before loadItems, otherwise the isEndReached check or a
        // request in flight would stop the fresh load.
        offset = 0;
        isEndReached = false;
        isLoading = false;
        adapter.clearItems();

        // reset recycler view
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        // Then, load item
        loadItems();
        // Asks the ad manager to refresh whenever the list restarts.
        AdsManager.getInstance().reloadIfNeeded(context);
    }

    /**
     * Copies each HashMap entry into a new list; entries of any other type are dropped.
     */
    public void addItems(List items) {
        final List newItems = new ArrayList();
        for (Object obj: items) {
            if (obj instanceof HashMap) {
                newItems.add(new HashMap((HashMap) obj));
            }
        }

        // Fetch native ad ratio from Remote Config
        double nativeRatio = 1.0;
        if (remoteConfig != null) {
            nativeRatio = remoteConfig.getValue("ad_native_ratio_main").asDouble();
        }

        DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: Ratio :: " + nativeRatio + " :: " + remoteConfig);

        // Check if Ads able to inserted into List
        if (AddonListAdapter.shouldShowAd(nativeRatio)) {
            // Example: a ratio of 0.1 on 20 new items gives insertCount = round(2.0) = 2. The step
            // is newItems.size() / insertCount, which is re-read after each insert, so it is
            // 20/2 = 10 on the first pass and 21/2 = 10 on the second. Each ad lands in its own
            // slice of the page.
            int insertCount = (int) Math.round(AddonListAdapter.getNativeAdRatio() * newItems.size());

            DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: " + "Insert Count ::  " + insertCount + " :: " + newItems.size() + " :: " + Math.round(AddonListAdapter.getNativeAdRatio() * newItems.size()));

            for (int i = 0; i < insertCount; ++i) {
                // Choose position to insert
                int position = i * (newItems.size() / insertCount) + AddonListAdapter.randomIndex(newItems.size() / insertCount);

                // Insert NativeAd into List
                HashMap ad = new HashMap();
                // ADS marks the entry as an ad, IDX is its running ad number, and ID is its
                // absolute position in the adapter after this page is appended.
                ad.put("ADS", true);
                ad.put("IDX", adCount);
                ad.put("ID", adapter.getItemCount() + position);
                ad.put("AD_UNIT_ID", AppFlags.nativeAdUnitId);
                newItems.add(position, ad);
                adCount += 1;

                DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: " + i + " :: " + ad);
            }
        }

        // A page with no valid entries and no ads leaves the adapter and its notifications
        // untouched.
        if (newItems.size() > 0) {
            adapter.addItems(newItems);

            // Only update when new items added
            recyclerView.getRecycledViewPool().clear();
            // Reports exactly the tail range just appended, ads included, as inserted.
            adapter.notifyItemRangeInserted(adapter.getItemCount() - newItems.size(), newItems.size());
        }
    }

    /**
     * Posted to the main thread; builds the dialog if it is missing and shows it only while
     * attached and not already showing.
     */
    public void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        // If the result code is not okay, do nothing
        if (resultCode != Activity.RESULT_OK)
            return;

        // Only request codes 500 and 600 carry item updates; other codes go straight to
        // verifySignature.
        if ((requestCode == 500 || requestCode == 600) && data != null) {
            if (adapter != null) {
                // A full UPDATE_INFO map replaces the item and returns before verifySignature.
                if (data.hasExtra("UPDATE_INFO")) {
                    HashMap item = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                    adapter.updateItem(item);
                    return;
                } else {
                    String addonID = null;
                    if (data.hasExtra("EXTRA_ADDON_ID")) {
                        addonID = data.getStringExtra("EXTRA_ADDON_ID");
                    }

                    // A rating update needs a non-empty add-on ID; with a valid ID but no RATE
                    // extra nothing changes, yet verifySignature still runs.
                    if (addonID != null && addonID.length() > 0) {
                        if (data.hasExtra("RATE")) {
                            HashMap rating = (HashMap) data.getSerializableExtra("RATE");
                            adapter.updateRating(addonID, rating);
                        }
                    } else {
                        // Returning here also skips verifySignature.
                        DebugLog.debug(DebugLog.getTag(), "Update falied... empty addonId " + addonID);
                        return;
                    }
                }
            }
        }

        AdManager.verifySignature();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate XML layout file into view object
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // context, remoteConfig and handler must be set before setupViews, because it builds views
        // with context and reload() posts through handler.
        context = getContext();
        // remoteConfig stays null without Google Play, and addItems then uses its default ratio.
        if (AdsManager.getInstance().isGooglePlayAvailable(getActivity())) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        handler = new Handler(Looper.getMainLooper());

        DebugLog.debug(DebugLog.getTag(), "Created Category");

        setupViews(view);
        return view;
    }

    /**
     * Dismisses a dialog that is still showing so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(DebugLog.getTag(), "Resume.. category");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so the subscriber is registered only between start
        // and stop.
        MainThreadBus.getInstance().register(eventSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(eventSubscriber);
    }
}
