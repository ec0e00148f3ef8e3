/*
 * Drives the addon request detail, edit form and report screens under Robolectric against the
 * StubServer rule, which serves requests over HTTP on 127.0.0.1. Each test signs a user in by
 * writing a session into PrefsStore, reads a request straight from the server with readRequest,
 * and passes it as the ITEM extra to start the detail activity. It then taps buttons or menu items
 * through choose. Results arrive after background work, so assertions on toasts, text and
 * finishing state wait through StubServer.waitFor. Server state is read again with readRequest
 * after each change, and signIn always runs before the activity is built.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;
import brarevo.minecraft.modsforminecraftpe.world.request.AddonFragment;
import brarevo.minecraft.modsforminecraftpe.world.request.RequestAddonsDetailActivity;
import brarevo.minecraft.modsforminecraftpe.world.request.RequestAddonsFormActivity;
import utils.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The addon request screens against the app's server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class RequestAddonsTest {
    /**
     * As a JUnit rule it is set up and torn down around every test; tests that call stop use it to
     * make later calls from the app fail to connect.
     */
    @Rule public StubServer server = new StubServer();

    /** Request 1 is u4's (two addons, status "done"); request 2 is u5's (no status). */
    private static HashMap readRequest(String id, String userId) throws Exception {
        // Reads the request with a plain HttpURLConnection rather than the app's own client, so
        // the test sees what the server holds.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/requests/" + id).openConnection();
        // A null userId sends no X-User-Id header; with one, the response can carry per-user
        // fields such as liked_by_me.
        if (userId != null) c.setRequestProperty("X-User-Id", userId);
        // Any status but 200 gives null, which ownerRemovesRequest relies on to show a request is
        // gone.
        if (c.getResponseCode() != 200) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Copies byte by byte until read returns -1 at end of stream; the whole body is then
            // decoded as UTF-8.
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        // parseMap gives the HashMap form that start passes on as the ITEM extra.
        return AddonParser.parseMap(new JSONObject(out.toString("UTF-8")));
    }

    private static void signIn(String userId) {
        // Only userid is set on the session, since that is the one thing these tests vary between
        // owner and non-owner.
        ApiClient.Session session = new ApiClient.Session();
        session.userid = userId;
        PrefsStore.getInstance().put("SESSION", session);
    }

    private static RequestAddonsDetailActivity start(HashMap item) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("ITEM", item);
        // setup carries the activity through create, start and resume, so its views are already
        // filled from the ITEM extra when this returns.
        return Robolectric.buildActivity(RequestAddonsDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps "more" and picks the item with this text; asserts the items offered. */
    private static void choose(Activity a, String pick, String... offered) {
        // The menu dialog may appear only after background work, hence the wait before reading
        // getLatestDialog.
        a.findViewById(R.id.btn_right).performClick();
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The offered items must match exactly and in order, which checks which actions the
        // signed-in user is given.
        assertEquals(Arrays.asList(offered), dialog.getItems());
        // The click goes to the parent of the matched TextView, the row that holds it; find
        // returns null when no item has that text, and the next line would then throw.
        View row = find(dialog.getView(), pick);
        ((View) row.getParent()).performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, checking a view
     * before its children and returning null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof test in the loop condition ends the loop at once for leaf views, so no
        // separate guard is needed before the casts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void detailShowsRequestAndItsAddonPages() throws Exception {
        // Request 1 is read without a user header and no session is set, since this test only
        // views it.
        RequestAddonsDetailActivity a = start(readRequest("1", null));
        assertEquals(a.getString(R.string.mcpack), text(a, R.id.txt_addon_category));
        assertEquals("Done", text(a, R.id.txt_status));
        // The status background must be a ColorDrawable, or the cast throws before the color is
        // compared.
        assertEquals(Color.parseColor("#4CAF50"), ((ColorDrawable) a.findViewById(R.id.txt_status).getBackground()).getColor());
        assertEquals("Pet dragons that follow you", text(a, R.id.txt_request_title));
        assertTrue(text(a, R.id.txt_desc).startsWith("Tamable dragons"));
        assertTrue(text(a, R.id.txt_link).contains("https://example.com/pet-dragons"));
        assertEquals("12", text(a, R.id.txt_like_vote));
        assertEquals("SteveFan", text(a, R.id.txt_username));

        ViewPager pager = a.findViewById(R.id.container);
        FragmentPagerItemAdapter adapter = (FragmentPagerItemAdapter) pager.getAdapter();
        // Request 1 holds two addons, so the pager has one page for each.
        assertEquals(2, adapter.getCount());
        // Pages are created by the pager only when needed, so wait until the second page exists
        // and has its view.
        StubServer.waitFor(() -> adapter.getPage(1) != null && adapter.getPage(1).getView() != null);
        AddonFragment page = (AddonFragment) adapter.getPage(1);
        assertEquals("Furniture Mod", ((TextView) page.getView().findViewById(R.id.txt_addon_title)).getText().toString());
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        // For example, on a display 1080 pixels wide this is 180*1080/320 = 607 after integer
        // division; multiplying first keeps the precision.
        int imageHeight = 180 * size.x / 320; // a 320x180 image at full width on a phone
        assertEquals(imageHeight, page.getView().findViewById(R.id.img_addon).getLayoutParams().height);
        // The pager is as tall as the image plus 100dp, converted with the same dpToPx the adapter
        // uses.
        assertEquals(imageHeight + AddonListAdapter.dpToPx(100), pager.getLayoutParams().height);
    }

    @Test
    public void missingItemShowsErrorAndEmptyScreen() {
        signIn("u5");
        // Built with no ITEM extra, so the activity has no request to show.
        RequestAddonsDetailActivity a = Robolectric.buildActivity(RequestAddonsDetailActivity.class).setup().get();
        assertEquals("Cannot load requests. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.txt_request_title));
        // With no item, the suggestion form stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layout_suggestion_form).getVisibility());
        // No owner is known: a signed-in user may only report (this threw a NullPointerException).
        choose(a, a.getString(R.string.report), a.getString(R.string.report));
        // Choosing Report with no loaded request ends in this toast.
        assertEquals("Request not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voteLikesAndUnlikesOnServer() throws Exception {
        signIn("u4");
        // Request 2 starts with 3 likes, so one tap by u4 should show 4.
        RequestAddonsDetailActivity a = start(readRequest("2", "u4"));
        a.findViewById(R.id.btn_vote).performClick();
        // The count changes only after the server answers, so wait on the text.
        StubServer.waitFor(() -> "4".equals(text(a, R.id.txt_like_vote)));
        assertEquals(ContextCompat.getColor(a, R.color.liked_color), ((TextView) a.findViewById(R.id.txt_like_vote)).getCurrentTextColor());
        HashMap onServer = readRequest("2", "u4");
        assertEquals(4, ((HashMap) onServer.get("likes")).get("count"));
        assertEquals(true, onServer.get("liked_by_me"));
        // The updated item is also set as the activity result, and the likes count inside it must
        // match the server.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(4, ((HashMap) ((HashMap) shadowOf(a).getResultIntent().getSerializableExtra("ITEM")).get("likes")).get("count"));

        // A second tap takes the like back: 3 on screen and on the server.
        a.findViewById(R.id.btn_vote).performClick();
        StubServer.waitFor(() -> "3".equals(text(a, R.id.txt_like_vote)));
        assertEquals(3, ((HashMap) readRequest("2", "u4").get("likes")).get("count"));
    }

    @Test
    public void voteWithServerDownShowsError() throws Exception {
        RequestAddonsDetailActivity a = start(readRequest("2", null));
        // Stopped after the screen is loaded, so only the vote call fails.
        server.stop();
        a.findViewById(R.id.btn_vote).performClick();
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Any non-empty message passes; the exact connection error text is not fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // The count stays at the server's 3, so the screen does not change it before the server
        // confirms.
        assertEquals("3", text(a, R.id.txt_like_vote));
    }

    @Test
    public void ownerEditsRequest() throws Exception {
        signIn("u4");
        // A category outside the form's list stays unless another is picked.
        HashMap request = readRequest("1", "u4");
        // map is not among the form's choices, yet the form must show it as Map and save map back
        // unchanged.
        request.put("category", "map");
        RequestAddonsDetailActivity a = start(request);
        choose(a, a.getString(R.string.edit), a.getString(R.string.edit), a.getString(R.string.remove));
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(RequestAddonsFormActivity.class.getName(), form.getComponent().getClassName());
        // Edit opens the form with the request and closes the detail screen.
        assertTrue(a.isFinishing());

        // The form is built from the very intent the detail screen started, so it gets exactly the
        // extras Edit passed.
        RequestAddonsFormActivity f = Robolectric.buildActivity(RequestAddonsFormActivity.class, form).setup().get();
        EditText title = f.findViewById(R.id.edit_title);
        assertEquals("Pet dragons that follow you", title.getText().toString());
        assertEquals("Map", ((Spinner) f.findViewById(R.id.spinner_category)).getSelectedItem());
        title.setText("Pet dragons and eggs");
        f.findViewById(R.id.btn_save).performClick();
        // The form finishes once saving is done, so it is safe to read the server after this.
        StubServer.waitFor(f::isFinishing);
        HashMap onServer = readRequest("1", null);
        assertEquals("Pet dragons and eggs", onServer.get("title"));
        // Only the title was edited; the category goes back as it was.
        assertEquals("map", onServer.get("category"));
    }

    @Test
    public void ownerRemovesRequest() throws Exception {
        signIn("u4");
        RequestAddonsDetailActivity a = start(readRequest("1", "u4"));
        choose(a, a.getString(R.string.remove), a.getString(R.string.edit), a.getString(R.string.remove));
        StubServer.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.toast_delete_done), ShadowToast.getTextOfLatestToast());
        // readRequest gives null on any non-200, so this shows request 1 is gone from the server.
        assertNull(readRequest("1", null));
    }

    @Test
    public void nonOwnerCannotDelete() throws Exception {
        signIn("u5");
        // Request 1 belongs to u4, so u5 is offered only Report.
        RequestAddonsDetailActivity a = start(readRequest("1", "u5"));
        a.findViewById(R.id.btn_right).performClick();
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(Arrays.asList(a.getString(R.string.report)), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
        a.deleteRequest(); // what Remove would do
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal leaves the screen open and the server's title unchanged.
        assertEquals("Only the owner of this request can change it", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("Pet dragons that follow you", readRequest("1", null).get("title"));
    }

    @Test
    public void otherUserReportsRequest() throws Exception {
        signIn("u5");
        // A request whose data names no owner offers a signed-in user Report as well.
        HashMap request = readRequest("1", "u5");
        // Only the local copy loses its user field; the server still has it.
        request.remove("user");
        RequestAddonsDetailActivity a = start(request);
        choose(a, a.getString(R.string.report), a.getString(R.string.report));
        Intent report = shadowOf(a).getNextStartedActivity();
        // The report screen gets the request id as a string extra.
        assertEquals("1", report.getStringExtra("REQUEST_ID"));

        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        ((EditText) r.findViewById(R.id.edit_reason)).setText("The link is spam");
        // Sending finishes the report screen, and only then is the confirmation toast checked.
        r.findViewById(R.id.btn_send).performClick();
        StubServer.waitFor(r::isFinishing);
        assertEquals(r.getString(R.string.report_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyReasonIsNotSent() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("REQUEST_ID", "1");
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        server.stop(); // a report sent now would show a connection error
        ((EditText) r.findViewById(R.id.edit_reason)).setText("   ");
        // A reason of only spaces counts as empty.
        r.findViewById(R.id.btn_send).performClick();
        // There is no finishing to wait on, so the test sleeps to let any background send run,
        // then drains the main looper so a late toast would show.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(r.getString(R.string.report_reason_empty), ShadowToast.getTextOfLatestToast());
        // Exactly one toast means no connection error appeared, so nothing was sent.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(r.isFinishing());
    }
}
