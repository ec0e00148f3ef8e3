/*
 * A JUnit rule that runs stubs/server/server.py with python3 as a child process. before() starts
 * it and returns only once a TCP connection to PORT succeeds; after() stops it and every server
 * made by start(). The static waitFor lets tests wait for work from other threads by idling the
 * main looper. data() and start() let a test read the stored JSON, change it and serve the changed
 * copy.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's server from stubs/server on the port the app's setting names, fresh for each
 * test, and waits on the main looper for work the app does on other threads.
 */
public class StubServer extends ExternalResource {
    /**
     * Shared by every instance, including those from start(), so all of them use this one port.
     */
    public static final int PORT = 8642;
    /**
     * Appended after "--port 8642" on the command line; empty for the rule's own server.
     */
    private final String[] extraArgs;
    /** Servers from start(), stopped with the rule's own even when a test fails first. */
    private static final java.util.List<StubServer> STARTED = new java.util.ArrayList<>();
    /**
     * Null before before() and after stop(), which lets stop() be called more than once.
     */
    private Process process;

    public StubServer(String... extraArgs) {
        this.extraArgs = extraArgs;
    }

    /**
     * Paths for the script, the log and data.json resolve from the project.basedir property, or
     * from the working directory when it is unset.
     */
    public static File projectDir() {
        return new File(System.getProperty("project.basedir", "."));
    }

    @Override
    public void before() throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                "python3", new File(projectDir(), "stubs/server/server.py").getPath(), "--port", String.valueOf(PORT)));
        cmd.addAll(java.util.Arrays.asList(extraArgs));
        // stdout and stderr go into one log file, which is overwritten at each start; start()
        // throws IOException if python3 cannot be run.
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(projectDir(), "target/stub-server.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // A successful connect means something listens on PORT; try-with-resources closes the
            // probe at once.
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (java.io.IOException e) {
                // Gives up with the last connect error after 10 seconds or as soon as the process
                // has exited; otherwise it retries every 50 ms. While another server still holds
                // PORT, the connect succeeds at once, so stop the rule's server before start().
                if (System.currentTimeMillis() > end || !process.isAlive()) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Override
    public void after() {
        // Stops this server first, then those from start(); clearing the list keeps stopped
        // servers from carrying over into the next test.
        stop();
        for (StubServer other : STARTED) other.stop();
        STARTED.clear();
    }

    /** Stops the server, so a test can see how the app meets a server that is down. */
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                // Waits for the process to exit after destroy(); an interrupt ends the wait early,
                // and the field is cleared anyway.
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }

    /** Runs the main looper until the condition holds, for up to 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // idle() runs every task already due on the main looper without moving its clock,
                // so callbacks posted from background threads run before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // The deadline is checked after the condition, so a condition met on the last pass
                // still succeeds.
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's stored data, stubs/server/data.json. */
    public static JSONObject data() throws Exception {
        File file = new File(projectDir(), "stubs/server/data.json");
        // Read again on each call, so a test can edit the returned object without touching the
        // file; a missing file throws NoSuchFileException.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts a server on the same port with this data in place of the stored one. */
    public static StubServer start(JSONObject data, TemporaryFolder folder) throws Exception {
        // newFile creates a uniquely named empty file; the folder must be an active rule, or it
        // throws IllegalStateException.
        File file = folder.newFile();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StubServer started = new StubServer("--data", file.getPath());
        // Returns once the new server accepts connections; it goes into STARTED so the rule's
        // after() stops it.
        started.before();
        STARTED.add(started);
        return started;
    }
}
