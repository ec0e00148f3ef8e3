/*
 * Holds the server's current event in a lazily created singleton. It answers questions about that
 * event by combining the event's enabled flag and its start and end seconds with a dismissal
 * deadline in milliseconds stored in PrefsStore. The first getInstance call starts a fetch, so
 * until it returns every check reports no event. openEvent fetches first when needed and then
 * picks the intro or ranking screen from the stored invite link; invite stores the link that
 * switches that choice.
 */
package brarevo.minecraft.modsforminecraftpe.world.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.R;
import utils.PrefsStore;

/**
 * The current event from the app's server (GET event), its ranking (GET event/ranking) and the
 * user's invite link (POST event/invite). The user's dismissal and the invite link are kept in
 * PrefsStore. Server answers, and so the callbacks, arrive on ApiClient's worker thread.
 */
public class EventManager {
    /**
     * Holds an epoch time in milliseconds; the event counts as dismissed while the clock is before
     * it.
     */
    private static final String DISMISSED_UNTIL = "EVENT_DISMISSED_UNTIL";
    /**
     * A non-empty stored value sends openEvent to the ranking screen.
     */
    private static final String INVITE_LINK = "EVENT_INVITE_LINK";

    private static EventManager instance;
    /**
     * volatile because it is written on ApiClient's worker thread and read from the UI thread;
     * readers see either null or a whole event.
     */
    private volatile EventData currentEvent;

    /**
     * On success the result is the EventData (refreshEvent) or the server's JSONObject, on failure
     * ApiClient's JSONObject {"message": ...}.
     */
    public interface EventCallback {
        void onResult(boolean success, String message, Object result);
    }

    private EventManager() {
        // The event is asked for once at first use, so the More tab can tell whether one runs.
        refreshEvent(null, new EventCallback() {
            @Override
            public void onResult(boolean success, String message, Object result) {
            }
        });
    }

    /**
     * synchronized so two threads cannot create two managers, and with them two first fetches.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Null until the server has answered GET event.
     */
    public EventData getCurrentEvent() {
        return currentEvent;
    }

    public String getEventTitle() {
        return currentEvent == null ? null : currentEvent.title;
    }

    /**
     * Enabled by the server and not dismissed by the user.
     */
    public boolean isEventEnabled() {
        // Dismissal is compared in milliseconds here, while the event's own times are in seconds
        // (see isActive).
        return currentEvent != null && currentEvent.enabled
                && PrefsStore.getInstance().get(DISMISSED_UNTIL, Long.class) <= System.currentTimeMillis();
    }

    /**
     * Enabled, not dismissed, started and not yet ended.
     */
    public boolean isActive() {
        // Seconds, to match the event's startTime and endTime; the window includes its start
        // second and excludes its end second.
        long now = System.currentTimeMillis() / 1000;
        // This class never sets currentEvent back to null, so once isEventEnabled has passed,
        // these reads see an event.
        return isEventEnabled() && currentEvent.startTime <= now && now < currentEvent.endTime;
    }

    /**
     * True once the end second has passed, whether or not the event is enabled or dismissed; false
     * with no event.
     */
    public boolean isEnded() {
        return currentEvent != null && currentEvent.endTime <= System.currentTimeMillis() / 1000;
    }

    /**
     * Hides the event for that many days, across restarts.
     */
    public void dismiss(int days) {
        // Example: days 7 gives now + 604,800,000 ms. The long literal keeps days * 86400000 from
        // overflowing int, which would happen from 25 days on.
        PrefsStore.getInstance().put(DISMISSED_UNTIL, System.currentTimeMillis() + days * 86400000L);
    }

