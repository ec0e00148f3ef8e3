/*
 * Runs addon file downloads and tells every registered listener about their progress and end.
 * startDownload reserves the URL in runningUrls under the instance lock before the thread starts.
 * The thread streams into the .part file while hashing, releases the URL, and only then notifies
 * listeners. Listeners are called outside the lock from a copied list, so they may register or
 * unregister while being notified. The installed path is derived only from the addon id and the
 * URL, so every screen finds the same file.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import utils.DebugLog;

/**
 * Downloads addon files over HTTP, one worker thread per download. Callbacks are called on the
 * worker thread; listeners post to the main thread themselves. A file is written to
 * "&lt;path&gt;.part" and renamed to its path only when it is complete and its MD5 matches, so a
 * file on disk means an installed addon.
 */
public class DownloadManager {

    /**
     * Counts the URLs in runningUrls, so a fourth start while three are running is refused.
     */
    private static final int MAX_DOWNLOADS = 3;

    private static DownloadManager instance;

    /**
     * Keyed by owner and kept in insertion order, so listeners are told in the order they were
     * first added.
     */
    private final LinkedHashMap<Object, DownloadCallback> listeners = new LinkedHashMap<>();
    /**
     * URLs reserved by startDownload until their thread finishes; guarded by the instance lock.
     */
    private final Set<String> runningUrls = new HashSet<>();

    public interface DownloadCallback {
        void onDownloadComplete(boolean success, String url, String filePath);

        void onDownloadProgress(String url, Integer percentage);
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Drops every listener. Downloads in flight go on, unreported.
     */
    public synchronized void reset() {
        // runningUrls is left as it is, so running downloads still count toward the limit.
        listeners.clear();
    }

    /**
     * One callback per owner; adding again for the same owner replaces it.
     */
    public synchronized void addListener(Object owner, DownloadCallback callback) {
        listeners.put(owner, callback);
    }

    public synchronized void removeListener(Object owner) {
        listeners.remove(owner);
    }

    /**
     * The folder under the app's external files dir, or under its files dir when there is no
     * external storage.
     */
    public String getDownloadPath(Context context, String folder) {
        File dir = context.getExternalFilesDir(folder);
        if (dir == null) {
            dir = new File(context.getFilesDir(), folder);
        }
        // Created on every call, so the returned folder exists before anything is written into it.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Returns false when the URL is already downloading or MAX_DOWNLOADS are running. The last
     * argument is unused (callers pass null). An empty or null md5 skips the check.
     */
    public boolean startDownload(final String url, final String path, final String md5, Object unused) {
        synchronized (this) {
            // The check and the reservation happen under one lock, so two quick starts for the
            // same URL can't both pass.
            if (runningUrls.contains(url) || runningUrls.size() >= MAX_DOWNLOADS) {
                return false;
            }
            runningUrls.add(url);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = download(url, new File(path), md5);
                synchronized (DownloadManager.this) {
                    // Released before listeners are told, so a listener can start another download
                    // straight away.
                    runningUrls.remove(url);
                }
                for (DownloadCallback callback : callbacks()) {
                    callback.onDownloadComplete(success, url, success ? path : null);
                }
            }
        }).start();
        return true;
    }

    public boolean isInstalled(Context context, String addonId, String url) {
        String path = getInstalledPath(context, addonId, url);
        return path != null && new File(path).isFile();
    }

    /**
     * The path the list adapter saves to: &lt;download path&gt;/&lt;id&gt;/&lt;last URL segment&gt;.
     * Null without a URL.
     */
    public String getInstalledPath(Context context, String addonId, String url) {
        if (url == null) {
            return null;
        }
        // Takes everything after the last '/': a/b/pack.zip gives pack.zip, and a URL with no '/'
        // is used whole.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return new File(new File(getDownloadPath(context, "Download"), addonId), fileName).getAbsolutePath();
    }

    private synchronized List<DownloadCallback> callbacks() {
        // A copy, so listeners are called without the lock held.
        return new ArrayList<>(listeners.values());
    }

    private boolean download(String url, File file, String md5) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any non-2xx status fails before the .part file is created.
            if (connection.getResponseCode() / 100 != 2) {
                DebugLog.e(DebugLog.getCallerTag(), "Download failed " + url + " : " + connection.getResponseCode());
                return false;
            }
            // -1 when the server sends no length; then every progress report is 0.
            long total = connection.getContentLength();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    done += n;
                    // For example, 500,000 of 2,000,000 bytes gives 25. A value is reported only
                    // when it changes, so at most once per percent.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        for (DownloadCallback callback : callbacks()) {
                            callback.onDownloadProgress(url, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Compared without regard to case, since toHex writes lowercase.
            if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(toHex(digest.digest()))) {
                DebugLog.e(DebugLog.getCallerTag(), "Download MD5 mismatch " + url);
                return false;
            }
            // Removes any older file at the target before the rename.
            file.delete();
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path. After a failure or an MD5 mismatch it removes the partial file;
            // after a successful rename there is nothing left to remove.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF maps a negative byte into 0..255, so -1 prints as ff, always as two digits.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
