/*
 * Sort codes 0, 1 and 2; SORT_LATEST is 0 by default.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

public class SortOptions {
    public static int SORT_LATEST;
    public static int SORT_RATE = 1;
    public static int SORT_DOWNLOAD = 2;
}