    /**
     * Dismisses the event for 7 days, as EventActivity's check does; with finish true also closes
     * the activity the call came from.
     */
    public void dismissEvent(Context context, boolean finish) {
        dismiss(7);
        // A context that is not an Activity is still dismissed for but not closed.
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * ApiClient's session, null when nobody is signed in.
     */
    public ApiClient.Session getSession() {
        ApiClient.Session session = ApiClient.getSession();
        // Turns a signed-out session into null, so callers need only a null check.
        return session.isLoggedIn() ? session : null;
    }

    /**
     * The signed-in user's id, null when nobody is signed in.
     */
    public String getUser() {
        ApiClient.Session session = getSession();
        return session == null ? null : session.getUserId();
    }

    /**
     * Null clears the link (PrefsStore skips null values, so "" stands for none).
     */
    public void saveLink(String link) {
        PrefsStore.getInstance().put(INVITE_LINK, link == null ? "" : link);
    }

    /**
     * The stored invite link, read by both openEvent and openInvite.
     */
    private String getLink() {
        return PrefsStore.getInstance().get(INVITE_LINK, String.class);
    }

    /**
     * GET event with params as the query; on success the event becomes the current one and is the
     * result.
     */
    public void refreshEvent(Map params, final EventCallback callback) {
        ApiClient.getInstance().request("GET", "event", params, new ApiClient.ContentCallback() {
            @Override
            public void onResult(boolean success, String message, Object result) {
                if (success) {
                    // Gson parses the success body from its string form into EventData, and the
                    // parsed object replaces the raw JSON passed on.
                    currentEvent = new Gson().fromJson(result.toString(), EventData.class);
                    result = currentEvent;
                }
                // Runs on ApiClient's worker thread for both outcomes, so callers must post to the
                // main thread for UI work.
                callback.onResult(success, message, result);
            }
        });
    }

    /**
     * GET event/ranking: {"ranking": [{n, username, count}], "me": {n, username, count, link}?,
     * "message"?}.
     */
    public void fetchRanking(Map params, final EventCallback callback) {
        // The raw answer is passed straight through on the worker thread, without parsing.
        ApiClient.getInstance().request("GET", "event/ranking", params, callback::onResult);
    }

    /**
     * POST event/invite: keeps the answer's link; a failure is shown to the user.
     */
    public void invite(final Context context, final EventCallback callback) {
        ApiClient.getInstance().request("POST", "event/invite", null, new ApiClient.ContentCallback() {
            @Override
            public void onResult(boolean success, String message, final Object result) {
                if (success) {
                    // optString yields "" when the answer has no link, and saveLink stores that as
                    // no link.
                    saveLink(((JSONObject) result).optString("link"));
                } else {
                    // Only the error toast is posted to the main thread; the callback below still
                    // runs on the worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorHandler.showError(context, (JSONObject) result);
                        }
                    });
                }
                callback.onResult(success, message, result);
            }
        });
    }

    /**
     * Opens a share chooser with the invite link. The callers pass null as extra; it is not used.
     */
    public void openInvite(Activity activity, Object extra) {
        // A plain-text send intent wrapped in a chooser, so the user picks the app to share with.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getLink());
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.event_invite_share)));
    }

    /**
     * Shows the ranking response's message (sent for an ended event); nothing when it has none.
     */
    public void handleRankingExtras(Context context, Map response) {
        // Only the "message" key of the ranking answer is read, through String.valueOf.
        if (response.containsKey("message")) {
            Toast.makeText(context, String.valueOf(response.get("message")), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens EventActivity with the event as JSON in "DATA", or EventRankingActivity once the user
     * has an invite link. Without a current event it is fetched first.
     */
    public void openEvent(final Context context) {
        if (currentEvent == null) {
            // On success, the recursive call finds currentEvent set and opens a screen; on
            // failure, the error is toasted and nothing opens.
            refreshEvent(null, new EventCallback() {
                @Override
                public void onResult(final boolean success, String message, final Object result) {
                    // The answer comes on the worker thread, so it is posted to the main thread
                    // before starting an activity or showing a toast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                openEvent(context);
                            } else {
                                ErrorHandler.showError(context, (JSONObject) result);
                            }
                        }
                    });
                }
            });
            return;
        }
        // Example: after a successful invite saved a link this opens EventRankingActivity; with ""
        // stored it opens EventActivity.
        Intent intent = new Intent(context, getLink().length() > 0 ? EventRankingActivity.class : EventActivity.class);
        // The event travels as Gson JSON in "DATA", so the opened screen can rebuild it with the
        // same class.
        intent.putExtra("DATA", new Gson().toJson(currentEvent));
        context.startActivity(intent);
    }
}
