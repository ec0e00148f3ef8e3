/*
 * Shows an event's ranking screen. It reads the event sent as JSON in the launching intent's
 * "DATA" extra, shows its title, date range and a countdown, and lists ranking rows fetched
 * through EventManager. loadRanking fetches on a background thread and posts the answer to the
 * main-thread handler. That answer binds the user's own row through bindMyRank and the list
 * through showRanking. reloadData clears everything and repeats this after a pull-to-refresh, a
 * successful invite or an OK result for request code 999. The nested EventAdapter picks a layout
 * for each row map from its "TYPE" value, fills the views that layout registered, and reports
 * button taps back as copies of the row map carrying an "action" key.
 */
package brarevo.minecraft.modsforminecraftpe.world.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.world.MyApplication;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.world.AddonParser;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;

import utils.ValueConverter;
import utils.DebugLog;

/**
 * Opened as a modal: onCreate plays modal_enter and finish plays modal_exit. All view work runs on
 * the main thread, and network answers reach it through handler.
 */
public class EventRankingActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private EventAdapter adapter;
    /**
     * Row maps built by showRanking, each with a "TYPE" key. The list is allocated by the first
     * loadRanking. addItems copies its entries into the adapter's own list, so reloadData has to
     * clear both.
     */
    private ArrayList items;
    private View emptyView;
    /**
     * Bound to the main looper, so EventManager callbacks that may arrive on other threads are
     * posted here before they touch any view.
     */
    public Handler handler;
    /**
     * myRankView is the user's own rank panel, which bindMyRank hides when there is no data,
     * session or user. footerView is a child of that panel, and adjustLayoutWidth gives it the
     * same width as the list on tablets.
     */
    private View myRankView,footerView;
    /**
     * Parsed once from the intent's JSON in onCreate. The title, the start and end times in Unix
     * seconds, and linkText are all read from it.
     */
    private EventData eventData;
    /**
     * Only one timer runs at a time, because startCountdown cancels the old one before it creates
     * a new one.
     */
    private CountDownTimer countdownTimer;
    // Counts ranking requests, so that only the answer to the latest one is shown.
    private int rankingLoads;
    public SwipeRefreshLayout refreshLayout;
    public TextView txtDuration;
    /**
     * Set to this activity in onCreate. The code casts it to Activity for window metrics and for
     * the invite call.
     */
    public Context context;
    /**
     * Reload starts 1000 ms after the pull gesture. loadRanking's own result handler clears the
     * spinner when the response arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout
                            .postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLayout.setRefreshing(true);
                                            reloadData();
                                        }
                                    },
                                    1000);
                }
            };
    @Override
    public void finish() {
        super.finish();
        // Pairs with the modal_enter transition used in onCreate, so opening and closing use
        // matching animations.
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only an OK result for request code 999 triggers a reload. Any other result is logged and
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            reloadData();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise tick on, holding this screen, until the event ends.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the display size again after a configuration change, so the tablet panel widths
        // follow the new width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int screenWidth = outSize.x;
        int screenHeight = outSize.y;
        DebugLog.info(DebugLog.getTag(), "Screen Orientation " + screenWidth + ", " + screenHeight);
        adjustLayoutWidth(screenWidth, screenHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event_ranking);
        context = EventRankingActivity.this;
        handler = new Handler(getMainLooper());
        // Phones are locked to portrait. Tablets may rotate, and onConfigurationChanged then
        // recomputes the widths.
        if (!MyApplication.isTablet(context)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Without the "DATA" extra there is no event to show, so the screen closes before any view
        // is bound. initViews reads eventData and must not run when it is null.
        if (!getIntent().hasExtra("DATA")) {
            DebugLog.warn(DebugLog.getCallerTag(), "Not found data");
            finish();
            return;
        }

        // Gson maps the JSON string onto EventData. This has to happen before initViews, which
        // reads the title, the times and linkText from it.
        eventData = new Gson().fromJson(getIntent().getStringExtra("DATA"), EventData.class);
        initViews();
    }

    /**
     * Binds the header, countdown, list, refresh control and my-rank panel, then starts the first
     * load. The order matters: txtDuration, refreshLayout and footerView are each assigned before
     * the calls that use them.
     */
    private void initViews() {
        findViewById(R.id.btn_left)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The left button hands the event to EventManager.dismissEvent
                                // with true. The right button only closes this screen.
                                EventManager.getInstance().dismissEvent(context, true);
                            }
                        });
        findViewById(R.id.btn_right)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

        myRankView = findViewById(R.id.my_rank);
        // footerView is looked up inside myRankView rather than the whole layout, so it is always
        // the panel's own child.
        footerView = myRankView.findViewById(R.id.my_rank_view);
        DebugLog.warn(DebugLog.getCallerTag(), "mFooterView " + footerView);
        ((TextView) findViewById(R.id.txt_title)).setText(eventData.title);
        long startDate = eventData.startTime;
        long endDate = eventData.endTime;
        // startTime and endTime are Unix seconds, and formatDate scales them to milliseconds
        // before formatting.
        String txtDate = formatDate(startDate) + " ~ " + formatDate(endDate);
        txtDuration = findViewById(R.id.txt_duration);
        txtDuration.setText(txtDate);
        // Runs after the date range is set. For an ended event the text becomes "Event Ended" at
        // once. For an active event the ticks replace the range with the time left. Otherwise the
        // range stays.
        startCountdown();
        emptyView = findViewById(R.id.txt_empty);
        recyclerView = findViewById(R.id.gv_list);
        // A single column, so the grid behaves as a vertical list.
        layoutManager = new WrapContentGridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter =
                new EventAdapter(
                        context,
                        1,
                        new EventAdapter.ItemListener() {

                            @Override
                            public void onLastItemViewed() {
                                DebugLog.warn(DebugLog.getCallerTag(), "last item viewed");
                            }

                            @Override
                            public void onItemSelected(final Object item) {
                                DebugLog.warn(DebugLog.getCallerTag(), "item selected " + item);
                                // Only maps whose action contains "link" lead to an invite, which
                                // here means btn_link taps sending "button_link". Check and OK
                                // taps also arrive but are only logged.
                                if (item != null && item instanceof Map) {
                                    final Map extras = (Map) item;
                                    if (extras.containsKey("action")
                                            && String.valueOf(extras.get("action")).contains("link")) {
                                        // With no session the tap cannot invite, so the spinner
                                        // the adapter showed on tap is hidden again and the
                                        // handler returns.
                                        if (EventManager.getInstance().getSession() == null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (extras.containsKey("progress")
                                                                    && extras.get("progress") instanceof View) {
                                                                ((View) extras.get("progress"))
                                                                        .setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });

                                            return;
                                        }
                                        // invite may answer on another thread, so its reply is
                                        // posted to handler before it hides the spinner or
                                        // reloads.
                                        EventManager.getInstance()
                                                .invite(
                                                        context,
                                                        new EventManager.EventCallback() {
                                                            @Override
                                                            public void onResult(
                                                                    final boolean success,
                                                                    String msg,
                                                                    final Object result) {
                                                                handler.post(
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (extras.containsKey("progress")
                                                                                        && extras.get("progress")
                                                                                        instanceof View) {
                                                                                    ((View) extras.get("progress"))
                                                                                            .setVisibility(View.GONE);
                                                                                }

                                                                                DebugLog.warn(
                                                                                        DebugLog.getCallerTag(),
                                                                                        "Invite Action :: "
                                                                                                + success
                                                                                                + " :: "
                                                                                                + result);
                                                                                // On success the ranking list and the my-rank panel
                                                                                // are fetched again. EventManager then opens its
                                                                                // invite screen from this activity, with null as the
                                                                                // second argument.
                                                                                if (success) {
                                                                                    reloadData();
                                                                                    EventManager.getInstance()
                                                                                            .openInvite(((Activity) context), null);
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        });
                                    }
                                }
                            }
                        });

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        // refreshLayout must be assigned before loadRanking below, which turns its spinner on, and
        // before adjustLayoutWidth, which resizes it.
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        loadRanking();
        // Hides the my-rank panel until the first answer arrives. loadRanking is asynchronous, so
        // this call always runs before any ranking data exists.
        bindMyRank(null);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        adjustLayoutWidth(outSize.x, outSize.y);
    }
    /**
     * Starts one ranking fetch. Its answer binds the my-rank panel, saves or clears the stored
     * link, and appends the ranking rows. For an ended event it also passes the response to
     * handleRankingExtras.
     */
    private void loadRanking() {
        // Allocated on the first load and reused afterwards. reloadData clears this list rather
        // than replacing it.
        if (items == null) items = new ArrayList();

        // Sent empty, so fetchRanking receives no parameters from this screen.
        HashMap params = new HashMap();
        // Each call takes the next number. For example, the first load gets 1, and a refresh
        // before its answer arrives gets 2. When answer 1 then comes in, 1 != 2, so it is dropped
        // and the spinner stays on until answer 2.
        final int load = ++rankingLoads;
        refreshLayout.setRefreshing(true);
        // fetchRanking is started on a new thread so the main thread is not blocked. Its callback
        // reaches the views only through handler.post.
        Thread t =
                new Thread() {
                    @Override
                    public void run() {
                        EventManager.getInstance()
                                .fetchRanking(
                                        params,
                                        new EventManager.EventCallback() {
                                            @Override
                                            public void onResult(
                                                    final boolean success, String msg, final Object result) {
                                                DebugLog.warn(
                                                        DebugLog.getCallerTag(),
                                                        "RESULT : " + success + " result : " + result);

                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (load != rankingLoads) return;
                                                                refreshLayout.setRefreshing(false);
                                                                // On failure the error JSON is shown and nothing
                                                                // else changes. The list keeps the rows it had,
                                                                // which after reloadData means none.
                                                                if (!success) {
                                                                    ErrorHandler.showError(context, (JSONObject) result);
                                                                    return;
                                                                }

                                                                // Any exception while parsing or binding is caught
                                                                // and printed. Whatever was bound before the
                                                                // exception stays; for example, the my-rank panel
                                                                // can be filled while the list is not.
                                                                try {
                                                                    Map<String, Object> response =
                                                                            AddonParser.parseMap((JSONObject) result);
                                                                    // "me" is the user's own entry. bindMyRank runs
                                                                    // first. The saved link is then set to the entry's
                                                                    // "link" value, or cleared to null when the entry
                                                                    // has none. Without a "me" key the saved link is
                                                                    // left unchanged.
                                                                    if (response.containsKey("me")) {
                                                                        Map mine =
                                                                                (Map) response.get("me");
                                                                        bindMyRank(mine);
                                                                        if (mine.containsKey("link")) {
                                                                            EventManager.getInstance()
                                                                                    .saveLink(
                                                                                            String.valueOf(
                                                                                                    mine.get("link")));
                                                                        } else {
                                                                            EventManager.getInstance()
                                                                                    .saveLink(null);
                                                                        }
                                                                    }

                                                                    // The value is converted to a List, with null as the
                                                                    // fallback. On null, showRanking still adds the two
                                                                    // top rows and shows the empty view. Without a
                                                                    // "ranking" key, showRanking is not called at all.
                                                                    if (response.containsKey("ranking")) {
                                                                        showRanking(
                                                                                ValueConverter.convertOr(
                                                                                        response.get("ranking"),
                                                                                        List.class,
                                                                                        null));
                                                                    }

                                                                    // The rest of the response is handed to
                                                                    // handleRankingExtras only once the event has ended.
                                                                    if (EventManager.getInstance().isEnded()) {
                                                                        EventManager.getInstance()
                                                                                .handleRankingExtras(
                                                                                        EventRankingActivity.this
                                                                                                .context,
                                                                                        response);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                            }
                                        });
                    }
                };

        t.start();
    }

    /**
     * Only tablets are resized, so on phones the layout keeps its own widths. Large tablets at
     * least 1024 px wide use 70% of the width, and all other tablets use 90%. For example, 1280 px
     * gives 896 px on a large tablet, and 800 px gives 720 px. The footer gets the same width so
     * it lines up with the list.
     */
    private void adjustLayoutWidth(int width, int height) {
        if (MyApplication.isTablet(context)) {
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            int layoutWidth;
            if (MyApplication.isLargeTablet(context) && width >= 1024) {
                layoutWidth = Math.round(width * 0.7f);
                params.width = layoutWidth;
            } else {
                layoutWidth = Math.round(width * 0.9f);
                params.width = layoutWidth;
            }
            refreshLayout.setLayoutParams(params);
            refreshLayout.invalidate();
            if (footerView != null) {
                ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
                footerParams.width = layoutWidth;
                footerView.setLayoutParams(footerParams);
                footerView.invalidate();
            }
        }
    }

    /**
     * Needs initViews to have run first, because items is allocated by its first loadRanking.
     */
    public void reloadData() {
        // Both the activity's rows and the adapter's copy are emptied, and the recycled views are
        // dropped. showRanking then starts from an empty list and adds the image-link and header
        // rows again.
        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        DebugLog.warn(DebugLog.getCallerTag(), "OnRefresh..");
        loadRanking();
        // The countdown restarts on every reload, cancelling the previous timer, unless the event has
        // ended or is not active.
        startCountdown();
    }

    /**
     * Builds rows in order. When items is empty it first adds the image-link row and the rank
     * header, then one RANK row per entry. The adapter's list is appended with every entry of
     * items, so callers clear the adapter first, as reloadData does.
     */
    public void showRanking(List rank) {
        if (items.size() == 0) {
            HashMap imageDetail = new HashMap();
            imageDetail.put("TYPE", "IMAGE_LINK");
            imageDetail.put("image", R.drawable.promotion_img_2);

            // linkText becomes the label of the image-link row's btn_title, with "Link Text" used
            // when the event gives none. The "image" value is a drawable resource id.
            imageDetail.put("link", eventData.linkText != null ? eventData.linkText : "Link Text");
            imageDetail.put("background", "#ffffff"); items.add(imageDetail);

            HashMap itemHeader = new HashMap();
            itemHeader.put("TYPE", "RANK_HEADER");
            itemHeader.put("background", "#ffffff"); items.add(itemHeader);

            DebugLog.warn(DebugLog.getCallerTag(), "ITEMS :: " + items);
        }
        if (rank != null) {

            for (Object o : rank) {
                HashMap content = new HashMap();
                // Each rank entry is copied into a new map tagged "RANK". An entry that is not a
                // Map throws at the cast and is skipped.
                try {
                    content.putAll((Map) o);
                    content.put("TYPE", "RANK");
                    content.put("background", "#ffffff"); items.add(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The image-link and header rows are always there, so only the ranking rows count.
        emptyView.setVisibility(rank == null || rank.isEmpty() ? View.VISIBLE : View.GONE);
        DebugLog.warn(DebugLog.getCallerTag(), "ITEMS Rank :: " + items);
        adapter.addItems(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the panel only when a "me" map, a session and a user all exist, and hides it
     * otherwise. n defaults to 0 when absent. Ranks 1–3 show a medal and leave txt_grade
     * unchanged. Ranks above 3 show their number, and -1 shows "-". For 0 and other values at or
     * below 3 the text is left as it was.
     */
    public void bindMyRank(Map mine) {
        if (mine == null || EventManager.getInstance().getSession() == null||EventManager.getInstance().getUser()==null) {
            myRankView.setVisibility(View.GONE);
            return;
        }

        DebugLog.warn(DebugLog.getCallerTag(), "My RANK :: " + mine);
        myRankView.setVisibility(View.VISIBLE);
        TextView grade = myRankView.findViewById(R.id.txt_grade);
        ImageView gradeImage = myRankView.findViewById(R.id.iv_grade);
        TextView title = myRankView.findViewById(R.id.txt_title);
        TextView countNo = myRankView.findViewById(R.id.txt_count);
        // The value must be an Integer, since the cast throws ClassCastException for any other
        // type. When called from loadRanking, that exception lands in its catch block.
        int n = mine.containsKey("n") ? ((int) mine.get("n")) : 0;
        if (gradeImage != null) {
            if (n >= 1 && n <= 3) {
                gradeImage.setVisibility(View.VISIBLE);
                if (n == 1) gradeImage.setImageResource(R.drawable.grade_1_st);
                else if (n == 2) gradeImage.setImageResource(R.drawable.grade_2_nd);
                else if (n == 3) gradeImage.setImageResource(R.drawable.grade_3_rd);
            } else {
                gradeImage.setVisibility(View.INVISIBLE);
            }
        }
        if (grade != null) {
            if (n == -1) {
                grade.setText("-");
            } else if (n > 3) {
                grade.setText(String.valueOf(n));
            }
        }
        if (title != null && mine.containsKey("username")) {
            title.setText(String.valueOf(mine.get("username")));
        }
        if (countNo != null && mine.containsKey("count")) {
            try {
                int count = (int) mine.get("count");
                // Counts above 1,000,000 pass true to formatCount: 2500000 passes true and 999
                // passes false. A value that is not an Integer is shown as its plain string
                // instead.
                countNo.setText(AddonUtils.formatCount(count, (count > 1000000 ? true : false)));
            } catch (Exception e) {
                e.printStackTrace();
                countNo.setText(String.valueOf(mine.get("count")));
            }
        }
    }
    /**
     * date is in Unix seconds, so it is multiplied by 1000 for Calendar. The result is the short
     * month name and a two-digit day, in the device's default time zone.
     */
    private String formatDate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date * 1000);
        return DateFormat.format("MMM dd", cal).toString();
    }

    /**
     * An ended event shows "Event Ended" and starts no timer, and an inactive one leaves the text
     * untouched. Otherwise the time left is endTime minus the current Unix second. For example, an
     * end 200000 s from now gives a 200,000,000 ms timer that ticks once a second.
     */
    private void startCountdown() {
        if (EventManager.getInstance().isEnded()) {
            txtDuration.setText("Event Ended");
            return;
        } else if (!EventManager.getInstance().isActive()) return;

        Calendar cal = Calendar.getInstance();
        int end = eventData.endTime;
        int now = (int) (cal.getTimeInMillis() / 1000);
        int diff = end - now;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer =
                new CountDownTimer((diff * 1000L), 1000) {
                    @Override
                    public void onFinish() {
                        txtDuration.setText("Not available");
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The event can stop being active while the screen is open. The timer then
                        // cancels itself, and the text keeps its last value.
                        if (!EventManager.getInstance().isActive()) {
                            countdownTimer.cancel();
                            return;
                        }
                        // With 200,000 s left, hh is 55 and the text shows 55 / 24 = 2 "days
                        // left". With 86,400–89,999 s, hh is 24 and the text is "1 day left". Any
                        // hh from 25 to 47 gives 1 through integer division. With 3,725 s the text
                        // is "1 : 02 : 05".
                        long secondsLeft = millisUntilFinished / 1000;
                        int ss = (int) secondsLeft % 60;
                        int mm = (int) (secondsLeft / 60) % 60;
                        int hh = (int) secondsLeft / 3600;

                        if (hh > 24) {
                            txtDuration.setText((hh / 24) + " days left");
                        } else if (hh == 24) {
                            txtDuration.setText("1 day left");
                        } else {
                            txtDuration.setText(String.format("%d : %02d : %02d", hh, mm, ss));
                        }
                    }
                };

        countdownTimer.start();
    }
    /**
     * Adapter with its own list of row maps. Each row's "TYPE" picks a layout, and
     * onCreateViewHolder registers that layout's child views under string keys. onBindViewHolder
     * fills only the keys its holder has, so one bind method serves every row type. Taps are
     * reported through ItemListener as copies of the row map with an "action" key.
     */
    private static class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
        private final Context context;
        ItemListener listener;
        private final ArrayList<HashMap> items;
        private final LayoutInflater inflater;

        public EventAdapter(final Context context, int columns, ItemListener listener) {
            // listener stays null when none is passed. Every call on it checks for null first.
            if (listener != null) this.listener = listener;

            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            items = new ArrayList();
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.warn(DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        private HashMap getItem(int position) {
            return items.get(position);
        }

        /**
         * Appends rather than replaces, so a caller that wants a fresh list calls clearItems
         * first.
         */
        public void addItems(List<HashMap> newItems) {
            items.addAll(newItems);
        }
        public void clearItems() {
            items.clear();
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, int position) {
            // Fires when the final position is bound. With 5 rows, position 4 gives 5 <= 5. The
            // activity's listener only logs it.
            if (getItemCount() <= position + 1) {
                DebugLog.warn(DebugLog.getCallerTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }

            final HashMap data = getItem(position);
            if (holder.findView("txt_desc") != null) {
                TextView txt = holder.getView("txt_desc", TextView.class);
                if (data.containsKey("desc")) {
                    txt.setText(String.valueOf(data.get("desc")));
                }
                // Colors the first occurrence of prize inside the description white. prize must
                // appear in the shown text, because indexOf supplies the span bounds.
                if (data.containsKey("prize") && txt.getText().length() > 0) {
                    String origin = txt.getText().toString();
                    String prize = String.valueOf(data.get("prize"));
                    Spannable span = new SpannableString(origin);
                    span.setSpan(
                            new ForegroundColorSpan(Color.WHITE),
                            origin.indexOf(prize),
                            origin.indexOf(prize) + prize.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txt.setText(span, TextView.BufferType.SPANNABLE);
                }
            }

            if (holder.findView("btn_link") != null) {
                // A new copy is made per bind, so the tap adds "progress" and "action" without
                // touching the row's own map. The spinner view travels inside the map so the
                // activity can hide it when invite answers.
                final HashMap extras = new HashMap(data);
                if (holder.findView("progress") != null) {
                    extras.put("progress", holder.findView("progress"));
                }
                holder
                        .findView("btn_link")
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // After the event has ended, taps do nothing and no
                                        // spinner appears.
                                        if (!EventManager.getInstance().isEnded()) {
                                            if (extras.containsKey("progress")
                                                    && extras.get("progress") instanceof View) {
                                                ((View) extras.get("progress")).setVisibility(View.VISIBLE);
                                            }
                                            extras.put("action", "button_link");
                                            if (listener != null) listener.onItemSelected(extras);
                                        }
                                    }
                                });
            }

            if (holder.findView("txt_number") != null) {
                if (data.containsKey("number")) {
                    holder
                            .getView("txt_number", TextView.class)
                            .setText(String.valueOf(data.get("number")));
                }
            }

            if (holder.findView("txt_title") != null) {
                if (data.containsKey("title")) {
                    holder.getView("txt_title", TextView.class).setText(String.valueOf(data.get("title")));
                }
            }

            if (holder.findView("btn_check") != null) {
                final ImageButton check = holder.getView("btn_check", ImageButton.class);
                check.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The selected state is toggled before the copy is made, so
                                // "checked" carries the new state.
                                check.setSelected(!check.isSelected());
                                HashMap extras = new HashMap(data);
                                extras.put("action", "button_check");
                                extras.put("checked", check.isSelected());
                                if (listener != null) listener.onItemSelected(extras);
                            }
                        });
            }

            if (holder.findView("btn_ok") != null) {
                holder
                        .findView("btn_ok")
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HashMap extras = new HashMap(data);
                                        extras.put("action", "button_ok");
                                        // Sends "button_ok" along with a copy of the row.
                                        if (listener != null) listener.onItemSelected(extras);
                                    }
                                });
            }

            if (holder.findView("btn_title") != null) {
                // btn_title shows the row's "link" value. For the image-link row built by
                // showRanking, that is the event's linkText.
                if (data.containsKey("link")) {
                    holder.getView("btn_title", TextView.class).setText(String.valueOf(data.get("link")));
                }
            }

            // "n" must be an Integer. Any other type throws here, since this cast is not inside a
            // try. Ranks 1–3 get a medal image. Other ranks hide it. Ranks above 3 show their
            // number in txt_grade, and the rest leave it empty.
            if (data.containsKey("n")) {
                int n = (int) data.get("n");
                if (holder.findView("iv_grade") != null) {
                    if (n > 0 && n <= 3) {
                        holder.findView("iv_grade").setVisibility(View.VISIBLE);
                        if (n == 1)
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_1_st);
                        else if (n == 2)
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_2_nd);
                        else if (n == 3)
                            holder.getView("iv_grade", ImageView.class).setImageResource(R.drawable.grade_3_rd);
                    } else {
                        holder.findView("iv_grade").setVisibility(View.GONE);
                    }
                }
                if (holder.findView("txt_grade") != null) {
                    TextView txt = holder.getView("txt_grade", TextView.class);
                    if (n > 3) {
                        txt.setText(String.valueOf(n));
                    } else {
                        txt.setText("");
                    }
                }
            }

            if (holder.findView("txt_count") != null) {
                TextView txt = holder.getView("txt_count", TextView.class);
                if (data.containsKey("count")) {
                    try {
                        int count = (int) data.get("count");
                        // Same rule as bindMyRank: true only above 1,000,000, and a non-Integer
                        // count is shown as plain text.
                        txt.setText(AddonUtils.formatCount(count, (count > 1000000 ? true : false)));
                    } catch (Exception e) {
                        txt.setText(String.valueOf(data.get("count")));
                    }
                }
            }

            if (holder.findView("txt_username") != null && data.containsKey("username")) {
                String name = String.valueOf(data.get("username"));
                if (name.length() == 0) {
                    name = "Unknown";
                } else if (name.length() != 1) {
                    // keep only the first few characters visible and mask the rest
                    int length = name.length() - 3;
                    length = length >= 1 ? length : 1;
                    length = name.length() > 5 ? 5 : length;
                    int stars = name.length() - length;
                    name = name.substring(0, length);
                    for (int i = 0; i < stars; i++) name = name + "*";
                }
                holder.getView("txt_username", TextView.class).setText(name);
            }
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType. Each case inflates one layout and registers the
            // child views onBindViewHolder looks for. Types 1, 6, 0 and any unknown value register
            // no keys, so such rows bind nothing.
            View target = null;
            EventViewHolder holder = null;
            switch (viewType) {
                case 1:
                    target = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(target);
                    break;

                case 3:
                    target = inflater.inflate(R.layout.item_event_image_link, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("btn_title", target.findViewById(R.id.btn_title));
                    holder.putView("btn_link", target.findViewById(R.id.btn_link));
                    holder.putView("progress", target.findViewById(R.id.progress));
                    break;

                case 4:
                    target = inflater.inflate(R.layout.item_event_header, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("txt_title", target.findViewById(R.id.txt_title));
                    break;

                case 8:
                    target =
                            inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("btn_check", target.findViewById(R.id.btn_check));
                    holder.putView("btn_ok", target.findViewById(R.id.btn_ok));
                    holder.putView("btn_title", target.findViewById(R.id.btn_title));
                    break;

                case 5:
                    target = inflater.inflate(R.layout.item_event_how_to, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("txt_number", target.findViewById(R.id.txt_number));
                    holder.putView("txt_title", target.findViewById(R.id.txt_title));
                    break;

                case 7:
                    target = inflater.inflate(R.layout.item_event_terms, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("txt_number", target.findViewById(R.id.txt_number));
                    holder.putView("txt_title", target.findViewById(R.id.txt_title));
                    break;

                case 6:
                    target = inflater.inflate(R.layout.item_event_terms_header, parent, false);
                    holder = new EventViewHolder(target);
                    break;

                case 2:
                    target = inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("txt_desc", target.findViewById(R.id.txt_desc));
                    holder.putView("btn_link", target.findViewById(R.id.btn_link));
                    holder.putView("btn_title", target.findViewById(R.id.btn_title));
                    holder.putView("progress", target.findViewById(R.id.progress));
                    break;

                case 9:
                    target = inflater.inflate(R.layout.item_event_ranking_header, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("txt_title", target.findViewById(R.id.txt_title));
                    break;

                case 10:
                    // RANK rows register the medal image, the masked username, the count and the
                    // numeric grade.
                    target = inflater.inflate(R.layout.item_event_ranking_content, parent, false);
                    holder = new EventViewHolder(target);
                    holder.putView("iv_grade", target.findViewById(R.id.iv_grade));
                    holder.putView("txt_username", target.findViewById(R.id.txt_username));
                    holder.putView("txt_count", target.findViewById(R.id.txt_count));
                    holder.putView("txt_grade", target.findViewById(R.id.txt_grade));
                    break;
                default:
                    target = inflater.inflate(R.layout.item_event_image, parent, false);
                    holder = new EventViewHolder(target);
                    break;
            }
            return holder;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows with no "TYPE", or an unknown one, map to 0. In this activity showRanking only
            // builds IMAGE_LINK (3), RANK_HEADER (9) and RANK (10) rows.
            HashMap item = getItem(position);
            if (!item.containsKey("TYPE")) return 0;

            switch (String.valueOf(item.get("TYPE"))) {
                case "IMAGE":
                    return 1;
                case "IMAGE_LINK":
                    return 3;
                case "HOW_TO":
                    return 5;
                case "HOW_TO_HEADER":
                    return 4;
                case "DESC_LINK":
                    return 2;
                case "TERMS":
                    return 7;
                case "TERMS_HEADER":
                    return 6;
                case "CHECK_BUTTON":
                    return 8;
                case "RANK_HEADER":
                    return 9;
                case "RANK":
                    return 10;
                default:
                    return 0;
            }
        }
        /**
         * Caches child views by string key so binding can test which fields a layout has. findView
         * returns null for any key the layout never registered.
         */
        public static class EventViewHolder extends RecyclerView.ViewHolder {
            private Hashtable<String, View> views;

            public EventViewHolder(View itemView) {
                super(itemView);
                views = new Hashtable();
            }

            public View findView(String key) {
                return views.get(key);
            }

            public <T> T getView(String key, Class<T> cls) {
                // cls.cast passes null through and throws ClassCastException when the view is of
                // another type.
                return cls.cast(findView(key));
            }

            public void putView(String key, View target) {
                // Hashtable rejects null values, so every id registered in onCreateViewHolder must
                // exist in its layout, or this throws NullPointerException.
                views.put(key, target);
            }
        }

        /**
         * Implemented by the activity. item is the copied row map carrying its "action" key.
         */
        public interface ItemListener {
            void onLastItemViewed();

            void onItemSelected(Object item);
        }
    }
}
