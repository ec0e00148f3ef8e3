/*
 * Shows one addon from the serialized map passed as EXTRA_INFO and lets the user download or open
 * its file. onCreate reads the map, binds the views and registers downloadListener with
 * DownloadManager. The get button either opens the installed file or starts a download and posts a
 * download count to ApiClient, whose answer updates the map's stat. DownloadManager and ApiClient
 * both answer on worker threads, so each path moves to the main thread before touching views. The
 * map, with any new count, goes back to the caller in finish().
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nex3z.flowlayout.FlowLayout;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.FileOpener;
import utils.ValueConverter;

/**
 * Shows one addon (extra EXTRA_INFO) and gets or opens its single download entry the way the list
 * adapter does. Closing returns RESULT_OK with the item as UPDATE_INFO.
 */
public class AddonDetailActivity extends AppCompatActivity {

    /**
     * Moves DownloadManager callbacks, which arrive on its download threads, onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The addon map from the intent. It is null only when the extra was missing or not a HashMap,
     * which finish() checks.
     */
    private HashMap item;
    private String addonId;
    /**
     * downloadUrl and downloadMd5 stay null unless the addon has exactly one download entry, and
     * then startDownload refuses to start.
     */
    private String downloadUrl;
    private String downloadMd5;
    private Button getButton;
    private ProgressBar progressView;

