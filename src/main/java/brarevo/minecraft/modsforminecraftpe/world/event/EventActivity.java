/*
 * Shows the details screen for one event, built from a JSON string passed in the launching Intent
 * under "DATA" and parsed by Gson into EventData. onCreate checks the intent and the event state,
 * then setupViews sets up the header, footer, title and date range, and the RecyclerView.
 * populateItems turns the EventData into an ordered list of typed HashMaps, which EventAdapter
 * maps to view types and row layouts. Link taps go from the adapter through OnItemActionListener
 * back to the activity, which calls EventManager.invite and, on success, reloads the list and
 * opens the invite flow. On tablets the list width is set to a fraction of the screen width when
 * the screen is built and again on each configuration change.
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
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

import brarevo.minecraft.modsforminecraftpe.world.MyApplication;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.layoutmanager.WrapContentGridLayoutManager;

import utils.DebugLog;

public class EventActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate. Several methods cast it to Activity, so it must be the activity
     * itself.
     */
    public Context context;

    /**
     * Bound to the main looper. EventManager callbacks post through it before touching any view.
     */
    public Handler uiHandler;
    private EventAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "FROM_DETAIL" extra. It picks between the header close button and the footer,
     * and decides whether an ended event is still shown.
     */
    private boolean fromDetail;
    private EventData eventInfo;

    /**
     * Source rows for the adapter, filled by populateItems only while empty. addItems copies these
     * elements into the adapter's own list, so reload must clear both lists or rows would repeat.
     */
    private ArrayList items;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After a 1000 ms delay, the spinner is turned on and reload runs synchronously on the
            // main thread. The spinner is then cleared as soon as reload returns, not when
            // refreshEvent's callback arrives.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }, 1000);
        }
    };

    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Closes the screen. This button is only visible when fromDetail is true.
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventActivity.this.finish();
            }
        });

        View view = findViewById(R.id.btn_right);
        // When fromDetail is true, the header close button shows and the footer is hidden.
        // Otherwise the header button is INVISIBLE, so it still takes up space, and the footer
        // with its check and OK buttons is shown.
        if (fromDetail) {
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.footer).setVisibility(View.GONE);
            findViewById(R.id.footer_sep).setVisibility(View.GONE);
        } else {
            view.setVisibility(View.INVISIBLE);
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            findViewById(R.id.footer_sep).setVisibility(View.VISIBLE);
            final View footer = findViewById(R.id.footer);
            footer.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the selected state. Only the switch to selected calls dismiss(7);
                    // deselecting calls nothing further.
                    v.setSelected(!v.isSelected());
                    DebugLog.warn(DebugLog.getCallerTag(), "Check.. " + v.isSelected());
                    if (v.isSelected()) {
                        EventManager.getInstance().dismiss(7);
                    }
                }
            });
            footer.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventActivity.this.finish();
                }
            });
        }

        ((TextView) findViewById(R.id.txt_title)).setText(eventInfo.title);
        // Both values are int seconds; formatDate multiplies them by 1000 to get milliseconds.
        long startSeconds = eventInfo.startTime;
        long endSeconds = eventInfo.endTime;

        String duration = formatDate(startSeconds) + " ~ " + formatDate(endSeconds);
        // Once the event has ended, this text replaces the date range.
        if (EventManager.getInstance().isEnded()) duration = "Event Ended";
        ((TextView) findViewById(R.id.txt_duration)).setText(duration);

        // RecyclerView
        emptyView = findViewById(R.id.txt_empty);
        recyclerView = findViewById(R.id.gv_list);

        // A grid with one column, so each row takes the full width.
        layoutManager = new WrapContentGridLayoutManager(context, 1);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new EventAdapter(context, 1, new EventAdapter.OnItemActionListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.warn(DebugLog.getCallerTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(final Object item) {
                DebugLog.warn(DebugLog.getCallerTag(), "item selected " + item);
                // Only maps whose "action" contains "link" start an invite. The adapter sets
                // "button_link" for this; "button_check" and "button_ok" reach this method but do
                // nothing here.
                if (item != null && item instanceof Map) {
                    final Map itemMap = (Map) item;
                    if (itemMap.containsKey("action") && String.valueOf(itemMap.get("action")).contains("link")) {
                        // With no current event, the only step is hiding the spinner that the
                        // adapter showed on click.
                        if (EventManager.getInstance().getCurrentEvent() == null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (itemMap.containsKey("progress") && itemMap.get("progress") instanceof View) {
                                        ((View) itemMap.get("progress")).setVisibility(View.GONE);
                                    }
                                }
                            });
                            return;
                        }

                        // The result is posted to uiHandler, so hiding the spinner, reloading and
                        // opening the invite all run on the main thread.
                        EventManager.getInstance().invite(context, new EventManager.EventCallback() {
                            @Override
                            public void onResult(final boolean success, String errMsg, final Object result) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (itemMap.containsKey("progress") && itemMap.get("progress") instanceof View) {
                                            ((View) itemMap.get("progress")).setVisibility(View.GONE);
                                        }
                                        DebugLog.warn(DebugLog.getCallerTag(), "Invite Action :: " + success + " :: " + result);
                                        if (success) {
                                            EventActivity.this.reload();
                                            EventManager.getInstance().openInvite((Activity) context, null);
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
        swipeRefresh = findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        // Sets the color of the loading indicator.
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);


        // Must run after adapter and emptyView are assigned, because populateItems uses both.
        populateItems();

        // getSize gives the window size in pixels, which setLayoutWidth compares against 1024.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        setLayoutWidth(point.x, point.y);
    }

    private void populateItems() {
        if (items == null) items = new ArrayList();
        // Rows are built only when the list is empty. The order is image, description/link, how-to
        // header, numbered steps, terms header, then terms.
        if (items.size() == 0) {
            HashMap item;
            // Image
            item = new HashMap();
            item.put("TYPE", "IMAGE");
            item.put("image", R.drawable.promotion_img);
            item.put("background", "#267505");
            items.add(item);

            // Desc, Link
            item = new HashMap();
            item.put("TYPE", "DESC_LINK");
            // Missing JSON fields fall back to sample text, so the row never shows "null".
            item.put("desc", eventInfo.description != null ? eventInfo.description : "Description Sample");
            item.put("prize", eventInfo.prize != null ? eventInfo.prize : "Sample");
            item.put("link", eventInfo.linkText != null ? eventInfo.linkText : "Link Text");
            item.put("background", "#1e6500");
            items.add(item);

            // How to
            item = new HashMap();
            item.put("TYPE", "HOW_TO_HEADER");
            item.put("title", "How to invite friends");
            item.put("background", "#267505");
            items.add(item);

            int i = 0;
            // Requires howToSteps to be non-null; a JSON without that list leaves it null and this
            // loop throws. The same holds for termsList below.
            for (Object obj : eventInfo.howToSteps) {
                item = new HashMap();
                item.put("TYPE", "HOW_TO");
                // The pre-increment numbers the first step "1.". For example, steps ["A","B"] get
                // "1." and "2.".
                item.put("number", (++i) + ".");
                item.put("title", String.valueOf(obj));
                item.put("background", "#267505");
                items.add(item);
            }

            // Terms
            item = new HashMap();
            item.put("TYPE", "TERMS_HEADER");
            item.put("background", "#267505");
            items.add(item);

            for (Object obj : eventInfo.termsList) {
                item = new HashMap();
                item.put("TYPE", "TERMS");
                // Terms rows use a dash instead of a number.
                item.put("number", "-");
                item.put("title", String.valueOf(obj));
                item.put("background", "#267505");
                items.add(item);
            }

            DebugLog.warn(DebugLog.getCallerTag(), "ITEMS :: " + items);
        }

        final boolean empty;
        if (empty = (items.size() == 0)) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }

        // addItems appends to the adapter's list. Clearing the recycled pool drops cached holders,
        // so every row is bound again by notifyDataSetChanged.
        adapter.addItems(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    private void setLayoutWidth(int width, int height) {
        // Phones keep the width from the layout; only tablets are resized.
        if (MyApplication.isTablet(context)) {

            ViewGroup.LayoutParams layoutParams = swipeRefresh.getLayoutParams();

            // For example, a landscape tablet 1280 px wide gets 896 px (0.7), and a portrait
            // tablet 800 px wide gets 720 px (0.9). A landscape width under 1024 also uses 0.9.
            if (MyApplication.isLandscape(context) && width >= 1024) {
                layoutParams.width = (Math.round(width * 0.7f));
            } else {
                layoutParams.width = (Math.round(width * 0.9f));
            }

            swipeRefresh.setLayoutParams(layoutParams);

            // Requests a redraw so the new width is applied.
            swipeRefresh.invalidate();
        }
    }

    /**
     * Takes seconds, not milliseconds. The result is formatted as "MMM dd" in the device's locale
     * and time zone.
     */
    private String formatDate(long timeValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeValue * 1000L);
        return DateFormat.format("MMM dd", calendar).toString();
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the modal_enter transition in onCreate, so the screen slides out as a modal.
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only a RESULT_OK for request 999 rebuilds the list; any other result is only logged.
        if (resultCode == RESULT_OK && requestCode == 999) {
            reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size is read after super, so it reflects the new orientation before the width is set
        // again.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int width = point.x;
        int height = point.y;

        DebugLog.e(DebugLog.getTag(), "Screen Orientation " + width + ", " + height);

        setLayoutWidth(width, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event);
        context = this;
        uiHandler = new Handler(getMainLooper());

        // Phones are locked to portrait; tablets may rotate and are resized in
        // onConfigurationChanged.
        if (!MyApplication.isTablet(context)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without DATA the activity finishes before eventInfo or any view is set up, so nothing
        // later touches them.
        if (!getIntent().hasExtra("DATA")) {
            DebugLog.warn(DebugLog.getCallerTag(), "Not found data");
            finish();
            return;
        }
        fromDetail = getIntent().getBooleanExtra("FROM_DETAIL", false);
        // An ended event is dismissed and closed unless the screen was opened with FROM_DETAIL.
        if (EventManager.getInstance().isEnded() && !fromDetail) {
            EventManager.getInstance().dismiss(7); // We can see detail when event is ended
            finish();
            return;
        }

        // Gson fills EventData's public fields from JSON keys with the same names.
        eventInfo = new Gson().fromJson(getIntent().getStringExtra("DATA"), EventData.class);
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The order matters: clearing items lets populateItems rebuild it, and clearing the adapter
     * stops addItems from appending duplicates.
     */
    public void reload() {
        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        DebugLog.warn(DebugLog.getCallerTag(), "OnRefresh..");
        populateItems();

        if (EventManager.getInstance().getCurrentEvent() != null) {
            // The callback's result is ignored. The rebuilt rows still come from the eventInfo
            // parsed in onCreate.
            EventManager.getInstance().refreshEvent(null, new EventManager.EventCallback() {
                @Override
                public void onResult(boolean success, String errMsg, Object result) {

                }
            });
        }
    }

    /**
     * Rows are HashMaps whose "TYPE" string picks the layout. Each holder stores its child views
     * by string key, and onBindViewHolder binds whichever keys the holder has.
     */
    private static class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        private final ArrayList<HashMap> items;
        private final Context context;
        /**
         * May stay null; every call through it is guarded by a null check.
         */
        OnItemActionListener listener;
        private final LayoutInflater inflater;

        public EventAdapter(Context context, int column, OnItemActionListener listener) {
            if (listener != null) this.listener = listener;
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();


            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private HashMap getItem(int index) {
            return items.get(index);
        }

        @Override
        public int getItemViewType(int position) {
            // A missing or unknown TYPE gives 0, which onCreateViewHolder treats as the default
            // image layout.
            HashMap item = getItem(position);

            if (!item.containsKey("TYPE")) return 0;
            switch (String.valueOf(item.get("TYPE"))) {
                case "IMAGE":
                    return 1;
                case "DESC_LINK":
                    return 2;
                case "IMAGE_LINK":
                    return 3;
                case "HOW_TO_HEADER":
                    return 4;
                case "HOW_TO":
                    return 5;
                case "TERMS_HEADER":
                    return 6;
                case "TERMS":
                    return 7;
                case "CHECK_BUTTON":
                    return 8;
            }
            return 0;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            EventViewHolder eventViewHolder;

            // Each case registers only the child views its layout has. The bind step checks each
            // key, so rows without a view skip that part.
            switch (viewType) {
                case 1:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_image, parent, false));

                    break;
                case 2:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_desc_link, parent, false));
                    eventViewHolder.putView("txt_desc", eventViewHolder.itemView.findViewById(R.id.txt_desc));
                    eventViewHolder.putView("btn_link", eventViewHolder.itemView.findViewById(R.id.btn_link));
                    eventViewHolder.putView("btn_title", eventViewHolder.itemView.findViewById(R.id.btn_title));
                    eventViewHolder.putView("progress", eventViewHolder.itemView.findViewById(R.id.progress));
                    break;
                case 3:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_image_link, parent, false));
                    eventViewHolder.putView("btn_title", eventViewHolder.itemView.findViewById(R.id.btn_title));
                    eventViewHolder.putView("btn_link", eventViewHolder.itemView.findViewById(R.id.btn_link));
                    eventViewHolder.putView("progress", eventViewHolder.itemView.findViewById(R.id.progress));
                    break;
                case 4:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_header, parent, false));
                    eventViewHolder.putView("txt_title", eventViewHolder.itemView.findViewById(R.id.txt_title));
                    break;
                case 5:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_how_to, parent, false));
                    eventViewHolder.putView("txt_number", eventViewHolder.itemView.findViewById(R.id.txt_number));
                    eventViewHolder.putView("txt_title", eventViewHolder.itemView.findViewById(R.id.txt_title));
                    break;

                case 6:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_terms_header, parent, false));
                    break;
                case 7:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_terms, parent, false));
                    eventViewHolder.putView("txt_number", eventViewHolder.itemView.findViewById(R.id.txt_number));
                    eventViewHolder.putView("txt_title", eventViewHolder.itemView.findViewById(R.id.txt_title));
                    break;
                case 8:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false));
                    eventViewHolder.putView("btn_check", eventViewHolder.itemView.findViewById(R.id.btn_check));
                    eventViewHolder.putView("btn_ok", eventViewHolder.itemView.findViewById(R.id.btn_ok));
                    eventViewHolder.putView("btn_title", eventViewHolder.itemView.findViewById(R.id.btn_title));
                    break;
                default:
                    eventViewHolder = new EventViewHolder(inflater.inflate(R.layout.item_event_image, parent, false));

            }

            return eventViewHolder;
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, final int position) {
            // True only for the final position: with 8 rows, position 7 gives 8 <= 8. It fires
            // again each time that row is bound.
            if (getItemCount() <= (position + 1)) {
                DebugLog.warn(DebugLog.getCallerTag(), "Last Item viewed......");
                this.notifyLastItemViewed();
            }

            final HashMap item = getItem(position);

            if (holder.findView("txt_desc") != null) {
                TextView textView = holder.getView("txt_desc", TextView.class);
                if (item.containsKey("desc")) textView.setText(String.valueOf(item.get("desc")));
                // Works on the text just set, so the prize is searched for inside the description.
                if (item.containsKey("prize") && textView.getText().length() > 0) {
                    String content = textView.getText().toString();
                    String target = String.valueOf(item.get("prize"));
                    // Only the first match is colored. For example, desc "Win a Hat today" with
                    // prize "Hat" gives start 6, and characters 6 to 9 turn white.
                    int start = content.indexOf(target);
                    // Highlight the prize only when it appears in the description
                    if (start >= 0) {
                        SpannableString span = new SpannableString(content);

                        span.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(span, TextView.BufferType.SPANNABLE);
                    }
                }
            }

            if (holder.findView("btn_link") != null) {
                // A copy, so "progress" and "action" are added to the click payload without
                // changing the adapter's row map.
                final HashMap itemMap = new HashMap(item);
                if (holder.findView("progress") != null) itemMap.put("progress", holder.findView("progress"));

                View btn = holder.findView("btn_link");

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the event ends the click is ignored, so no spinner appears and no
                        // invite starts.
                        if (EventManager.getInstance().isEnded()) return; // check event ended or not
                        if (itemMap.containsKey("progress") && itemMap.get("progress") instanceof View) {
                            ((View) itemMap.get("progress")).setVisibility(View.VISIBLE);
                        }
                        itemMap.put("action", "button_link");
                        if (EventAdapter.this.listener != null) {
                            EventAdapter.this.listener.onItemSelected(itemMap);
                        }
                    }
                });
            }

            if (holder.findView("txt_number") != null && item.containsKey("number")) {
                TextView textView = holder.getView("txt_number", TextView.class);
                textView.setText(String.valueOf(item.get("number")));
            }

            if (holder.findView("txt_title") != null && item.containsKey("title")) {
                TextView textView = holder.getView("txt_title", TextView.class);
                textView.setText(String.valueOf(item.get("title")));
            }

            if (holder.findView("btn_check") != null) {
                ImageButton btn = holder.getView("btn_check", ImageButton.class);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ImageButton checkButton = (ImageButton) v;
                        // Toggles the button and reports its new state as "checked" in a copy of
                        // the row map.
                        checkButton.setSelected(!checkButton.isSelected());

                        HashMap itemMap = new HashMap(item);
                        itemMap.put("action", "button_check");
                        itemMap.put("checked", checkButton.isSelected());

                        if (EventAdapter.this.listener != null) {
                            EventAdapter.this.listener.onItemSelected(itemMap);
                        }
                    }
                });
            }

            if (holder.findView("btn_ok") != null) holder.findView("btn_ok").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap itemMap = new HashMap(item);
                    itemMap.put("action", "button_ok");
                    if (EventAdapter.this.listener != null) {
                        EventAdapter.this.listener.onItemSelected(itemMap);
                    }
                }
            });

            // Link rows show their "link" text on btn_title.
            if (holder.findView("btn_title") != null) {
                if (item.containsKey("link")) {
                    holder.getView("btn_title", TextView.class).setText(String.valueOf(item.get("link")));
                }
            }
        }

        /**
         * Appends to the existing rows, so callers clear first to replace them.
         */
        public void addItems(List<HashMap> list) {
            items.addAll(list);
        }

        public void clearItems() {
            items.clear();
        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.warn(DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
                this.listener.onLastItemViewed();
            }
        }

        /**
         * Child views are stored under string keys at creation time, so binding needs no repeated
         * findViewById lookups.
         */
        public static class EventViewHolder extends RecyclerView.ViewHolder {
            private Hashtable<String, View> views;

            public EventViewHolder(View itemView) {
                super(itemView);
                views = new Hashtable<>();
            }

            public View findView(String key) {
                return views.get(key);
            }

            /**
             * Returns null when the key was never registered. A view of another type makes the
             * cast throw ClassCastException.
             */
            public <T> T getView(String key, Class<T> clazz) {
                View view = findView(key);
                return view == null ? null : clazz.cast(view);
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }

        /**
         * Implemented by the activity, which receives copies of row maps with an "action" key
         * added.
         */
        public interface OnItemActionListener {
            void onLastItemViewed();

            void onItemSelected(Object object);
        }
    }

}
