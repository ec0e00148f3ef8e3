/*
 * Launches the app against a fresh stub server and records what its first screen shows. The
 * StubServer rule has the server listening before start() runs. start() uses StubServer.waitFor to
 * pump the main looper until the list holds items, then marks the window visible so images load.
 * It draws the decor view into a bitmap, writes it as a PNG and walks the view tree for visible
 * texts.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the server from stubs/, then the manifest's launcher activity
 * under Robolectric as the host. Saves a picture of the screen (-Dscreenshot, default
 * target/screen.png) and prints the texts that show. Run by name only (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * JUnit runs before() ahead of each test and after() once it ends, even on failure, so the
     * server already listens on StubServer.PORT when the activity is built.
     */
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void start() throws Exception {
        // The intent resolves to the activity with the MAIN/LAUNCHER filter in the merged
        // manifest; if there is none it is null and launch.getComponent() throws a
        // NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // and attached to a window when it returns.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This succeeds only when gv_list exists, has an adapter and holds at least one item;
        // waitFor idles the main looper between checks so results from other threads get
        // delivered, and throws an AssertionError after 10 seconds.
        StubServer.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.gv_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        View root = activity.getWindow().getDecorView();
        // Under SDK 35 the window reports itself hidden, and image views start no load until
        // the view root is told it is visible.
        Object viewRoot = root.getParent();
        // dispatchAppVisibility is a hidden ViewRootImpl method reached by reflection;
        // getDeclaredMethod throws NoSuchMethodException if the SDK's class lacks it.
        java.lang.reflect.Method visible = viewRoot.getClass().getDeclaredMethod("dispatchAppVisibility", boolean.class);
        visible.setAccessible(true);
        visible.invoke(viewRoot, true);
        // This is wall-clock time, not looper time: the condition stays false for 3 seconds while
        // waitFor keeps idling the looper every 20 ms, and it ends well inside waitFor's 10-second
        // limit.
        long until = System.currentTimeMillis() + 3000;
        StubServer.waitFor(() -> System.currentTimeMillis() > until);
        // Images fade in on the looper's clock from their first draw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Both draws go into the same bitmap: the first only starts the fades, the 500 ms idle
        // moves the looper clock past them, and the second paints the finished frame over the
        // first.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        // The parent folder is not created here; if target is missing, FileOutputStream throws
        // FileNotFoundException.
        File out = new File(System.getProperty("screenshot", new File(StubServer.projectDir(), "target/screen.png").getPath()));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Visits views depth first in child order; isShown() is false when the view or any ancestor is
     * not VISIBLE or the view is detached, so a hidden subtree is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        // Buttons and EditTexts extend TextView, so their texts print too; empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
