/*
 * Wraps the three values of an activity result in a constructor that keeps none of them.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Intent;

public class ActivityResult {

    public ActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