    /**
     * DownloadManager tells every listener about every download, so each callback first checks
     * that the URL is this addon's.
     */
    private final DownloadManager.DownloadCallback downloadListener = new DownloadManager.DownloadCallback() {
        @Override
        public void onDownloadComplete(final boolean success, final String url, String filePath) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops events for other addons' downloads and for a destroyed activity whose
                    // views can no longer be updated.
                    if (!url.equals(downloadUrl) || isDestroyed()) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    getButton.setEnabled(true);
                    if (success) {
                        // A successful download leaves the file at the installed path, so the
                        // button now shows the open label.
                        updateButton();
                    } else {
                        ErrorHandler.showError(AddonDetailActivity.this, getString(R.string.error_download_failed));
                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(final String url, final Integer percentage) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (url.equals(downloadUrl) && !isDestroyed()) {
                        // DownloadManager reports only changed percentages, from 0 to 100, or 0
                        // throughout when the file size is unknown.
                        progressView.setProgress(percentage);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon_detail);
        // Checked before the cast, so a missing or wrong extra closes the screen with a toast.
        // item then stays null, so finish() sets no result.
        if (!(getIntent().getSerializableExtra("EXTRA_INFO") instanceof HashMap)) {
            Toast.makeText(this, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        item = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
        // DownloadManager uses the id as a folder name. AddonParser gives whole numbers as
        // Integer, so an id of 42 becomes "42".
        addonId = String.valueOf(item.get("id"));
        // Only an addon with exactly one download entry can be got here, as in the list.
        if (item.get("downloads") instanceof List && ((List) item.get("downloads")).size() == 1
                && ((List) item.get("downloads")).get(0) instanceof Map) {
            Map entry = (Map) ((List) item.get("downloads")).get(0);
            // A missing url or md5 stays null rather than becoming the string "null".
            downloadUrl = entry.get("url") == null ? null : String.valueOf(entry.get("url"));
            downloadMd5 = entry.get("md5") == null ? null : String.valueOf(entry.get("md5"));
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_title)).setText(String.valueOf(item.get("title")));
        bindImage((SimpleDraweeView) findViewById(R.id.img_thumbnail));
        bindTags((FlowLayout) findViewById(R.id.layout_types));
        // The description view is shown only when the map has a description; otherwise it keeps
        // the layout's visibility.
        if (item.get("description") != null) {
            TextView description = findViewById(R.id.txt_description);
            description.setText(String.valueOf(item.get("description")));
            description.setVisibility(View.VISIBLE);
        }
        bindStat();

        progressView = findViewById(R.id.progress_download);
        getButton = findViewById(R.id.btn_get);
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a file finished from another screen, or deleted since,
                // is judged by what is on disk now.
                if (isInstalled()) {
                    FileOpener.openFile(AddonDetailActivity.this,
                            DownloadManager.getInstance().getInstalledPath(AddonDetailActivity.this, addonId, downloadUrl));
                } else {
                    startDownload();
                }
            }
        });
        // Sets the first label from what is already on disk, before any download event can arrive.
        updateButton();
        // Keyed by this activity, so registering again would replace the callback rather than add
        // a second one.
        DownloadManager.getInstance().addListener(this, downloadListener);
    }

    private boolean isInstalled() {
        // True only when a file exists at the path built from the id and the URL's last segment.
        // Without a URL the path is null and this is false.
        return DownloadManager.getInstance().isInstalled(this, addonId, downloadUrl);
    }

    private void updateButton() {
        getButton.setText(isInstalled() ? R.string.detail_open : R.string.detail_get);
    }

    /**
     * The list adapter's start: same checks, same path, same error strings.
     */
    private void startDownload() {
        // DownloadManager would skip an empty hash, but this screen requires both a URL and a hash
        // before starting.
        if (downloadMd5 == null || downloadUrl == null) {
            Toast.makeText(this, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        String path = DownloadManager.getInstance().getInstalledPath(this, addonId, downloadUrl);
        // startDownload returns false when this URL is already downloading or three downloads are
        // running. The count is recorded only for an accepted start.
        if (DownloadManager.getInstance().startDownload(downloadUrl, path, downloadMd5, null)) {
            ApiClient.getInstance().recordDownload(this, addonId, new ApiClient.ContentCallback() {
                @Override
                public void onResult(boolean success, String message, final Object result) {
                    // ApiClient answers on its worker thread.
                    if (success && result instanceof JSONObject) {
                        // optInt gives 0 when the answer has no download field, and that value
                        // then replaces the stored count.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDownloadCount(((JSONObject) result).optInt("download"));
                            }
                        });
                    }
                }
            });
            // The button stays disabled until downloadListener hears this URL's completion, so a
            // second start can't be made meanwhile.
            getButton.setEnabled(false);
            progressView.setProgress(0);
            progressView.setVisibility(View.VISIBLE);
        } else {
            ErrorHandler.showError(this, getString(R.string.error_too_many_downloads_exist));
        }
    }

    private void bindImage(SimpleDraweeView image) {
        // Only the first image is shown; when there are no images the view is hidden.
        if (!(item.get("images") instanceof List) || ((List) item.get("images")).isEmpty()) {
            image.setVisibility(View.GONE);
            return;
        }
        Map preview = (Map) ((List) item.get("images")).get(0);
        int width = ValueConverter.convertOr(preview.get("width"), Integer.class, 3);
        int height = ValueConverter.convertOr(preview.get("height"), Integer.class, 1);
        // The ratio is set only when both sizes are positive. For example, 1280 by 720 gives about
        // 1.78; otherwise the view keeps its own ratio.
        if (width > 0 && height > 0) {
            image.setAspectRatio((float) width / height);
        }
        image.setImageURI(String.valueOf(preview.get("url")));
    }

    /**
     * One chip per tag map, or the type when there are no tags.
     */
    private void bindTags(FlowLayout layout) {
        // A tags list, even an empty one, means no type chip is shown. Entries that aren't
        // HashMaps are skipped.
        if (item.get("tags") instanceof List) {
            for (Object tag : (List) item.get("tags")) {
                if (tag instanceof HashMap) {
                    AddonUtils.addTag(this, (HashMap) tag, layout);
                }
            }
        } else if (item.containsKey("type")) {
            // The type chip has no color entry, so addTag paints it grey.
            HashMap<String, Object> tag = new HashMap<>();
            tag.put("name", AddonUtils.formatType(String.valueOf(item.get("type"))));
            AddonUtils.addTag(this, tag, layout);
        }
    }

    private void bindStat() {
        // Each stat that is missing, or not a map, shows as 0.
        float rating = 0;
        int reviews = 0;
        int downloads = 0;
        if (item.get("stat") instanceof Map) {
            Map stat = (Map) item.get("stat");
            if (stat.get("rate") instanceof Map) {
                rating = ValueConverter.convertOr(((Map) stat.get("rate")).get("avg"), Float.class, 0f);
            }
            if (stat.get("review") instanceof Map) {
                reviews = ValueConverter.convertOr(((Map) stat.get("review")).get("count"), Integer.class, 0);
            }
            if (stat.get("download") instanceof Map) {
                downloads = ValueConverter.convertOr(((Map) stat.get("download")).get("count"), Integer.class, 0);
            }
        }
        ((RatingBar) findViewById(R.id.rating_stars)).setRating(rating);
        ((TextView) findViewById(R.id.txt_review_count)).setText(getString(R.string.detail_reviews, AddonUtils.formatCount(reviews, true)));
        ((TextView) findViewById(R.id.txt_download_count)).setText(getString(R.string.detail_downloads, AddonUtils.formatCount(downloads, true)));
    }

    /**
     * Stores the server's count in the item, which finish() returns as UPDATE_INFO, and shows it.
     */
    private void setDownloadCount(int count) {
        // Creates stat and stat.download when absent, so the count has a place in the returned
        // map, e.g. {stat: {download: {count: 7}}}.
        if (!(item.get("stat") instanceof Map)) {
            item.put("stat", new HashMap<String, Object>());
        }
        Map stat = (Map) item.get("stat");
        if (!(stat.get("download") instanceof Map)) {
            stat.put("download", new HashMap<String, Object>());
        }
        ((Map) stat.get("download")).put("count", count);
        // Rebinding also redraws the rating and reviews, from their unchanged values.
        bindStat();
    }

    @Override
    public void finish() {
        // item is null when onCreate closed early. No result is set then, so the caller gets
        // RESULT_CANCELED.
        if (item != null) {
            Intent data = new Intent();
            data.putExtra("UPDATE_INFO", item);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also runs after an early finish in onCreate, when no listener was added; removing an
        // owner that is absent changes nothing.
        DownloadManager.getInstance().removeListener(this);
        super.onDestroy();
    }
}
