/*
 * Rates the first addon on the main list from its row's stars and follows the ReviewActivity round
 * trip through the StubServer. The result is then handed back to MainActivity with receiveResult.
 * The expected stats come from the item's own stat.rate read before rating, so they hold for
 * whatever counts the server starts with. The same result is then pointed at a second list item
 * whose stat map was removed.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.adapter.AddonListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Rating an addon from a list row's stars. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Serves both the addon list and the rating call.
     */
    @Rule public StubServer server = new StubServer();

    @Test
    public void fourStarsUpdateTheServerAndTheRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.gv_list);
        // Rows appear only after the server answers, so wait for the first one.
        StubServer.waitFor(() -> list.getChildCount() > 0);
        // item is the adapter's own map, so changes made when the result arrives show up in it.
        HashMap item = ((AddonListAdapter) list.getAdapter()).items.get(0);
        Map rate = (Map) ((Map) item.get("stat")).get("rate");
        int count = (Integer) rate.get("count");
        int sum = (Integer) rate.get("sum");

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.review_images).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code is checked here and later passed back unchanged through receiveResult.
        assertEquals(600, started.requestCode);
        assertEquals(item.get("id"), started.intent.getStringExtra("EXTRA_ADDON_ID"));
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, started.intent).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_stars)).setRating(4);
        review.findViewById(R.id.btn_send).performClick();
        StubServer.waitFor(review::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        Intent result = shadowOf(review).getResultIntent();
        assertEquals(item.get("id"), result.getStringExtra("EXTRA_ADDON_ID"));
        Map stats = (Map) result.getSerializableExtra("RATE");
        assertEquals(count + 1, stats.get("count"));
        assertEquals(sum + 4, stats.get("sum"));
        // Rounded to one decimal; for example, sum 10 and count 2 plus a 4 give 14*10/3 = 46.67,
        // rounded to 47, so 4.7.
        double avg = Math.round((sum + 4) * 10.0 / (count + 1)) / 10.0;
        assertEquals(avg, ((Number) stats.get("avg")).doubleValue(), 0.0001);

        // The list applies the stats, then the signature check that follows throws as it stands.
        RuntimeException signature = assertThrows(RuntimeException.class,
                () -> shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result));
        assertEquals("It is not you!", signature.getMessage());
        // The stats are already in the adapter's item when the exception comes.
        assertEquals(stats, ((Map) item.get("stat")).get("rate"));
        // Lets the row rebind before its stars are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup stars = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.review_images);
        int full = 0;
        for (int s = 0; s < stars.getChildCount(); s++) if (stars.getChildAt(s).isSelected()) full++;
        // Stars are filled up to the average rounded up, so 4.7 selects 5.
        assertEquals((int) Math.ceil(avg), full);

        // An addon listed without stats takes the new rate stats too.
        HashMap bare = ((AddonListAdapter) list.getAdapter()).items.get(1);
        // With stat removed, this checks that a missing map gets created rather than skipped.
        bare.remove("stat");
        // The same result intent now names the second item's id.
        result.putExtra("EXTRA_ADDON_ID", (String) bare.get("id"));
        assertEquals("It is not you!", assertThrows(RuntimeException.class,
                () -> shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)).getMessage());
        assertEquals(stats, ((Map) bare.get("stat")).get("rate"));
    }
}
