/*
 * Keeps a static handle to the running Application, so code without a context can reach one. Also
 * offers screen size and orientation checks read from the current configuration. onCreate fills
 * the handle first and then readies PrefsStore and Fresco, so both are set up before any activity
 * runs.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import utils.PrefsStore;

/**
 * Starts what the app needs before any screen: the preference store and Fresco.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs; getAppContext throws NullPointerException if it is called earlier.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Phones stay in portrait; tablets may rotate.
     */
    public static boolean isRotationAllowed(Context context) {
        return isTablet(context);
    }

    /**
     * True for the large and xlarge size classes.
     */
    public static boolean isTablet(Context context) {
        // The masked bits hold an ordered size class, so one >= comparison covers every class from
        // large up.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeTablet(Context context) {
        // Same masked comparison, but only xlarge screens pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance and getAppContext work for everything that runs after it.
        instance = this;
        PrefsStore.getInstance().init(this);
        // Java memory and transcoder, so images load without Fresco's native libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);
    }
}
