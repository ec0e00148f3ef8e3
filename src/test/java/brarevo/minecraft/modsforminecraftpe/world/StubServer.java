package brarevo.minecraft.modsforminecraftpe.world;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's server from stubs/server on the port the app's setting names, fresh for each
 * test, and waits on the main looper for work the app does on other threads.
 */
public class StubServer extends ExternalResource {
    public static final int PORT = 8642;
    private final String[] extraArgs;
    private Process process;

    public StubServer(String... extraArgs) {
        this.extraArgs = extraArgs;
    }

    public static File projectDir() {
        return new File(System.getProperty("project.basedir", "."));
    }

    @Override
    public void before() throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                "python3", new File(projectDir(), "stubs/server/server.py").getPath(), "--port", String.valueOf(PORT)));
        cmd.addAll(java.util.Arrays.asList(extraArgs));
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(projectDir(), "target/stub-server.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Override
    public void after() {
        stop();
    }

    /** Stops the server, so a test can see how the app meets a server that is down. */
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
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
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
