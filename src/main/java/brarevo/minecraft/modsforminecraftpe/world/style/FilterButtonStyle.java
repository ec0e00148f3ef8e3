/*
 * Styles a filter button as selected or normal. From Lollipop on it tints the existing background
 * with a color state list. On older versions, where background tinting is not available, it swaps
 * the whole background drawable.
 */
package brarevo.minecraft.modsforminecraftpe.world.style;

import android.os.Build;
import android.view.View;

import brarevo.minecraft.modsforminecraftpe.world.R;

public class FilterButtonStyle {

    public static void setSelectedStyle(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundTintList(view.getContext().getResources().getColorStateList(R.color.yello_selected_filter_btn));
        } else {
            view.setBackgroundResource(R.drawable.bg_rect_button_filter);
        }
    }

    /**
     * Same version split as setSelectedStyle, with the unselected tint or drawable.
     */
    public static void setNormalStyle(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundTintList(view.getContext().getResources().getColorStateList(R.color.yello_primary));
        } else {
            view.setBackgroundResource(R.drawable.bg_non_selected_rect_button_filter);
        }
    }
}
