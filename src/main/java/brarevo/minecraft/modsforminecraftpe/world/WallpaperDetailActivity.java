/*
 * Shows one wallpaper described by the map in the launching intent's EXTRA_INFO extra, and lets
 * the user save it to the device's images, share its link, or set it as the device wallpaper.
 * onCreate inflates the layout, then initViews wires the buttons, then loadInfo fills the title
 * and thumbnail and records wallpaperUrl. The save and set-wallpaper handlers load that URL
 * through Glide and turn the drawable into a bitmap with toBitmap. finish may start MainActivity,
 * may return an updated info map, removes fragments and plays the exit slide. When
 * AppFlags.adsEnabled is set, ads are loaded on create and an interstitial may be shown on each
 * resume.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nex3z.flowlayout.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;
import utils.AdHelper;
import utils.DebugLog;
import utils.ValueConverter;

public class WallpaperDetailActivity extends FragmentActivity {

    /**
     * Set to this in onCreate; finish, onConfigurationChanged, onDestroy and the permission
     * handler use it, so it is null until onCreate runs.
     */
    public Context context;

    /**
     * Set by loadInfo with String.valueOf, so a missing "url" key yields the text "null" rather
     * than a null reference.
     */
    private String wallpaperUrl;
    private SimpleDraweeView thumbnailImage;
    private FlowLayout thumbnailsLayout;

    public FirebaseRemoteConfig remoteConfig;

    /**
     * Gates returning UPDATE_INFO from finish, and finish forces it false when this activity is
     * the task root.
     */
    private boolean shouldSendUpdate;

    public ProgressDialog progressDialog;

    ImageView downloadButton;
    ImageView shareButton;
    ImageView setWallpaperButton;

    /**
     * Read and cleared by the handler for permission request 999.
     */
    public Map info = null;

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable that holds one, so the result
     * may be shared with the drawable; otherwise it renders the drawable into a new ARGB_8888
     * bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, get a 1x1
        // bitmap, because createBitmap throws on zero or negative dimensions.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set to the canvas size, because a drawable's default bounds are empty
        // and it would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private FrameLayout bannerAdLayout;
    private TextView titleText;

    /**
     * Must run after setContentView and before loadInfo, because loadInfo writes to titleText,
     * thumbnailImage and thumbnailsLayout.
     */
    private void initViews() {
        titleText = findViewById(R.id.txt_title);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets a plain OK result first; finish may replace it with the launching intent
                // when an update is to be sent.
                setResult(RESULT_OK);
                finish();
            }
        });
        thumbnailImage = findViewById(R.id.img_thumbnail);
        LinearLayout contentDownloadLayout = findViewById(R.id.layout_content_download);
        LinearLayout adLayout = findViewById(R.id.ad_layout);
        TextView subtitleText = findViewById(R.id.txt_title_sub);
        TextView typeText = findViewById(R.id.txt_type);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);
        LinearLayout checkedVersionsLayout = findViewById(R.id.layout_checked_versions);
        downloadButton = findViewById(R.id.ic_downloadWallpaper);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is fixed when the button is clicked; for example, the title
                // "Castle.jpg" becomes "Castle_" plus the 14-digit timestamp plus ".png".
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                final String fileName = getBaseName(titleText.getText().toString()) + "_" + timestamp + ".png";
                // Glide loads wallpaperUrl asynchronously and passes the decoded drawable to
                // onResourceReady on the main thread.
                com.bumptech.glide.Glide.with(WallpaperDetailActivity.this).load(wallpaperUrl)
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                try {
                                    Bitmap bitmap = toBitmap(resource);
                                    // Any exception from the conversion or the insert is caught
                                    // below and shown as the download error toast.
                                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, fileName , "description for " + fileName);
                                    Toast.makeText(WallpaperDetailActivity.this, "File " + fileName + " is downloaded successfully", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(WallpaperDetailActivity.this, getString(R.string.error_download_wallpaper), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });
        shareButton = findViewById(R.id.ic_shareWallpaper);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWallpaper();
            }
        });
        setWallpaperButton = findViewById(R.id.ic_setWallpaper);
        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsWallpaper();
            }
        });
    }

    /**
     * Splits on a literal dot and keeps the text before the first dot, but only when the split
     * gives more than one piece. "a.b.c" gives "a" and "NoDot" stays as it is. "Castle." stays
     * whole, because split drops trailing empty pieces and leaves one element. ".hidden" gives an
     * empty string.
     */
    private static String getBaseName(String title) {
        String[] splits = title.split("\\.");
        if (splits.length > 1) {
            return splits[0];
        } else {
            return title;
        }
    }

    /**
     * Each call starts a fresh Glide request for the same URL. WallpaperManager.setBitmap throws
     * when the SET_WALLPAPER permission is missing or the write fails, and the catch turns that
     * into the error toast.
     */
    private void setAsWallpaper() {
        com.bumptech.glide.Glide.with(this).load(wallpaperUrl)
                .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        try {
                            Bitmap bitmap = toBitmap(resource);
                            WallpaperManager manager = WallpaperManager.getInstance(WallpaperDetailActivity.this);
                            manager.setBitmap(bitmap);
                            Toast.makeText(WallpaperDetailActivity.this, "Image is set as wallpaper successfully", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(WallpaperDetailActivity.this, getString(R.string.error_set_wallpaper), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void shareWallpaper() {
        // The share_content format string receives the app's store link, which ends in a newline,
        // as the first argument and the wallpaper URL as the second.
        String content = String.format(getString(R.string.share_content), "https://play.google.com/store/apps/details?id=brarevo.minecraft.modsforminecraftpe.world\n", String.valueOf(wallpaperUrl));
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "WorldOfMinecraft Speaks");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Expects a non-null map, and a null map throws a NullPointerException that onCreate catches.
     * The "name" value is converted to a String, defaulting to an empty string.
     */
    public void loadInfo(Map info) {
        DebugLog.warn(DebugLog.getCallerTag(), "Load Info ::: " + info);
        titleText.setText(ValueConverter.convertOr(info.get("name"), String.class, ""));
        wallpaperUrl = String.valueOf(info.get("url"));
        thumbnailImage.setImageURI(wallpaperUrl);
        // The aspect ratio comes from the fixed values 600 and 400, not from info; if they convert
        // unchanged, the ratio is 600/400 = 1.5.
        int width = ValueConverter.convertOr(600, Integer.class, 0);
        int height = ValueConverter.convertOr(400, Integer.class, 0);
        if(width > 0 && height >0) {
            thumbnailImage.setAspectRatio((float) width / height);
        }
        thumbnailsLayout.setRowSpacing(AddonListAdapter.dpToPx(4));
    }

    @Override
    public void finish() {
        // When no activity sits below this one in its task, MainActivity is started so that
        // closing does not leave the app, and no update is returned because no caller is waiting
        // for one.
        if (isTaskRoot()) {
            DebugLog.warn(DebugLog.getCallerTag(), "Need to start new..");
            startActivity(new Intent(context, MainActivity.class));
            shouldSendUpdate = false;
        }

        if (shouldSendUpdate) {
            // Send the updated info back as the result
            Intent intent = getIntent();
            // The map read from the launching intent gets bookmarked set to FALSE, is put back as
            // UPDATE_INFO on that same intent, and the intent becomes the result.
            if (intent.getSerializableExtra("EXTRA_INFO") != null && (intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap)) {
                HashMap modInfo = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                modInfo.put("bookmarked", Boolean.FALSE);
                intent.putExtra("UPDATE_INFO", modInfo);
                setResult(RESULT_OK, intent);
            }
        }
        if (getSupportFragmentManager().getFragments() != null) {
            // Each fragment is removed in its own transaction and commit.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
        super.finish();
        // Called after super.finish so the reverse slide applies to this exit, mirroring the entry
        // animation in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Depends on context having been set in onCreate; it only logs the new screen size.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        DebugLog.warn(DebugLog.getCallerTag(), "Screen Orientation " + screenWidth + ", " + screenHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry slide, which finish reverses.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_wallpaper_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;

        // Locks the screen to portrait unless MyApplication allows rotation for this activity.
        if (!MyApplication.isRotationAllowed(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // remoteConfig stays null when Google Play is unavailable, and onResume then uses a ratio
        // of 0.
        if (AdsManager.getInstance().isGooglePlayAvailable(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        Handler handler = new Handler(getMainLooper());
        SharedPreferences prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        Point mPoint = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(mPoint);

        initViews();
        try {
            // A ClassCastException means the extra is not a Map; a NullPointerException comes from
            // a missing extra reaching loadInfo. Both show a toast and finish.
            Map info = (Map) getIntent().getSerializableExtra("EXTRA_INFO");

            loadInfo(info);
            if (AppFlags.adsEnabled) {
                // Interstitials are loaded only after loadInfo has succeeded.
                AdsManager.getInstance().loadInterstitialAds(context);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }
        AdHelper.purchase(null, this);
        bannerAdLayout = findViewById(R.id.largeBannerAdView);
        AdHelper.loadLargeAd(bannerAdLayout);
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Resets the shared DownloadManager each time this screen is destroyed.
        DownloadManager.getInstance().reset();
        DebugLog.warn(DebugLog.getCallerTag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }

    private String pendingUrl = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Requests 998 and 999 show a toast and return when the first result is granted. A denial
        // breaks out to the shared error toast at the end, and other codes go to the superclass.
        switch (requestCode) {
            case 998: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            }
            case 999: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    // Clears info after copying it, so a later grant finds it null and skips the
                    // copy.
                    if (info != null) {
                        HashMap modInfo = new HashMap<>();
                        modInfo.putAll(info);
                        info = null;
                    }
                    return;
                }
                break;
            }
            default:
                // Exceptions from the superclass handler are only logged, so an unknown request
                // code never crashes the activity.
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
        }
        // Reached only through a break from a denied 998 or 999 request.
        Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppFlags.adsEnabled) {
            // Uses the remote value "ad_fullscreen_ratio_resume" as a double, or 0 when
            // remoteConfig is null, and passes it to showInterstitial on every resume.
            double ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0;
            AdsManager.getInstance().showInterstitial(context, ratio, null, this);
        }
    }
}
