/*
 * Shows one addon request, passed in the launching intent as a serialized map under "ITEM", and
 * lets the user vote on it, edit it, delete it or report it. onCreate reads that map, measures the
 * screen, caches the views, fills them through showRequestDetails and builds a tabbed pager with
 * one AddonFragment page per entry in the "addons" list. Votes and deletions call ApiClient on a
 * new thread and post their results back through the main-looper handler, which also shows and
 * hides the shared progress dialog. A successful vote edits requestData in place, stores it as
 * this activity's result and redraws the details.
 */
package brarevo.minecraft.modsforminecraftpe.world.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.world.ActivityResult;
import brarevo.minecraft.modsforminecraftpe.world.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.ReportActivity;
import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class RequestAddonsDetailActivity extends FragmentActivity {
    /**
     * Set to this activity in onCreate and used wherever a Context is needed, including from
     * worker-thread callbacks.
     */
    public Context context;
    public ProgressDialog progressDialog;
    /**
     * Raw request map from the intent. The vote handler changes it in place, and
     * showRequestDetails reads it again on every redraw, so it is the single source for what the
     * screen shows.
     */
    public HashMap requestData;
    /**
     * Bound to the main looper in onCreate; every UI change that starts on a worker thread goes
     * through it.
     */
    public Handler handler;
    /**
     * Stays null when the map has no "id" key; the Report option refuses to open in that case.
     */
    public String requestId;
    /**
     * Set just before finish() when leaving for the edit form, so finish() skips the slide-out
     * animation.
     */
    public boolean editRequested;
    /**
     * maxImageHeight starts at 0 and only grows, because measureAddonImage keeps the tallest
     * scaled image it has seen; the pager height is based on it.
     */
    private int defaultLikeColor, likedColor, screenWidth, maxImageHeight, defaultStatusColor, requestingColor;
    private ImageView likeIcon;
    private TextView titleText, descriptionText, linkText, likeCountText, usernameText, categoryText, statusText;
    private SimpleDraweeView profileImage;
    private ViewPager addonsPager;
    private SmartTabLayout addonsTabs;

    private View suggestionFormLayout, voteButton;

    /**
     * Shows progress, then calls ApiClient.deleteRequest on a new thread with the current
     * requestId. The callback posts back to the main thread. On success it shows a toast and
     * closes the screen; on failure it hands the result to ErrorHandler. The dialog is hidden in
     * both cases.
     */
    public void deleteRequest() {
        showProgress();
        new Thread() {
            public void run() {
                ApiClient.getInstance().deleteRequest(requestId, null, true, new ApiClient.ContentCallback() {
                    @Override
                    public void onResult(boolean success, String message, Object result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    Toast.makeText(context, getString(R.string.toast_delete_done), Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // A failed result is cast to JSONObject here, so the callback
                                    // is expected to deliver the error in that form.
                                    ErrorHandler.showError(context, (JSONObject) result);
                                }
                                hideProgress();
                            }
                        });
                    }
                });
            }
        }.start();
    }


    @Override
    public void finish() {
        // The flag decides whether the reverse slide runs. Leaving for the edit form keeps the
        // default transition.
        super.finish();
        if (editRequested) {
            return;
        }
        // Reverses the slide-in from the right that onCreate sets up.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Must run before showRequestDetails and setupAddonsPager, since both use the view fields
     * cached here. The left toolbar button closes the screen and the right one opens the options
     * dialog.
     */
    private void bindViews() {
        View _leftBtn = findViewById(R.id.btn_left);
        _leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        View _rightBtn = findViewById(R.id.btn_right);
        _rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreOptions();
            }
        });

        // The toolbar title is fixed text; the request's own title goes into titleText.
        TextView _titleText = findViewById(R.id.txt_title);
        _titleText.setText(getString(R.string.request_addon));
        categoryText = findViewById(R.id.txt_addon_category);
        statusText = findViewById(R.id.txt_status);
        titleText = findViewById(R.id.txt_request_title);
        descriptionText = findViewById(R.id.txt_desc);
        linkText = findViewById(R.id.txt_link);
        voteButton = findViewById(R.id.btn_vote);
        voteButton.setOnClickListener(voteClickListener);
        likeIcon = findViewById(R.id.img_like_vote);
        likeCountText = findViewById(R.id.txt_like_vote);

        profileImage = findViewById(R.id.img_profile);
        usernameText = findViewById(R.id.txt_username);

        suggestionFormLayout = findViewById(R.id.layout_suggestion_form);
    }

    /**
     * With no "addons" key, the suggestion form is hidden and no pager is built. Otherwise every
     * addon is measured first, so maxImageHeight is final before the pager's height is set. Then
     * one page is added per addon, tagged "ADDON_" plus its index.
     */
    private void setupAddonsPager() {
        if (!requestData.containsKey("addons")) {
            suggestionFormLayout.setVisibility(View.GONE);
            return;
        }
        addonsPager = findViewById(R.id.container);
        addonsTabs = findViewById(R.id.tabs);

        ArrayList<HashMap> _addons = new ArrayList<HashMap>();
        // The value must be an ArrayList of HashMap; it is copied into a new list before use.
        _addons.addAll((ArrayList<HashMap>) requestData.get("addons"));

        // Called only for its side effect on maxImageHeight here; the returned height is not used.
        for (HashMap _addon : _addons) {
            measureAddonImage(_addon);
        }

        FragmentPagerItems _items = new FragmentPagerItems(context);
        int pageIndex = 0;
        for (HashMap item : _addons) {
            Bundle _bundle = new Bundle();
            // Each addon map goes to its fragment whole under "ADDON", so every value inside it
            // must be serializable.
            _bundle.putSerializable("ADDON", item);
            _items.add(FragmentPagerItem.of("ADDON_" + pageIndex, AddonFragment.class, _bundle));
            pageIndex++;
        }

        DebugLog.debug(DebugLog.getTag(), "REQUEST DEBUG NATIVE :: "  + _addons.size());

        // The height is the tallest scaled image plus 100dp for the rest of the page. For example,
        // a 540 px image gives 540 + dpToPx(100).
        addonsPager.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                maxImageHeight + AddonListAdapter.dpToPx(100))
        );
        /* Adapter setup */
        addonsPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), _items));
        // The limit equals the page count, so no page's fragment is torn down when the user swipes
        // away from it.
        addonsPager.setOffscreenPageLimit(_addons.size());

        /* Set viewpager to tabs */
        addonsTabs.setViewPager(addonsPager);
    }

    /**
     * Scales the first image of an addon to the screen and raises maxImageHeight if it is taller.
     * With no images the default is a box of screen width minus 50dp, one third as tall. Returns
     * the scaled height, which AddonFragment gives the page's image.
     */
    int measureAddonImage(HashMap item) {
        // The default box is screen width minus 50dp, one third as tall. For example, on a 1080 px
        // screen where dpToPx(50) is 150, that gives 930 by 310.
        int imageWidth = screenWidth - AddonListAdapter.dpToPx(50);
        int imageHeight = imageWidth / 3;
        if (item.containsKey("images") && ((ArrayList) item.get("images")).size() > 0) {
            Map size = (Map) ((ArrayList) item.get("images")).get(0);

            // Each dimension may arrive as Integer, Double or Float. Any other type, or a missing
            // key, leaves that dimension at its default, so the default and image values can be
            // mixed.
            if (size.get("width") instanceof Integer) {
                imageWidth = (Integer) size.get("width");
            } else if (size.get("width") instanceof Double) {
                imageWidth = ((Double) size.get("width")).intValue();
            } else if (size.get("width") instanceof Float) {
                imageWidth = ((Float) size.get("width")).intValue();
            }

            if (size.get("height") instanceof Integer) {
                imageHeight = (Integer) size.get("height");
            } else if (size.get("height") instanceof Double) {
                imageHeight = ((Double) size.get("height")).intValue();
            } else if (size.get("height") instanceof Float) {
                imageHeight = ((Float) size.get("height")).intValue();
            }
        }

        // On phones the height is scaled to fill the screen width while keeping the aspect ratio:
        // an 800x400 image on a 1080 px screen gives 400 * 1080 / 800 = 540. Multiplying first
        // keeps integer division from dropping precision.
        if (imageHeight > 0) {
            if (!AddonListAdapter.isTablet(context)) {
                imageHeight = imageHeight * screenWidth / imageWidth;
            } else if (screenWidth / AddonListAdapter.dpToPx(300) > 1) {
                imageHeight = imageHeight / (screenWidth / AddonListAdapter.dpToPx(300));
            }
        }

        // A running maximum across calls, read by setupAddonsPager once every addon has been
        // measured.
        if (imageHeight > maxImageHeight) maxImageHeight = imageHeight;
        return imageHeight;
    }

    /**
     * Also called again after every vote.
     */
    public void showRequestDetails() {
        // Hides the options button for signed-out users, so showMoreOptions can't be reached.
        if (!ApiClient.getInstance().isLoggedIn()) {
            findViewById(R.id.btn_right).setVisibility(View.GONE);
        }
        DebugLog.info(DebugLog.getTag(), "Request Addon Details " + requestData);
        /* category */
        if (requestData.containsKey("category")) {
            // A missing category hides the view. This call never sets it visible again.
            categoryText.setText(AddonUtils.formatCategory(String.valueOf(requestData.get("category"))));
        } else {
            categoryText.setVisibility(View.GONE);
        }



        /* status */
        String _statusText = "Requesting";
        int _statusColor = defaultStatusColor;
        if (requestData.containsKey("status") && ((Map) requestData.get("status")).containsKey("label")) {
            _statusText = (String) ((Map) requestData.get("status")).get("label");
            if (((Map) requestData.get("status")).containsKey("color")) {
                // The color is stored as bare hex digits; "#" is added before parsing, so "ff8800"
                // becomes "#ff8800".
                _statusColor = Color.parseColor("#" + (String) ((Map) requestData.get("status")).get("color"));
            }
            statusText.setBackgroundColor(_statusColor);
            statusText.setText(AddonUtils.formatStatus(String.valueOf(_statusText)));
        } else {
            statusText.setBackgroundColor(requestingColor);
            statusText.setText(_statusText);
        }

        /* update title */
        if (requestData.containsKey("title")) {
            titleText.setText(String.valueOf(requestData.get("title")));
        } else {
            titleText.setText("");
        }

        /* update description */
        if (requestData.containsKey("description")) {
            descriptionText.setText(String.valueOf(requestData.get("description")));
        } else {
            descriptionText.setText("");
        }

        /* update link */
        if (requestData.containsKey("url")) {
            // The resource string is expected to hold a placeholder for the URL. If formatting
            // throws, the raw URL is shown instead.
            try {
                linkText.setText(String.format(getString(R.string.request_related_link), String.valueOf(requestData.get("url"))));
            } catch (Exception e) {
                linkText.setText(String.valueOf(requestData.get("url")));
            }
        } else {
            linkText.setText("");
        }

        /* like */
        if (requestData.containsKey("likes") && ((Map) requestData.get("likes")).containsKey("count")) {
            // The count must be an Integer. The vote handler stores a primitive int, which
            // autoboxes to Integer and so fits this cast on later redraws.
            likeCountText.setText(AddonUtils.formatCount((Integer) ((Map) requestData.get("likes")).get("count"), true));

            // A missing "liked_by_me" counts as not liked. That is why undoing a vote removes the
            // key instead of storing false.
            if (requestData.containsKey("liked_by_me") && (Boolean) requestData.get("liked_by_me")) {
                likeCountText.setTextColor(likedColor);
                likeIcon.setSelected(true);
                likeIcon.setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
            } else {
                likeCountText.setTextColor(defaultLikeColor);
                likeIcon.setSelected(false);
                likeIcon.setColorFilter(new PorterDuffColorFilter(defaultLikeColor, PorterDuff.Mode.SRC_ATOP));
            }
        } else {
            likeCountText.setText("0");
            likeCountText.setTextColor(defaultLikeColor);
            likeIcon.setSelected(false);
            likeIcon.setColorFilter(new PorterDuffColorFilter(defaultLikeColor, PorterDuff.Mode.SRC_ATOP));
        }

        // Without a "user" map, the profile picture and username keep whatever they showed before.
        if (requestData.containsKey("user")) {
            HashMap _user = (HashMap) requestData.get("user");
            if (_user.containsKey("profile_picture") && ((Map) _user.get("profile_picture")).containsKey("url")) {
                profileImage.setImageURI((String) ((Map) _user.get("profile_picture")).get("url"));
            }
            if (_user.containsKey("username")) {
                usernameText.setText(String.valueOf(_user.get("username")));
            } else {
                usernameText.setText("");
            }
        }
    }

    public void openEditForm() {
        // Passes the full request map to the form under "EXTRA_INFO".
        Intent _intent = new Intent(context, RequestAddonsFormActivity.class);
        _intent.putExtra("EXTRA_INFO", requestData);
        startActivity(_intent);

        // Records that the form was opened from an existing request, with the event's properties
        // parsed from a small JSON literal.
        AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons Form", new Gson().fromJson("{'from':'edit'}", Map.class));
    }

    /**
     * Posted to the main thread, so any thread may call it. The dialog is created if it does not
     * exist yet, so dismiss() never runs on null. IllegalArgumentException, which Android throws
     * when the dialog's window is no longer attached, is caught and logged.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    /**
     * When the request names a "userid", the owner gets Edit and Remove and everyone else gets
     * Report. Without one, the fallback dialog offers Report to anyone with a non-empty user id
     * and Edit/Remove otherwise. Choices are matched by their displayed text against the string
     * resources, so those labels must differ from each other.
     */
    public void showMoreOptions() {
        if (requestData.containsKey("user") && requestData.get("user") instanceof HashMap) {
            final HashMap _user = (HashMap) requestData.get("user");
            if (_user.containsKey("userid")) {
                final String _userId = String.valueOf(_user.get("userid"));

                MaterialDialog.Builder _builder = new MaterialDialog.Builder(context)
                        .title(R.string.more_option)
                        .items(_userId != null && ApiClient.getInstance().getUserId().contentEquals(_userId) ?
                                new String[]{getString(R.string.edit), getString(R.string.remove)} :
                                new String[]{getString(R.string.report)})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                dialog.dismiss();
                                if (text.toString().contentEquals(getString(R.string.edit))) {
                                    openEditForm();
                                    // Must be set before finish(), which reads it to decide
                                    // whether to run the slide-out.
                                    editRequested = true;
                                    finish();
                                } else if (text.toString().contentEquals(getString(R.string.remove))) {
                                    deleteRequest();
                                } else if (text.toString().contentEquals(getString(R.string.report))) {
                                    // Reporting needs the id read in onCreate. Without it, only a
                                    // toast is shown.
                                    if (requestId == null) {
                                        Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent _intent = new Intent(context, ReportActivity.class);
                                    _intent.putExtra("REQUEST_ID", requestId);
                                    startActivity(_intent);
                                }
                            }
                        });
                _builder.show();
                return;
            }
        }


        // Fallback for requests with no "user" map or no "userid"; the same selection handling as
        // above applies.
        try {
            MaterialDialog.Builder _builder = new MaterialDialog.Builder(context)
                    .title(R.string.more_option)
                    .items(!ApiClient.getInstance().getUserId().isEmpty() ?
                            new String[]{getString(R.string.report)} :
                            new String[]{getString(R.string.edit), getString(R.string.remove)})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            dialog.dismiss();
                            if (text.toString().contentEquals(getString(R.string.edit))) {
                                openEditForm();
                                editRequested = true;
                                finish();
                            } else if (text.toString().contentEquals(getString(R.string.remove))) {
                                deleteRequest();
                            } else if (text.toString().contentEquals(getString(R.string.report))) {
                                if (requestId == null) {
                                    Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Intent _intent = new Intent(context, ReportActivity.class);
                                _intent.putExtra("REQUEST_ID", requestId);
                                startActivity(_intent);
                            }
                        }
                    });
            _builder.show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the current user's vote. The current state comes from "liked_by_me", and the
     * opposite is sent to ApiClient.likeRequest. Nothing happens when the map has no "id". The
     * local count is adjusted only after the call succeeds, so on failure the screen keeps the
     * server's last known state.
     */
    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean isVoted = requestData.containsKey("liked_by_me") && (Boolean) requestData.get("liked_by_me") ? true : false;

            String _requestId = null;
            if (requestData.containsKey("id")) {
                _requestId = String.valueOf(requestData.get("id"));
            }
            if (_requestId != null) {
                showProgress();
                final String _reqId = _requestId;

                new Thread() {
                    @Override
                    public void run() {
                        // isVoted is captured once per tap, so the reply is applied against the
                        // state that was in place when the user tapped.
                        ApiClient.getInstance().likeRequest(_reqId, !isVoted, new ApiClient.ContentCallback() {
                            @Override
                            public void onResult(boolean success, String message, Object result) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (success) {
                                            // A new vote sets the flag and raises the count, for
                                            // example from 4 to 5, or starts a new likes map at 1
                                            // if none exists.
                                            if (!isVoted) {
                                                requestData.put("liked_by_me", true);
                                                HashMap _likes;
                                                int _count;
                                                if (!requestData.containsKey("likes")) {
                                                    _likes = new HashMap();
                                                    _count = 1;
                                                } else {
                                                    _likes = (HashMap) requestData.get("likes");
                                                    // An existing likes map must hold an Integer
                                                    // "count".
                                                    _count = (Integer) _likes.get("count") + 1;
                                                }
                                                _likes.put("count", _count);
                                                requestData.put("likes", _likes);
                                            } else {
                                                // Undoing a vote removes the flag and lowers the
                                                // count, but only when a likes map already exists.
                                                requestData.remove("liked_by_me");
                                                if (requestData.containsKey("likes")) {
                                                    HashMap _likes = (HashMap) requestData.get("likes");
                                                    int _count = (Integer) _likes.get("count") - 1;
                                                    _likes.put("count", _count);
                                                    requestData.put("likes", _likes);
                                                }
                                            }
                                            // The updated map is written back under the same
                                            // "ITEM" key that onCreate reads, and returned with
                                            // RESULT_OK, so the caller receives it in the shape it
                                            // sent.
                                            getIntent().putExtra("ITEM", requestData);
                                            setResult(Activity.RESULT_OK, getIntent());
                                            // Redraws every field from the changed map so the
                                            // count and colors match the new vote.
                                            showRequestDetails();
                                        } else {
                                            ErrorHandler.showError(context, (JSONObject) result);
                                        }
                                        hideProgress();
                                    }
                                });
                            }
                        });
                    }
                }.start();
            }
        }
    };

    /* Show Progressbar */
    public void showProgress() {
        // Posted to the main thread so worker threads can call it. The dialog is created lazily
        // and cannot be cancelled, so the user waits for hideProgress.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is also posted to MainThreadBus as an ActivityResult, so any bus subscriber
        // can react to it.
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
        MainThreadBus.getInstance().postOnMainThread(new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        // Pairs with the reverse slide in finish().
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_request_addon_detail);
        context = this;
        // Worker-thread callbacks post their UI work here.
        handler = new Handler(getMainLooper());
        getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        likedColor = ContextCompat.getColor(context, R.color.liked_color);
        defaultLikeColor = ContextCompat.getColor(context, R.color.default_liked_color);
        defaultStatusColor = ContextCompat.getColor(context, R.color.request_response);
        requestingColor = ContextCompat.getColor(context, R.color.request_requesting);

        DebugLog.debug(DebugLog.getTag(), "Init " + requestData);

        try {
            // If the "ITEM" extra is missing, the cast yields null and containsKey throws. The
            // catch then puts in an empty map and shows an error, and the screen goes on with
            // default text and no pager.
            requestData = (HashMap) (getIntent().getSerializableExtra("ITEM"));
            if (requestData.containsKey("id")) {
                requestId = String.valueOf(requestData.get("id"));
            }
        } catch (NullPointerException e) {
            requestData = new HashMap<String, Object>();
            ErrorHandler.showError(context, "Cannot load requests. Please try again");
        }

        // The width in pixels is needed by measureAddonImage, so it must be read before
        // setupAddonsPager runs.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Order matters: views are cached first, then filled, then the pager is built, which may
        // hide suggestionFormLayout.
        bindViews();
        showRequestDetails();
        setupAddonsPager();

        AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons Detail", null);

    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing so it does not outlive this activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
