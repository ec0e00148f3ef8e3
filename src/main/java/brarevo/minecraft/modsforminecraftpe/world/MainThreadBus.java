/*
 * Otto event bus shared as a lazily created singleton; postOnMainThread queues the event on a
 * main-looper Handler, so subscribers receive it on the main thread whatever thread called it.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {
    private Handler mainHandler;
    private static MainThreadBus instance;

    public static synchronized MainThreadBus getInstance() {
        if (instance == null) {
            instance = new MainThreadBus();
        }
        return instance;
    }

    public MainThreadBus() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void postOnMainThread(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posts through the shared singleton, not this instance, so a bus built with the
                // public constructor still delivers to the shared one.
                getInstance().post(event);
            }
        });
    }
}
