/*
 * Shows a paged, filterable list of add-ons in a RecyclerView, fetching pages from ApiClient on a
 * background thread and applying the results on the main thread through a shared Handler. Filter
 * buttons, the sort dialog and swipe-to-refresh change contentType or sortIndex and then call
 * refreshList, which resets the paging fields and calls loadItems. Scrolling to the last item
 * calls loadItems again for the next page. addItems copies each page, mixes in native ad
 * placeholders and appends it to the adapter. setupViews must run before refreshList, which does
 * nothing while the adapter is null.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.AdsManager;
import brarevo.minecraft.modsforminecraftpe.world.AppFlags;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.style.FilterButtonStyle;
import brarevo.minecraft.modsforminecraftpe.world.MainActivity;
import brarevo.minecraft.modsforminecraftpe.world.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.model.ContentType;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentStaggeredGridLayoutManager;
import utils.AdHelper;
import utils.AdManager;
import utils.DebugLog;

public class CategoryFragment extends Fragment {
    /**
     * Static, so shared by every instance; setupViews recomputes all three from the current
     * display each time a view is created.
     */
    private static int screenWidth;
    private static int columnCount;
    private static boolean isLargeScreen;
    public Context context;
    /**
     * Holds a SortOptions value; its default 0 equals SORT_LATEST, and it doubles as the
     * highlighted row position in the sort dialog.
     */
    public int sortIndex;
    /**
     * Count of parsed add-ons received so far, with ad placeholders excluded, sent as "start" to
     * request the next page.
     */
    public int offset;
    /**
     * endReached is set by an empty page, and loading blocks overlapping requests. refreshList
     * resets both, and loadCount drops the answer of a request it started before.
     */
    public boolean endReached;
    public boolean loading;
    private int loadCount;
    public ContentType contentType;
    /**
     * Main-looper handler; the API callback and the progress and empty-view helpers post their UI
     * work through it.
     */
    public Handler handler;

    public Button allButton;
    public Button mcworldButton;
    public Button mcpackButton;
    public Button skinButton;

    public View emptyView;
    private RecyclerView recyclerView;
    private AddonListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressDialog progressDialog;
    private String[] sortOptions;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Object registered with MainThreadBus between onStart and onStop.
     */
    private Object subscriber = new Object() {
    };
    /**
     * Running count of ad placeholders across pages, stored in each one as "IDX"; refreshList does
     * not reset it.
     */
    private int adIndex = 0;

    /**
     * Builds the list, layout manager, adapter, dialogs' progress view and button listeners. It
     * must run after context is set in onCreateView, because the adapter, progress dialog and
     * layout manager are all made from that context.
     */
    private void setupViews(View view) {

        isLargeScreen = hasLargeScreen(context);

        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        screenWidth = p.x;

        recyclerView = view.findViewById(R.id.gv_list);

        View btnOpenFilter = view.findViewById(R.id.btn_right);
        btnOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdHelper.purchase(null, requireActivity());
                showSortDialog();
            }
        });

        // Worked example: a 1200 px wide display at density 2 gives dpToPx(300)=600, and 1200/600
        // gives 2 columns. Screens below the large size class, or narrower than one 300 dp column,
        // fall back to 1, and the count is capped at 3.
        columnCount = screenWidth / CategoryFragment.dpToPx(300);
        if (!isLargeScreen || columnCount <= 0) {
            columnCount = 1;
        }

        if (columnCount > 3) {
            columnCount = 3;
        }

        // One column uses a grid manager; two or three use a vertical staggered grid.
        if (columnCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, columnCount);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);

        adapter = new AddonListAdapter(context, columnCount, new AddonListAdapter.LastItemListener() {
            // Fires when the adapter shows its last item and requests the next page. Only while
            // more pages remain and MainActivity is on page 0 does it also ask AdsManager to
            // reload ads.
            @Override
            public void onLastItemViewed() {
                DebugLog.debug(DebugLog.getTag(), "Last Item Viewd..");
                loadItems();
                if (!endReached && context instanceof MainActivity) {
                    if (((MainActivity) context).getCurrentPage() == 0) {
                        DebugLog.debug(DebugLog.getTag(), "Last Item Viewed.. Reload Ads category");
                        AdsManager.getInstance().reloadIfNeeded(context);
                    }
                }
            }
        }, requireActivity());
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        // Starting filter; the all button's listener sets the same value.
        contentType = ContentType.all;

        emptyView = view.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        // Created once here; showProgress and dismissProgress recreate it with the same settings
        // if the field is null.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);


        allButton = view.findViewById(R.id.btn_all);
        mcworldButton = view.findViewById(R.id.btn_mcworld);
        mcpackButton = view.findViewById(R.id.btn_mcpack);
        skinButton = view.findViewById(R.id.btn_skin);

        // Each filter button sets contentType and reloads from the first page. It then marks
        // itself selected and resets the other three buttons to the normal style.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentType = ContentType.all;
                refreshList();
                FilterButtonStyle.setSelectedStyle(v);
                FilterButtonStyle.setNormalStyle(mcworldButton);
                FilterButtonStyle.setNormalStyle(mcpackButton);
                FilterButtonStyle.setNormalStyle(skinButton);
            }
        });


        mcworldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentType = ContentType.mcworld;
                refreshList();
                FilterButtonStyle.setSelectedStyle(v);
                FilterButtonStyle.setNormalStyle(allButton);
                FilterButtonStyle.setNormalStyle(mcpackButton);
                FilterButtonStyle.setNormalStyle(skinButton);

            }
        });
        mcpackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentType = ContentType.mcpack;
                refreshList();
                FilterButtonStyle.setSelectedStyle(v);
                FilterButtonStyle.setNormalStyle(mcworldButton);
                FilterButtonStyle.setNormalStyle(allButton);
                FilterButtonStyle.setNormalStyle(skinButton);

            }
        });
        skinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentType = ContentType.skin;
                refreshList();
                FilterButtonStyle.setSelectedStyle(v);
                FilterButtonStyle.setNormalStyle(mcworldButton);
                FilterButtonStyle.setNormalStyle(mcpackButton);
                FilterButtonStyle.setNormalStyle(allButton);
            }
        });


        View btnRate = view.findViewById(R.id.btn_rate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });

    }

    /**
     * Converts using the system display density and truncates toward zero, e.g. 300 dp at density
     * 2.75 gives 825 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * (Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * True for the large and xlarge size classes, since the masked size values ascend from small
     * to xlarge.
     */
    public static boolean hasLargeScreen(Context c) {
        int screenSize = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Stores the context and main handler before setupViews reads them, then triggers the first
     * load. Remote config is taken only when Google Play services are available, so remoteConfig
     * may stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        context = getContext();
        if (AdsManager.getInstance().isGooglePlayAvailable(getActivity())) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(Looper.getMainLooper());
        DebugLog.debug(DebugLog.getTag(), "Created Category");

        setupViews(view);
        refreshList();

        return view;
    }

    private void openMarket() {
        // Opens the store page for this app's package through the market: scheme. When no app
        // handles the intent, startActivity throws and a toast is shown instead.
        Uri marketUri = Uri.parse("market://details?id=" + this.getActivity().getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the filter to the request. all, mcworld and mcpack go as "cat", while skin goes as a
     * "q" query with no "cat" key.
     */
    private void putContentParams(HashMap params, ContentType type) {
        if (type == ContentType.all) {
            params.put("cat", "all");
        } else if (type == ContentType.mcworld) {
            params.put("cat", "mcworld");
        } else if (type == ContentType.mcpack) {
            params.put("cat", "mcpack");
        } else if (type == ContentType.skin) {
            params.put("q", "skin");
        }
    }

    /**
     * Posted to the main thread, so it can be called from any callback; the empty view is looked
     * up again if the field is null.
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
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests one page using the current sort, filter and offset. While a request is outstanding
     * it only dismisses progress. Once endReached is set it stops the refresh spinner and shows
     * the empty view if the adapter has no rows.
     */
    public void loadItems() {
        if (loading) {
            dismissProgress();
            return;
        }

        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            dismissProgress();
            setEmptyVisible(adapter.getItemCount() == 0);
            return;
        }
        loading = true;
        // The captured number identifies this request; the callback compares it with loadCount to
        // ignore answers to older requests.
        final int load = ++loadCount;
        // Swipe-to-refresh shows its own spinner, so the progress dialog is only shown for other
        // loads.
        if (!swipeRefresh.isRefreshing()) {
            showProgress();
        }

        final HashMap<String, Object> params = new HashMap<>();

        if (sortIndex == SortOptions.SORT_LATEST) {
            params.put("sort", "latest");
        } else if (sortIndex == SortOptions.SORT_RATE) {
            params.put("sort", "rate");
        } else if (sortIndex == SortOptions.SORT_DOWNLOAD) {
            params.put("sort", "download");
        }
        putContentParams(params, contentType);

        // The first page omits "start"; e.g. after two pages of 20 add-ons the next request sends
        // start=40.
        if (offset > 0) {
            params.put("start", offset);
        }

        DebugLog.debug(DebugLog.getTag(), "Load Item... " + params);

        // The API call runs on a new thread; its result goes back to the main thread through
        // handler before it touches views or paging state.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().loadAddons(params, new ApiClient.ContentCallback() {
                    @Override
                    public void onResult(final boolean success, String message, final Object response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stale answer: a newer request has started and owns the progress,
                                // the loading flag and the list, so this one changes nothing.
                                if (load != loadCount) return;
                                dismissProgress();
                                loading = false;
                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }

                                if (!success) {
                                    // On failure the response is cast to JSONObject for the error
                                    // handler. loading is already cleared, so the next scroll or
                                    // refresh can retry.
                                    ErrorHandler.showError(context, (JSONObject) response);
                                } else {
                                    try {
                                        // A successful response that is not a JSONArray is
                                        // ignored, leaving offset and endReached unchanged.
                                        if (response instanceof JSONArray) {
                                            List items = AddonParser.parseAddons((JSONArray) response);
                                            addItems(items);

                                            // offset param
                                            offset += items.size();

                                            // An empty page marks the end, so later calls from the
                                            // last-item listener return early until refreshList
                                            // resets it.
                                            if (items.size() == 0) {
                                                endReached = true;
                                            }
                                            setEmptyVisible(adapter.getItemCount() == 0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the three sort choices with the current one tinted in the accent color. Picking one
     * sets sortIndex and reloads from the first page.
     */
    public void showSortDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sort_option, null);
        dialog.setContentView(view);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        sortOptions = new String[]{
                getString(R.string.sort_option_1),
                getString(R.string.sort_option_2),
                getString(R.string.sort_option_3),
        };

        ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                TextView txtName = itemView.findViewById(android.R.id.text1);
                // The highlight relies on list positions 0 to 2 matching the SortOptions values.
                txtName.setTextColor(ContextCompat.getColor(context, position == sortIndex ? R.color.colorAccent : R.color.text_sub));

                return itemView;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = adapter.getItem(position);
                // The choice is identified by comparing the row text with the string resources,
                // not by position.
                if (value.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = SortOptions.SORT_LATEST;
                } else if (value.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = SortOptions.SORT_RATE;
                } else if (value.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = SortOptions.SORT_DOWNLOAD;
                }
                refreshList();
                dialog.dismiss();
                AdHelper.purchase(null, requireActivity());
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Posted to the main thread. It dismisses only while the fragment is attached to an activity
     * and the dialog is showing, and it swallows IllegalArgumentException from the dialog's
     * window.
     */
    public void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Refresh all items
     */
    public void refreshList() {
        // Null until setupViews has built it.
        if (adapter == null) {
            dismissProgress();
            return;
        }

        // A fragment the user cannot see keeps its current list and does not load.
        if (!getUserVisibleHint()) {
            DebugLog.debug(DebugLog.getTag(), "Not visible to user");
            return;
        }

        // Paging state must be reset first, otherwise a set endReached or a request in flight
        // makes loadItems return without loading. The recycled pool is cleared so views bound to
        // old items are dropped.
        offset = 0;
        endReached = false;
        loading = false;
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        loadItems();

        // Asked on every refresh, after the first page request has been started.
        AdsManager.getInstance().reloadIfNeeded(context);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Shows the progress dialog, then after a 1000 ms delay marks the spinner refreshing
            // and reloads. Because the spinner is then refreshing, loadItems does not show the
            // dialog again and leaves it for the request's callback to dismiss.
            progressDialog.show();
            showProgress();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    refreshList();
                }
            }, 1000);
        }
    };


    /**
     * Rate dialog; the review button opens the store page and then closes the dialog.
     */
    public void showRatingDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rating_option, null);
        dialog.setContentView(view);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.review_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarket();
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
    }


    /**
     * Handles RESULT_OK results for request codes 500 and 600. UPDATE_INFO replaces an item's
     * data; otherwise RATE stats are applied to the item named by EXTRA_ADDON_ID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 500 || requestCode == 600) {
            if (data != null && adapter != null) {
                if (data.hasExtra("UPDATE_INFO")) {
                    HashMap<String, Object> updateInfo = (HashMap<String, Object>) data.getSerializableExtra("UPDATE_INFO");
                    adapter.updateItem(updateInfo);
                    // This path and the empty-id path return before the final call below; every
                    // other OK result reaches it.
                    return;
                } else {
                    String addonId = null;
                    if (data.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");
                    }
                    if (addonId != null && addonId.length() > 0) {
                        if (data.hasExtra("RATE")) {
                            HashMap<String, Object> rateStats = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                            adapter.updateReviewStats(addonId, rateStats);
                        }
                    } else {
                        DebugLog.debug(DebugLog.getTag(), "Update falied... empty addonId " + addonId);
                        return;
                    }
                }
            }
        }

        AdManager.verifySignature();
    }

    @Override
    public void onDestroy() {

        // Dismisses a still-showing dialog so it does not outlive the activity window it was
        // created on.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the subscriber is on the bus only while the fragment is started.
        MainThreadBus.getInstance().register(subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(subscriber);
    }


    /**
     * Copies each map in the page into a new list and skips entries that are not HashMaps. It then
     * optionally inserts ad placeholders and appends the result to the adapter.
     */
    public void addItems(List items) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        for (Object item : items) {
            if (item instanceof HashMap) {
                list.add(new HashMap<String, Object>((HashMap<String, Object>) item));
            }
        }

        double ratio = 1;
        DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: Ratio :: " + ratio + " :: " + remoteConfig);

        if (AddonListAdapter.shouldShowAd(ratio)) {
            // The number of placeholders is the native ad ratio times the page size, rounded; e.g.
            // a ratio of 0.1 over 20 items inserts 2.
            int insertCount = (int) Math.round(AddonListAdapter.getNativeAdRatio() * list.size());
            DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: Insert Count ::  " + insertCount + " :: " + list.size() + " :: " + Math.round(AddonListAdapter.getNativeAdRatio() * list.size()));

            // spread native ad placeholders over the new page at randomized positions
            for (int j = 0; j < insertCount; j++) {
                // diffVal is recomputed from the list as it grows. With 20 items and 2
                // placeholders, the first goes at 0 plus randomIndex(10), and the second at 10
                // plus randomIndex(21/2=10).
                int diffVal = list.size() / insertCount;
                int index = (j * diffVal + AddonListAdapter.randomIndex(diffVal));
                HashMap<String, Object> fakeItem = new HashMap<>();
                // Placeholder keys: ADS marks an ad row, IDX is the running ad count, ID is its
                // adapter position after appending, and AD_UNIT_ID is the unit to load.
                fakeItem.put("ADS", true);
                fakeItem.put("IDX", (adIndex));
                fakeItem.put("ID", (adapter.getItemCount() + index));
                fakeItem.put("AD_UNIT_ID", AppFlags.nativeAdUnitId);

                list.add(index, fakeItem);
                adIndex++;
                DebugLog.debug(DebugLog.getTag(), "DEBUG NATIVE :: " + j + " :: " + fakeItem);
            }
        }

        if (list.size() > 0) {
            adapter.addItems(list);
            // Clears the recycled views and notifies the appended range, which starts at the old
            // item count.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyItemRangeChanged(adapter.getItemCount() - list.size(), list.size());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(DebugLog.getTag(), "Resume.. category");

    }


    /**
     * Mirror of dismissProgress: posted to the main thread, it creates the dialog if it is null
     * and shows it only when attached and not already showing.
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
                    if (getActivity() != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

}
