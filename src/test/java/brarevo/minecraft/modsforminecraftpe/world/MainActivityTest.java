/*
 * Starts MainActivity under Robolectric with native graphics against the stub server and checks
 * the addons and wallpapers tabs end to end. Tests find the tab fragments among the activity's
 * fragments, then poll asynchronous loads through waitForPage, which needs both the expected item
 * count and a cleared loading flag. Rows are compared with the adapter's backing maps, so expected
 * values come from the same data the list bound. Some tests restart the server on edited data to
 * reach sparse, empty and error responses. Image checks need showWindow first, and pull-to-refresh
 * is driven by calling the layout's listener through reflection.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nex3z.flowlayout.FlowLayout;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;
import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment;
import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the main screen, through MainActivity against the server from stubs/: start, the
 * addons list, the rate-app dialog and the wallpapers tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule
    public StubServer server = new StubServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsTheServersAddons() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CategoryFragment addons = tab(activity, CategoryFragment.class);
        // The first page holds ten addons, and the pager starts on page 0.
        waitForPage(addons, 10);
        assertEquals(0, activity.getCurrentPage());
        // Thumbnails load only after the window is reported visible.
        showWindow(activity);

        RecyclerView list = list(addons);
        List<HashMap> items = ((AddonListAdapter) list.getAdapter()).items;
        assertTrue(list.getChildCount() > 0);
        // Only attached rows are checked; getChildAdapterPosition maps each one back to its item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Map item = items.get(list.getChildAdapterPosition(row));
            Map stat = (Map) item.get("stat");
            assertEquals(item.get("title"), text(row, R.id.txt_title));
            List<String> chips = new ArrayList<>();
            // Chips are the tag names in order, or a single type label when the addon has no tags.
            if (item.containsKey("tags")) {
                for (Object tag : (List) item.get("tags")) chips.add((String) ((Map) tag).get("name"));
            } else {
                chips.add(activity.getString(item.get("type").equals("mcpack") ? R.string.mcpack : R.string.mcworld));
            }
            FlowLayout types = row.findViewById(R.id.layout_types);
            assertEquals(chips.size(), types.getChildCount());
            for (int c = 0; c < chips.size(); c++) assertEquals(chips.get(c), ((TextView) types.getChildAt(c)).getText().toString());
            double avg = ((Number) ((Map) stat.get("rate")).get("avg")).doubleValue();
            android.view.ViewGroup stars = row.findViewById(R.id.review_images);
            int full = 0;
            // A star counts when it is selected, and the count is the average rounded up, so an
            // average of 3.2 selects 4 stars.
            for (int s = 0; s < stars.getChildCount(); s++) if (stars.getChildAt(s).isSelected()) full++;
            assertEquals((int) Math.ceil(avg), full);
            assertEquals(AddonUtils.formatCount((Integer) ((Map) stat.get("review")).get("count"), true), text(row, R.id.txt_review_count));
            assertEquals(AddonUtils.formatCount((Integer) ((Map) stat.get("download")).get("count"), true), text(row, R.id.txt_download_count));
            // The badge is hidden with INVISIBLE rather than GONE, so it keeps its space in the
            // row.
            assertEquals(item.containsKey("badge") ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.badge_new).getVisibility());
            SimpleDraweeView image = row.findViewById(R.id.img_thumbnail);
            // Each visible row must finish loading its thumbnail.
            StubServer.waitFor(() -> image.getHierarchy().hasImage());
        }
        // The first page is the newest ten.
        for (int i = 1; i < items.size(); i++) {
            // Checks that created values never increase across everything loaded.
            assertTrue((Integer) items.get(i - 1).get("created") >= (Integer) items.get(i).get("created"));
        }
    }

    @Test
    public void addonsFilterSortPageRefreshEmptyAndError() throws Exception {
        // The newest addon has downloads but no rate or review stat, and no images.
        server.stop();
        JSONObject sparse = StubServer.data();
        // Index 7 of the stub array is the addon listed first, as the id check below confirms.
        JSONObject newest = sparse.getJSONArray("addons").getJSONObject(7);
        newest.getJSONObject("stat").remove("rate");
        newest.getJSONObject("stat").remove("review");
        // An empty images array leaves this addon with no thumbnails.
        newest.put("images", new JSONArray());
        StubServer sparseServer = StubServer.start(sparse, folder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CategoryFragment addons = tab(activity, CategoryFragment.class);
        waitForPage(addons, 10);
        assertEquals(newest.getString("id"), items(addons).get(0).get("id"));
        View row = list(addons).findViewHolderForAdapterPosition(0).itemView;
        // A missing review stat shows as 0.
        assertEquals("0", text(row, R.id.txt_review_count));
        int downloads = newest.getJSONObject("stat").getJSONObject("download").getInt("count");
        assertEquals(AddonUtils.formatCount(downloads, true), text(row, R.id.txt_download_count));

        // Filters: world and pack send cat, skin sends q.
        addons.mcworldButton.performClick();
        // The stub holds nine worlds, so this page stops short of ten.
        waitForPage(addons, 9);
        for (HashMap item : items(addons)) assertEquals("mcworld", item.get("type"));
        addons.skinButton.performClick();
        // Six addons carry a Skin tag.
        waitForPage(addons, 6);
        for (HashMap item : items(addons)) assertTrue(String.valueOf(item.get("tags")).contains("Skin"));
        addons.mcpackButton.performClick();
        waitForPage(addons, 10);
        for (HashMap item : items(addons)) assertEquals("mcpack", item.get("type"));
        addons.allButton.performClick();
        // All brings back a full first page.
        waitForPage(addons, 10);

        // Sort dialog: rate, then download, each in descending order; a missing stat counts as 0.
        String[] keys = {"rate", "download"};
        // Options 1 and 2 of the sort dialog map to keys[0] and keys[1]; option 0 is not
        // exercised.
        for (int option = 1; option <= 2; option++) {
            addons.getView().findViewById(R.id.btn_right).performClick();
            ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            // Clicks the dialog row at this position, which applies that sort and reloads from the
            // first page.
            options.performItemClick(null, option, option);
            waitForPage(addons, 10);
            List<HashMap> items = items(addons);
            for (int i = 1; i < items.size(); i++) {
                // Each item's sort stat must be at least the next item's.
                assertTrue(statValue(items.get(i - 1), keys[option - 1]) >= statValue(items.get(i), keys[option - 1]));
            }
        }

        // Paging: the last row loads the next page, an empty page ends paging.
        scrollToEnd(addons);
        // Each scroll to the last row fetches one more page, growing the list from 10 to 20 and
        // then to 25 with the last five.
        waitForPage(addons, 20);
        scrollToEnd(addons);
        waitForPage(addons, 25);
        // A third scroll gets an empty page, which sets endReached and leaves 25 items.
        scrollToEnd(addons);
        StubServer.waitFor(() -> addons.endReached && !addons.loading);
        assertEquals(25, items(addons).size());

        // Pull to refresh starts again from the first page.
        pullToRefresh(addons.swipeRefresh);
        waitForPage(addons, 10);
        // Refresh clears endReached, so paging can start over.
        assertFalse(addons.endReached);

        // An empty result shows the empty view: a server holding only packs, asked for worlds.
        sparseServer.stop();
        JSONObject data = StubServer.data();
        JSONArray packs = new JSONArray();
        for (int i = 0; i < data.getJSONArray("addons").length(); i++) {
            JSONObject addon = data.getJSONArray("addons").getJSONObject(i);
            if (addon.getString("type").equals("mcpack")) packs.put(addon);
        }
        // data.put returns data itself, so the server gets the full stub data with the addons list
        // replaced.
        StubServer packsOnly = StubServer.start(data.put("addons", packs), folder);
        addons.mcworldButton.performClick();
        // Worlds on a packs-only server give no items, so paging ends and the empty view shows.
        StubServer.waitFor(() -> addons.endReached && addons.emptyView.getVisibility() == View.VISIBLE);
        addons.allButton.performClick();
        waitForPage(addons, 10);
        // Once results return, the empty view is GONE again.
        assertEquals(View.GONE, addons.emptyView.getVisibility());
        packsOnly.stop();

        // A server error shows the server's message.
        StubServer.start(StubServer.data().put("maintenance", "Down for maintenance"), folder);
        // With the maintenance key served, this reload fails and the toast shows that text.
        addons.mcpackButton.performClick();
        StubServer.waitFor(() -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rateDialogStarsOpenTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CategoryFragment addons = tab(activity, CategoryFragment.class);
        waitForPage(addons, 10);
        addons.getView().findViewById(R.id.btn_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the star row in the rate dialog opens this package's store page and closes the
        // dialog.
        dialog.findViewById(R.id.review_images).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wallpapersTabListsPagesRefreshesAndOpensDetail() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SmartTabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).performClick();
        // Idling lets the pager switch to tab index 1, the wallpapers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getCurrentPage());
        CategoryFragment2 wallpapers = tab(activity, CategoryFragment2.class);
        waitForPage(wallpapers, 10);
        showWindow(activity);
        // The first wallpaper thumbnail must load once the window is shown.
        SimpleDraweeView image = list(wallpapers).getChildAt(0).findViewById(R.id.img_thumbnail);
        StubServer.waitFor(() -> image.getHierarchy().hasImage());

        // Same paging as addons: 10, then 20, then 25, then an empty page that sets isEndReached.
        scrollToEnd(wallpapers);
        waitForPage(wallpapers, 20);
        scrollToEnd(wallpapers);
        waitForPage(wallpapers, 25);
        scrollToEnd(wallpapers);
        StubServer.waitFor(() -> wallpapers.isEndReached && !wallpapers.isLoading);
        assertEquals(25, items(wallpapers).size());
        pullToRefresh(wallpapers.swipeRefresh);
        waitForPage(wallpapers, 10);

        list(wallpapers).scrollToPosition(0);
        // Lets the scroll settle so position 0's holder is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The click handler sits on the thumbnail's parent view, not on the image.
        View row = list(wallpapers).findViewHolderForAdapterPosition(0).itemView;
        ((View) row.findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The wallpaper map travels as a Serializable under EXTRA_INFO.
        Map info = (Map) detail.getSerializableExtra("EXTRA_INFO");
        assertEquals(items(wallpapers).get(0).get("url"), info.get("url"));
        assertEquals(items(wallpapers).get(0).get("name"), info.get("name"));
    }

    private static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.gv_list);
    }

    private static List<HashMap> items(Fragment fragment) {
        RecyclerView.Adapter adapter = list(fragment).getAdapter();
        // Addons and wallpapers use different adapters, each exposing its own items list.
        return adapter instanceof AddonListAdapter ? ((AddonListAdapter) adapter).items
                : ((brarevo.minecraft.modsforminecraftpe.world.adapter.WallpaperAdapter) adapter).items;
    }

    /** Waits until a load has finished with this many items in the list. */
    private static void waitForPage(Fragment fragment, int count) {
        // The count alone can match while a load is still marked running, so the loading flag must
        // be clear too; each fragment type names that flag differently.
        StubServer.waitFor(() -> items(fragment).size() == count && !(fragment instanceof CategoryFragment
                ? ((CategoryFragment) fragment).loading : ((CategoryFragment2) fragment).isLoading));
    }

    private static void scrollToEnd(Fragment fragment) {
        // Scrolling to the last item is what triggers the next page load.
        list(fragment).scrollToPosition(items(fragment).size() - 1);
        // Runs 100 ms of main looper time so the scroll listener fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What the end of a pull gesture does: calls the layout's refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener is SwipeRefreshLayout's private field for the refresh listener; reading it by
        // reflection skips the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // One second of looper time lets the refresh start its load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Under SDK 35 the window reports itself hidden; images load once it is told it is shown. */
    private static void showWindow(Activity activity) throws Exception {
        // The decor view's parent is the window's view root, which has the hidden
        // dispatchAppVisibility method.
        Object viewRoot = activity.getWindow().getDecorView().getParent();
        Method visible = viewRoot.getClass().getDeclaredMethod("dispatchAppVisibility", boolean.class);
        visible.setAccessible(true);
        visible.invoke(viewRoot, true);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static double statValue(Map item, String key) {
        Map value = (Map) ((Map) item.get("stat")).get(key);
        // Rate stats compare by their avg, download stats by their count.
        return ((Number) value.get(key.equals("rate") ? "avg" : "count")).doubleValue();
    }
}
