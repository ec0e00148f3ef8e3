/*
 * Drives an addon from the main list into its detail screen against the stub server and checks the
 * whole round trip. The happy path taps More on the first row and downloads with Get. It then
 * verifies the file's MD5 against the server's listing, waits for the server's download count to
 * rise by exactly one, taps Open and hands the result back to the list. The failing path gives
 * every addon a checksum that will not match, then expects a toast, the Get label again and no
 * file left behind. Each test stops the rule's server and restarts it on edited data before
 * starting any screen.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nex3z.flowlayout.FlowLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;
import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** An addon's detail screen from the list, its download, MD5 check and Open. */
@RunWith(RobolectricTestRunner.class)
public class AddonDetailTest {
    /**
     * Serves the stub data; both tests stop it at once so they can restart a server on edited
     * data.
     */
    @Rule public StubServer server = new StubServer();
    /**
     * Handed to StubServer.start whenever a test restarts the server; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getFromTheListDownloadsChecksAndOpens() throws Exception {
        // The newest addon, the first row, has 999 downloads, so one more shows as "1K".
        server.stop();
        JSONObject data = StubServer.data();
        // Index 7 of the stub's addons array is that first-row addon.
        data.getJSONArray("addons").getJSONObject(7).getJSONObject("stat").getJSONObject("download").put("count", 999);
        StubServer.start(data, folder);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Captured before any tap so later checks compare against the same map the list adapter
        // bound.
        HashMap item = firstRowItem(main);
        ShadowActivity.IntentForResult started = tapMore(main);
        // The list starts the detail screen for a result with request code 500; that same intent
        // is reused to rebuild the screen and to feed the result back.
        assertEquals(500, started.requestCode);
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class, started.intent).setup().get();

        assertEquals(item.get("title"), text(detail, R.id.txt_title));
        assertEquals(item.get("description"), text(detail, R.id.txt_description));
        FlowLayout chips = detail.findViewById(R.id.layout_types);
        // No tags: one chip with the type.
        assertEquals(item.containsKey("tags") ? ((List) item.get("tags")).size() : 1, chips.getChildCount());
        Button get = detail.findViewById(R.id.btn_get);
        assertEquals("Get", get.getText().toString());
        // Read from the server before Get so the increment can be checked as an exact +1 rather
        // than just some change.
        int downloads = downloadCount(item.get("id"));

        get.performClick();
        // The label flips to Open only once the download has finished, so this is the wait for the
        // file to land.
        StubServer.waitFor(() -> get.getText().toString().equals("Open"));
        Map entry = (Map) ((List) item.get("downloads")).get(0);
        String url = (String) entry.get("url");
        // Rebuilds the expected location: the Download folder, a folder named by the addon id,
        // then the URL's last segment, so a URL ending in /files/addon_01.mcpack gives
        // addon_01.mcpack.
        File file = new File(DownloadManager.getInstance().getDownloadPath(detail, "Download") + "/" + item.get("id"), url.substring(url.lastIndexOf('/') + 1));
        assertEquals(entry.get("md5"), md5(file));
        // The server's count may update after the file lands, so it is polled separately.
        StubServer.waitFor(() -> downloadCount(item.get("id")) == downloads + 1);
        // 999 + 1 = 1000, which the detail screen shows as 1K followed by the downloads word.
        StubServer.waitFor(() -> text(detail, R.id.txt_download_count).equals("1K downloads"));

        get.performClick();
        // With the file present, a second tap opens it instead of downloading again.
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared as a content URI under the app's provider authority, with
        // external_files standing for the download base folder followed by the same Download, id
        // and file name path.
        assertEquals("content://brarevo.minecraft.modsforminecraftpe.world.provider/external_files/Download/"
                + item.get("id") + "/" + file.getName(), open.getDataString());

        detail.finish();
        // Finishing reports RESULT_OK with the updated addon map under UPDATE_INFO, carrying the
        // same id.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(item.get("id"), ((Map) result.getSerializableExtra("UPDATE_INFO")).get("id"));
        // Delivers that result to the main screen as if the detail screen had returned, then idles
        // the main looper so the row rebinds.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.gv_list);
        TextView rowCount = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_download_count);
        // The list row uses the short form without the downloads word.
        assertEquals("1K", rowCount.getText().toString());

        // On disk already: a new detail screen offers Open at once.
        AddonDetailActivity again = Robolectric.buildActivity(AddonDetailActivity.class, started.intent).setup().get();
        assertEquals("Open", ((Button) again.findViewById(R.id.btn_get)).getText().toString());
    }

    @Test
    public void md5MismatchShowsTheErrorAndLeavesNoFile() throws Exception {
        server.stop();
        JSONObject data = StubServer.data();
        JSONArray addons = data.getJSONArray("addons");
        for (int i = 0; i < addons.length(); i++) {
            // Every addon gets the same replacement checksum, so whichever addon lands first in
            // the list, its file fails the check.
            addons.getJSONObject(i).getJSONArray("downloads").getJSONObject(0).put("md5", "00000000000000000000000000000000");
        }
        StubServer.start(data, folder);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap item = firstRowItem(main);
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class, tapMore(main).intent).setup().get();
        detail.findViewById(R.id.btn_get).performClick();
        String error = detail.getString(R.string.error_download_failed);
        // The failure shows as a toast with the app's download-failed string, polled because the
        // download finishes off the test's own flow.
        StubServer.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Get", ((Button) detail.findViewById(R.id.btn_get)).getText().toString());
        File dir = new File(DownloadManager.getInstance().getDownloadPath(detail, "Download"), String.valueOf(item.get("id")));
        // Passes when the id folder is absent or empty, so a file that fails the check must not
        // stay on disk.
        assertFalse(dir.exists() && dir.list().length > 0);
    }

    private static HashMap firstRowItem(MainActivity main) {
        CategoryFragment addons = null;
        // Keeps the last CategoryFragment found among the activity's fragments.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategoryFragment) addons = (CategoryFragment) fragment;
        }
        RecyclerView list = addons.getView().findViewById(R.id.gv_list);
        // Waits until the first page has bound at least one row before reading the adapter's
        // backing list.
        StubServer.waitFor(() -> list.getChildCount() > 0);
        return ((AddonListAdapter) list.getAdapter()).items.get(0);
    }

    /** Taps the first row's More button, which opens the detail screen. */
    private static ShadowActivity.IntentForResult tapMore(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.gv_list);
        // Position 0's holder exists only once the row is laid out, which firstRowItem's wait has
        // ensured.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_more).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checks that the tap opened the detail screen before its intent is reused.
        assertEquals(AddonDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // BigInteger with sign 1 reads the 16 digest bytes as a positive number, and %032x pads to
        // 32 hex digits so a digest starting with a zero byte still matches the server's string.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The server's download count of the addon, read from its list sorted by downloads. */
    private static int downloadCount(Object id) throws Exception {
        // Pages through the list ten at a time by start offset; the loop ends only by returning
        // the count or by throwing on an empty page.
        for (int start = 0; ; start += 10) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/addons?start=" + start).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                // Copies the whole body into memory one byte at a time before it is parsed as a
                // JSON array.
                for (int b; (b = in.read()) != -1; ) out.write(b);
            }
            JSONArray page = new JSONArray(out.toString("UTF-8"));
            // An empty page means the server ran out of addons without finding this id.
            if (page.length() == 0) throw new AssertionError("no addon " + id);
            for (int i = 0; i < page.length(); i++) {
                if (page.getJSONObject(i).getString("id").equals(id)) {
                    return page.getJSONObject(i).getJSONObject("stat").getJSONObject("download").getInt("count");
                }
            }
        }
    }
}
