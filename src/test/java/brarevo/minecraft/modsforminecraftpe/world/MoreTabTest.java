/*
 * Walks the More tab of MainActivity through its screens against the stub server. These are the
 * help and tutorial web pages, the version label, the reminder alarm and its notification, and the
 * event and ranking screens. Each test opens the tab at index 2, taps an option, then starts the
 * activity that option launched from the recorded intent. Event tests depend on the EventManager
 * singleton, reset before each test, and on PrefsStore for the session, the invite link and the
 * dismissal. Several tests restart the stub server with an edited event to reach ended, future and
 * disabled states.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import brarevo.minecraft.modsforminecraftpe.world.adapter.MoreFragment;
import brarevo.minecraft.modsforminecraftpe.world.event.EventActivity;
import brarevo.minecraft.modsforminecraftpe.world.event.EventData;
import brarevo.minecraft.modsforminecraftpe.world.event.EventManager;
import brarevo.minecraft.modsforminecraftpe.world.event.EventRankingActivity;
import utils.AlarmNotifier;
import utils.PrefsStore;
import utils.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab's jobs through MainActivity against the server from stubs/: help and
 * tutorial pages, the version, the reminder, the event and its ranking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MoreTabTest {
    @Rule
    public StubServer server = new StubServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application context, used for system services and to reload PrefsStore.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshEventManager() throws Exception {
        // The singleton outlives a test; each test starts without a fetched event.
        Field instance = EventManager.class.getDeclaredField("instance");
        // Clearing the private static field makes the next getInstance build a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void helpAndTutorialOpenTheWebViewAndTheVersionShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MoreFragment more = moreTab(main);
        assertEquals("1.0", ((TextView) more.getView().findViewById(R.id.version_string)).getText().toString());

        // Each option's expected action bar title and the page URL the web view must load.
        String[][] options = {{"Help", "https://files.example/minecraft/help.html"}, {"Tutorial", "https://files.example/minecraft/mcpe.html"}};
        int[] ids = {R.id.option_help, R.id.option_tutorial};
        for (int i = 0; i < ids.length; i++) {
            more.getView().findViewById(ids[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
            assertEquals(options[i][0], ((TextView) page.findViewById(R.id.txt_actionbar_title)).getText().toString());
            WebView web = page.findViewById(R.id.webview);
            assertEquals(options[i][1], shadowOf(web).getLastLoadedUrl());

            // Two history entries give both back and forward somewhere to go, so each button
            // records exactly one invocation.
            shadowOf(web).pushEntryToHistory(options[i][1]);
            shadowOf(web).pushEntryToHistory("https://files.example/minecraft/next.html");
            page.findViewById(R.id.web_to_pre).performClick();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            page.findViewById(R.id.web_to_post).performClick();
            assertEquals(1, shadowOf(web).getGoForwardInvocations());
            page.findViewById(R.id.web_refresh).performClick();
            assertEquals(1, shadowOf(web).getReloadInvocations());

            // Back on the page closes it with RESULT_CANCELED.
            page.onBackPressed();
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        }
    }

    @Test
    public void reminderTurnsOnFiresANotificationAndTurnsOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        moreTab(main).getView().findViewById(R.id.option_notifications).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        TextView status = screen.findViewById(R.id.txt_alarm_status);
        assertEquals(screen.getString(R.string.notifications_off), status.getText().toString());

        ((TextView) screen.findViewById(R.id.edit_alarm_days)).setText("3");
        // Three days are entered before the alarm is turned on.
        screen.findViewById(R.id.btn_alarm_on).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // One alarm is expected, and its trigger time must match what AlarmNotifier stored.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        long alarmMs = AlarmNotifier.getInstance().getAlarmMs(screen);
        assertEquals(alarmMs, alarm.getTriggerAtMs());
        // Three days is 3 × 86 400 000 = 259 200 000 ms ahead; rounding absorbs the milliseconds
        // spent in the test.
        assertEquals(3, Math.round((alarmMs - System.currentTimeMillis()) / 86400000.0));
        assertTrue(status.getText().toString().startsWith("Reminder scheduled for "));

        // The alarm fires: the receiver posts the reminder, which opens the app.
        alarms.fireAlarm(alarm);
        // Idling runs the receiver that the alarm's pending intent targets.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(context.getString(R.string.reminder_title), shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(context.getString(R.string.reminder_body), shadowOf(posted.get(0)).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        screen.findViewById(R.id.btn_alarm_off).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Turning off cancels the alarm and stores -1 as the time.
        assertEquals(-1, AlarmNotifier.getInstance().getAlarmMs(screen));
        assertEquals(screen.getString(R.string.notifications_off), status.getText().toString());
    }

    @Test
    public void eventScreenShowsTheEventInvitesAndHidesForAWeek() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MoreFragment more = moreTab(main);
        EventActivity screen = (EventActivity) openEventOption(main, more, EventActivity.class);
        JSONObject event = StubServer.data().getJSONObject("event");

        RecyclerView list = screen.findViewById(R.id.gv_list);
        List<String> rows = rowTexts(list);
        int steps = event.getJSONArray("howToSteps").length();
        int terms = event.getJSONArray("termsList").length();
        // Four rows plus one per how-to step and one per term, so 3 steps and 2 terms would give 9
        // items.
        assertEquals(4 + steps + terms, list.getAdapter().getItemCount());
        assertEquals(event.getString("title"), ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        // The duration is three word characters, a space and two digits, then the same again after
        // a tilde.
        assertTrue(((TextView) screen.findViewById(R.id.txt_duration)).getText().toString().matches("\\w{3} \\d\\d ~ \\w{3} \\d\\d"));
        TextView desc = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_desc);
        Spanned span = (Spanned) desc.getText();
        // The first foreground color span in the description covers exactly the prize text.
        ForegroundColorSpan white = span.getSpans(0, span.length(), ForegroundColorSpan.class)[0];
        assertEquals(event.getString("prize"), span.subSequence(span.getSpanStart(white), span.getSpanEnd(white)).toString());
        // Steps are numbered with a period and terms prefixed with a dash; rowTexts joins the
        // number and title views.
        assertTrue(rows.contains("1." + event.getJSONArray("howToSteps").getString(0)));
        assertTrue(rows.contains("-" + event.getJSONArray("termsList").getString(terms - 1)));
        pullToRefresh(screen.swipeRefresh);
        // A refresh redraws the same rows.
        assertEquals(rows, rowTexts(list));
        // The event comes back whole from a parcel.
        Parcel parcel = Parcel.obtain();
        EventManager.getInstance().getCurrentEvent().writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts from the first written byte.
        parcel.setDataPosition(0);
        Gson gson = new Gson();
        // Comparing the Gson JSON of both objects checks every serialized field at once.
        assertEquals(gson.toJson(EventManager.getInstance().getCurrentEvent()), gson.toJson(EventData.CREATOR.createFromParcel(parcel)));

        // The link button asks for an invite link and opens the share chooser with it.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_link).performClick();
        StubServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The chooser carries the share intent inside EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite link comes from the stub server, with a token of word characters.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("http://127.0.0.1:8642/invite/\\w+"));

        // The check hides the event for 7 days and the option goes with it; OK closes.
        screen.findViewById(R.id.btn_check).performClick();
        assertFalse(EventManager.getInstance().isEventEnabled());
        // The fragment's remoteConfig is set before refreshState recomputes which options show.
        more.remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        more.refreshState();
        assertEquals(View.GONE, more.getView().findViewById(R.id.option_event).getVisibility());
        // OK closes the screen.
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rankingShowsRowsMyRankAndCountdown() throws Exception {
        // A signed-in session stored under SESSION lets the ranking find and fill the user's own
        // row.
        ApiClient.Session session = new ApiClient.Session();
        session.userid = "u9";
        session.username = "PixelPete";
        PrefsStore.getInstance().put("SESSION", session);
        // A saved invite link makes the event option open the ranking instead of the event screen.
        EventManager.getInstance().saveLink("http://127.0.0.1:8642/invite/old");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventRankingActivity screen = (EventRankingActivity) openEventOption(main, moreTab(main), EventRankingActivity.class);
        RecyclerView list = screen.findViewById(R.id.gv_list);
        // Twelve items: the image link row, the header and ten ranked rows.
        StubServer.waitFor(() -> list.getAdapter().getItemCount() == 12);

        // Rows after the image link and the header: medals for 1 to 3, the number above, masked names.
        View first = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_grade).getVisibility());
        // Usernames keep a prefix and mask the rest with asterisks; a two-letter name keeps only
        // its first letter.
        assertEquals("Craft******", ((TextView) first.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("57", ((TextView) first.findViewById(R.id.txt_count)).getText().toString());
        // Position 6 is rank 5, shown with a number and no medal.
        View fifth = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(View.GONE, fifth.findViewById(R.id.iv_grade).getVisibility());
        assertEquals("5", ((TextView) fifth.findViewById(R.id.txt_grade)).getText().toString());
        assertEquals("B*", ((TextView) fifth.findViewById(R.id.txt_username)).getText().toString());

        // The signed-in user's own row, and the countdown to the end.
        View mine = screen.findViewById(R.id.my_rank);
        assertEquals(View.VISIBLE, mine.getVisibility());
        assertEquals("9", ((TextView) mine.findViewById(R.id.txt_grade)).getText().toString());
        assertEquals("PixelPete", ((TextView) mine.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.txt_duration)).getText().toString().matches("\\d+ days left"));

        // The link row invites: the server counts it and the share chooser opens with my link.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_link).performClick();
        StubServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.matches("http://127.0.0.1:8642/invite/\\w+"));
        // After the invite, the server's count for the user rises, and the own-rank row shows 4.
        StubServer.waitFor(() -> "4".equals(((TextView) mine.findViewById(R.id.txt_count)).getText().toString()));
        // Scrolled to the end and back in a short list, rank 1 gets a recycled row and shows no number.
        screen.refreshLayout.getLayoutParams().height = 100;
        screen.refreshLayout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls down in 48-pixel steps, then back up until position 2 is bound again.
        for (int i = 0; i < 15; i++) list.scrollBy(0, 48);
        for (int i = 0; i < 15 && list.findViewHolderForAdapterPosition(2) == null; i++) list.scrollBy(0, -48);
        // The recycled view bound to rank 1 must have its number cleared, since rank 1 shows a
        // medal instead.
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_grade)).getText().toString());

        // A closed ranking's countdown stops.
        ActivityController<EventRankingActivity> closed = Robolectric.buildActivity(EventRankingActivity.class, screen.getIntent()).setup();
        // A second ranking screen is built from the same intent, then taken through to destroy.
        TextView duration = closed.get().findViewById(R.id.txt_duration);
        closed.pause().stop().destroy();
        // Clearing the text after destroy and idling two seconds shows that no countdown tick
        // writes to it afterward.
        duration.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", duration.getText().toString());

        // The left button dismisses the event and closes.
        screen.findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());
        // Leaving through the left button also disables the event.
        assertFalse(EventManager.getInstance().isEventEnabled());
    }

    @Test
    public void eventScreensCloseWithoutDataAndOnAnEndedEvent() throws Exception {
        // Started with no intent extras, both event screens finish at once.
        assertTrue(Robolectric.buildActivity(EventActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EventRankingActivity.class).setup().get().isFinishing());

        server.stop();
        // Negative start and end offsets put the whole event in the past, which the checks below
        // read as ended.
        startServer(StubServer.data().getJSONObject("event").put("startOffset", -864000).put("endOffset", -86400));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventActivity screen = (EventActivity) openEventOption(main, moreTab(main), EventActivity.class);
        assertTrue(screen.isFinishing());
        assertTrue(EventManager.getInstance().isEnded());
        // An ended event also reports itself disabled.
        assertFalse(EventManager.getInstance().isEventEnabled());

        // With an invite link the ranking opens instead: it shows the end and the server's message.
        EventManager.getInstance().saveLink("http://127.0.0.1:8642/invite/mine");
        EventRankingActivity ranking = (EventRankingActivity) openEventOption(main, moreTab(main), EventRankingActivity.class);
        // The toast shows the stub event's endedMessage.
        StubServer.waitFor(() -> StubServer.data().getJSONObject("event").getString("endedMessage").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Event Ended", ((TextView) ranking.findViewById(R.id.txt_duration)).getText().toString());
        // The right button closes the ended ranking.
        ranking.findViewById(R.id.btn_right).performClick();
        assertTrue(ranking.isFinishing());
    }

    @Test
    public void eventRulesFollowTheFlagTheTimesAndTheDismissal() throws Exception {
        server.stop();
        JSONObject event = StubServer.data().getJSONObject("event");
        // Each row holds the start offset, end offset and enabled flag served, then the expected
        // isEventEnabled, isActive and isEnded.
        Object[][] cases = {
                // startOffset, endOffset, enabled -> enabled, active, ended
                {-100, 86400, false, false, false, false},
                {86400, 864000, true, true, false, false},
                {-864000, -86400, true, true, false, true},
                {-100, 86400, true, true, true, false},
        };
        // A disabled flag turns everything off; a future start is enabled but not active; a past
        // end is enabled and ended; a running event is enabled and active.
        for (Object[] c : cases) {
            // Copies the event through its JSON text so each case edits a fresh object.
            StubServer own = startServer(new JSONObject(event.toString()).put("startOffset", c[0]).put("endOffset", c[1]).put("enabled", c[2]));
            EventManager manager = EventManager.getInstance();
            final boolean[] done = {false};
            // The callback sets done only on success, so a failed fetch keeps waitFor polling.
            manager.refreshEvent(null, (success, message, result) -> done[0] = success);
            StubServer.waitFor(() -> done[0]);
            assertEquals(c[3], manager.isEventEnabled());
            assertEquals(c[4], manager.isActive());
            assertEquals(c[5], manager.isEnded());
            // Stopped before the next case starts its own server.
            own.stop();
        }
        // Dismissed: hidden (kept in PrefsStore, read again at start); dismissed for 0 days: back.
        EventManager.getInstance().dismiss(1);
        // Re-initialising PrefsStore from the context reloads stored values, showing that the
        // dismissal survives a restart.
        PrefsStore.getInstance().init(context);
        assertFalse(EventManager.getInstance().isEventEnabled());
        assertFalse(EventManager.getInstance().isActive());
        // Dismissing for zero days brings the event back.
        EventManager.getInstance().dismiss(0);
        assertTrue(EventManager.getInstance().isActive());
    }

    private static MoreFragment moreTab(MainActivity main) {
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(2).performClick();
        // Idling lets the pager show tab index 2, the More tab.
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoreFragment) return (MoreFragment) fragment;
        }
        throw new AssertionError("no More tab");
    }

    /** Taps the event option and starts the screen it opens, which must be of the given type. */
    private static Activity openEventOption(MainActivity main, MoreFragment more, Class<? extends Activity> type) {
        more.getView().findViewById(R.id.option_event).performClick();
        // The option may wait on a server fetch before starting a screen, so the started intent is
        // polled.
        StubServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the end of a pull gesture does: calls the layout's refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // One second of looper time lets the refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows lacking either a number or a title view are skipped.
            TextView number = list.getChildAt(i).findViewById(R.id.txt_number);
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            // The empty string makes this a string concatenation of the two CharSequences.
            if (number != null && title != null) texts.add(number.getText() + "" + title.getText());
        }
        return texts;
    }

    /** A server on the same port with this event in place of the stored one. */
    private StubServer startServer(JSONObject event) throws Exception {
        // Replaces only the event key in the stub data, passing the temporary folder along.
        return StubServer.start(StubServer.data().put("event", event), folder);
    }
}
