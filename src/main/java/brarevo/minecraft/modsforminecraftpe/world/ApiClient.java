/*
 * Talks to one JSON HTTP server through HttpURLConnection. Each endpoint method picks an HTTP
 * method, a relative path and optional params and hands them to request. request starts a thread,
 * sends the call, parses the answer and calls the callback exactly once on that thread, so callers
 * must switch threads before touching views. The signed-in state is read from PrefsStore on every
 * request and, when present, adds the user id header. The shared instance reads the base URL once
 * from resources, so MyApplication must provide its context before the first getInstance.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import utils.PrefsStore;

/**
 * The app's server (base URL R.string.api_base_url). Every call runs on its own worker thread and
 * answers there: on success the parsed JSON (a JSONArray for lists, else a JSONObject), on failure
 * a JSONObject {"message": ...} with the server's or the exception's message.
 */
public class ApiClient {

    /**
     * Created lazily under the class lock in getInstance and then kept.
     */
    private static ApiClient instance;
    /**
     * Paths are appended with no leading slash, so this string has to end with '/'.
     */
    private final String baseUrl;
    private GoogleApiClient googleApiClient;

    public interface ContentCallback {
        void onResult(boolean success, String message, Object result);
    }

    /**
     * The signed-in user, kept in PrefsStore under "SESSION" as JSON. No sign-in screen exists, so
     * it is empty unless something stores one.
     */
    public static class Session {
        /**
         * Filled by PrefsStore from the stored JSON. Any field may be null, which the getters turn
         * into "".
         */
        public String userid;
        public String username;
        public String provider;

        public boolean isLoggedIn() {
            // An empty user id counts as signed out, the same as a missing one.
            return userid != null && userid.length() > 0;
        }

        public String getProvider() {
            return provider == null ? "" : provider;
        }

        public String getUserId() {
            return userid == null ? "" : userid;
        }

        public String getUsername() {
            return username == null ? "" : username;
        }
    }

    private ApiClient() {
        baseUrl = MyApplication.getAppContext().getString(R.string.api_base_url);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Never null: an empty Session when nobody is signed in.
     */
    public static Session getSession() {
        // Asked of PrefsStore on every call, so a session stored or removed elsewhere applies to
        // the next request.
        Session session = PrefsStore.getInstance().get("SESSION", Session.class);
        return session == null ? new Session() : session;
    }

    public boolean isLoggedIn() {
        return getSession().isLoggedIn();
    }

    /**
     * "" when nobody is signed in.
     */
    public String getUserId() {
        return getSession().getUserId();
    }

    public void setGoogleApiClient(GoogleApiClient client) {
        googleApiClient = client;
    }

    /**
     * GET addons with params (cat, q, sort, start) as the query.
     */
    public void loadAddons(Map params, ContentCallback callback) {
        request("GET", "addons", params, callback);
    }

    // ---- endpoints of other screens ----

    /**
     * POST addons/{id}/download: counts one download; answers {"download": n}. The list doesn't
     * wait for the answer.
     */
    public void recordDownload(Context context, String id) {
        // request always calls its callback, so this one accepts the answer and does nothing with
        // it.
        recordDownload(context, id, new ContentCallback() {
            @Override
            public void onResult(boolean success, String message, Object result) {
            }
        });
    }

    public void recordDownload(Context context, String id, ContentCallback callback) {
        // No params, but as a POST it still sends an empty JSON object as the body.
        request("POST", "addons/" + id + "/download", null, callback);
    }

    /**
     * POST addons/{id}/rate {"rate": rate}: answers the addon's rate stats {count, sum, avg}.
     */
    public void rateAddon(String id, int rate, ContentCallback callback) {
        // A rate of 4 is sent as {"rate": 4}.
        request("POST", "addons/" + id + "/rate", Collections.<String, Object>singletonMap("rate", rate), callback);
    }

    /**
     * POST requests/{id}/like {"like": like}: answers the updated request.
     */
    public void likeRequest(String id, boolean like, ContentCallback callback) {
        request("POST", "requests/" + id + "/like", Collections.<String, Object>singletonMap("like", like), callback);
    }

    /**
     * POST requests/{id}/delete, the signed-in owner only. extra and flag are not sent: the
     * server needs neither.
     */
    public void deleteRequest(String id, Object extra, boolean flag, ContentCallback callback) {
        request("POST", "requests/" + id + "/delete", null, callback);
    }

    /**
     * POST requests/{id} with the edited fields, the signed-in owner only: answers the request.
     */
    public void editRequest(String id, Map<String, Object> fields, ContentCallback callback) {
        request("POST", "requests/" + id, fields, callback);
    }

    /**
     * POST requests/{id}/report {"reason": reason}.
     */
    public void reportRequest(String id, String reason, ContentCallback callback) {
        request("POST", "requests/" + id + "/report", Collections.<String, Object>singletonMap("reason", reason), callback);
    }

    /**
     * Sends params as the query of a GET or the JSON body of any other method, on a new thread.
     */
    public void request(final String method, final String path, final Map<String, Object> params, final ContentCallback callback) {
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                String message;
                Object result;
                try {
                    String query = "";
                    // Only GET builds a query, in the map's iteration order. For example, q = "a
                    // b" and start = 20 give ?q=a+b&start=20, or the reverse order. Null params
                    // give no query.
                    if (method.equals("GET") && params != null) {
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            builder.append(builder.length() == 0 ? "?" : "&")
                                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        }
                        query = builder.toString();
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + query).openConnection();
                    connection.setRequestMethod(method);
                    // 15 s to connect and 15 s per read. A timeout throws and ends in the catch
                    // below as a failure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept", "application/json");
                    // Sent on every request while a session with a user id exists.
                    if (isLoggedIn()) {
                        connection.setRequestProperty("X-User-Id", getUserId());
                    }
                    // Every non-GET request sends a JSON object body; null params send {}.
                    if (!method.equals("GET")) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write((params == null ? new JSONObject() : new JSONObject(params)).toString().getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // Statuses of 400 and above are read from the error stream. That stream may be
                    // null, and then the body is empty.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    connection.disconnect();
                    String text = body.toString("UTF-8").trim();
                    // An empty body counts as {}, so a 204 succeeds with an empty object. A body
                    // that isn't valid JSON throws here and ends as a failure with the parser's
                    // message.
                    Object json = text.length() == 0 ? new JSONObject() : new JSONTokener(text).nextValue();
                    // Success needs a 2xx status and an object or array. For example, 200 with a
                    // bare string fails as "Server error 200".
                    if (status >= 200 && status < 300 && (json instanceof JSONObject || json instanceof JSONArray)) {
                        success = true;
                        message = "";
                        result = json;
                    } else {
                        // Uses the server's own message when the body has one, e.g. 404 with
                        // {"message":"Not found"}; otherwise "Server error 404".
                        message = json instanceof JSONObject && ((JSONObject) json).has("message")
                                ? ((JSONObject) json).getString("message") : "Server error " + status;
                        result = new JSONObject().put("message", message);
                    }
                } catch (Exception e) {
                    // String.valueOf turns an exception without a message into "null".
                    message = String.valueOf(e.getMessage());
                    result = new JSONObject(Collections.singletonMap("message", message));
                }
                // Reached on every path, so each request answers once. success stays false unless
                // the 2xx branch set it.
                callback.onResult(success, message, result);
            }
        }.start();
    }
}
