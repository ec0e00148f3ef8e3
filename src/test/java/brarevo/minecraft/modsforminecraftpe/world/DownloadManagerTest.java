/*
 * Exercises the DownloadManager singleton directly, against the stub server and against a local
 * server that holds its answers. One test downloads a real file with a checksum and watches
 * progress and completion reach a listener, reported by URL. It then checks that reset drops that
 * listener. The other keeps requests in flight to show that a URL already downloading, and a
 * fourth concurrent download, are refused until the first three finish.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DownloadManager against the app's server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule public StubServer server = new StubServer();

    /**
     * Synchronized because waitFor polls it while download callbacks may add to it from another
     * thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each callback as one string so a test can look up an exact completion by success,
     * URL and path.
     */
    private final DownloadManager.DownloadCallback recorder = new DownloadManager.DownloadCallback() {
        @Override
        public void onDownloadComplete(boolean success, String url, String filePath) {
            events.add("complete " + success + " " + url + " " + filePath);
        }

        @Override
        public void onDownloadProgress(String url, Integer percentage) {
            events.add("progress " + url);
        }
    };

    @Test
    public void downloadsReportsByUrlAnswersFromDiskAndResetDropsListeners() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance();
        // Registers the recorder with this test object as its key.
        manager.addListener(this, recorder);
        String url = "http://127.0.0.1:" + StubServer.PORT + "/files/addon_01.mcpack";
        String path = manager.getInstalledPath(context, "1", url);
        // The install path is the Download folder, then the addon id, then the URL's file name.
        assertEquals(new File(manager.getDownloadPath(context, "Download"), "1/addon_01.mcpack").getPath(), path);
        assertFalse(manager.isInstalled(context, "1", url));

        // The expected MD5 goes with the request; true means the download was accepted.
        assertTrue(manager.startDownload(url, path, "28b695509fbf5b0470fd3ce21e0570c3", null));
        StubServer.waitFor(() -> events.contains("complete true " + url + " " + path));
        assertTrue(events.contains("progress " + url));
        assertTrue(manager.isInstalled(context, "1", url));

        // After reset the listener is gone, so the second download of the same URL finishes with
        // nothing recorded.
        manager.reset();
        events.clear();
        // Deleting the file makes isInstalled false again, so the later wait really waits for the
        // new download.
        new File(path).delete();
        assertTrue(manager.startDownload(url, path, null, null));
        StubServer.waitFor(() -> manager.isInstalled(context, "1", url));
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusesTheSameUrlAndMoreThanThreeDownloads() throws Exception {
        // A server that holds every answer until released keeps the downloads in flight.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each held request its own thread, so three downloads can wait on the
        // latch at once.
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/", exchange -> {
            try {
                // Blocks every request until the latch opens, keeping the downloads in flight.
                release.await();
            } catch (InterruptedException ignored) {
            }
            // A one-byte body, declared as length 1.
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('x');
            }
        });
        held.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            DownloadManager manager = DownloadManager.getInstance();
            manager.addListener(this, recorder);
            String base = "http://127.0.0.1:" + held.getAddress().getPort() + "/";
            assertTrue(manager.startDownload(base + "a", manager.getInstalledPath(context, "9", base + "a"), null, null));
            // The same URL is refused while its download is still running.
            assertFalse(manager.startDownload(base + "a", manager.getInstalledPath(context, "9", base + "a"), null, null));
            assertTrue(manager.startDownload(base + "b", manager.getInstalledPath(context, "9", base + "b"), null, null));
            assertTrue(manager.startDownload(base + "c", manager.getInstalledPath(context, "9", base + "c"), null, null));
            // A fourth URL is refused while three downloads are in flight.
            assertFalse(manager.startDownload(base + "d", manager.getInstalledPath(context, "9", base + "d"), null, null));

            release.countDown();
            // Waits for all three held downloads to complete before retrying the fourth.
            StubServer.waitFor(() -> events.stream().filter(e -> e.startsWith("complete true")).count() == 3);
            assertTrue(manager.startDownload(base + "d", manager.getInstalledPath(context, "9", base + "d"), null, null));
            StubServer.waitFor(() -> manager.isInstalled(context, "9", base + "d"));
        } finally {
            // Stopped in finally, so the server goes even when an assertion fails.
            held.stop(0);
        }
    }
}
