/*
 * Process-wide mutable static flags; ads and first-run state are read directly by other classes,
 * such as the ad checks in the wallpaper screen.
 */
package brarevo.minecraft.modsforminecraftpe.world;

public class AppFlags {

    public static boolean isFirstRun = false;

        public static String nativeAdUnitId;
        public static boolean adsEnabled;

        public static boolean isRated;

}
