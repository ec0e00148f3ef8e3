/*
 * Tests the wallpaper detail screen with Robolectric against the stub server, with a
 * WallpaperManager shadow that records the wallpaper. The first test opens the wallpapers tab and
 * waits for the list. It clicks the first item, rebuilds the detail activity from the intent
 * MainActivity started for result, then presses download, share, set-wallpaper and close in turn.
 * The second starts the detail screen with no data and expects an error toast and finish.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment2;
import brarevo.minecraft.modsforminecraftpe.world.adapter.WallpaperAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wallpaper's detail screen from the wallpapers tab and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperDetailTest.ShadowWallpaperManager.class)
public class WallpaperDetailTest {
    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
     * which the SDK 35 jar lacks, so WallpaperManager cannot load with it. This one keeps the bitmap.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperManager {
        /**
         * Null until the app sets a wallpaper; it is never reset here.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            // The crop hint, backup flag and which are ignored; 1 is returned as the wallpaper id.
            wallpaper = fullImage;
            return 1;
        }
    }

    @Rule public StubServer server = new StubServer();

    @Test
    public void downloadShareSetAndClose() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CategoryFragment2 tab = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The last CategoryFragment2 found wins; if there is none, tab stays null and
            // getView() below throws NullPointerException.
            if (fragment instanceof CategoryFragment2) tab = (CategoryFragment2) fragment;
        }
        RecyclerView list = tab.getView().findViewById(R.id.gv_list);
        // Waits for at least one laid-out row, not just adapter items, because
        // findViewHolderForAdapterPosition(0) below needs a bound row.
        StubServer.waitFor(() -> list.getChildCount() > 0);
        // Row 0's raw map supplies the expected "name" and "url" checked later.
        HashMap item = ((WallpaperAdapter) list.getAdapter()).items.get(0);
        ((android.view.View) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_thumbnail).getParent()).performClick();
        // Null if the item was opened with plain startActivity, which makes the next line throw
        // NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(500, started.requestCode);
        // Robolectric does not start the recorded activity itself, so the detail screen is built
        // here from the captured intent.
        WallpaperDetailActivity detail = Robolectric.buildActivity(WallpaperDetailActivity.class, started.intent).setup().get();
        assertEquals(item.get("name"), ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());

        detail.findViewById(R.id.ic_downloadWallpaper).performClick();
        // String.valueOf turns "no toast yet" into "null", so the check does not throw before the
        // download finishes.
        StubServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("is downloaded successfully"));
        // For the toast "File a.jpg is downloaded successfully", split leaves "File a.jpg" and
        // dropping "File " gives "a.jpg".
        String saved = ShadowToast.getTextOfLatestToast().split(" is downloaded")[0].substring("File ".length());
        // The first insert must be an image row in external MediaStore whose DISPLAY_NAME is the
        // name from the toast.
        ShadowContentResolver.InsertStatement insert = shadowOf(detail.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved, insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        detail.findViewById(R.id.ic_shareWallpaper).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text must be share_content formatted with the store link plus a newline, then the
        // item's url.
        assertEquals(detail.getString(R.string.share_content,
                "https://play.google.com/store/apps/details?id=brarevo.minecraft.modsforminecraftpe.world\n", item.get("url")),
                share.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.ic_setWallpaper).performClick();
        StubServer.waitFor(() -> "Image is set as wallpaper successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A non-null bitmap shows the app reached setBitmap, which the shadow intercepts.
        assertNotNull(ShadowWallpaperManager.wallpaper);

        detail.findViewById(R.id.btn_close).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void missingInfoShowsTheErrorAndCloses() {
        // Built without an intent, so the activity gets no wallpaper data.
        WallpaperDetailActivity detail = Robolectric.buildActivity(WallpaperDetailActivity.class).setup().get();
        assertEquals("Failed to load data.. Please try again..", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }
}
