/*
 * Static helpers that turn addon fields into the text and colored chips shown on screen. addTag
 * inflates one chip into a FlowLayout and serves both server tag maps and the type tag the detail
 * screen builds. formatType and formatCategory map the mcpack and mcworld keys to string resources
 * through the application context. The other helpers only change case or shorten numbers.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nex3z.flowlayout.FlowLayout;

import java.util.HashMap;
import java.util.Locale;

/**
 * Labels and chips shared by the lists and detail screens.
 */
public class AddonUtils {

    /**
     * Adds one chip for a tag {"name": "Skin", "color": "4CAF50"}. The color is hex without '#';
     * without one the chip is grey like the type chip.
     */
    public static void addTag(Context context, HashMap tag, FlowLayout layout) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
        TextView txtType = view.findViewById(R.id.txt_type);
        // Once the '#' is added, the stored value must read as #RRGGBB or #AARRGGBB for
        // Color.parseColor.
        String color = tag.containsKey("color") ? "#" + tag.get("color") : "#9b9b9b";
        // SRC_ATOP tints only the drawn pixels of the chip's background, so its shape stays.
        txtType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
        txtType.setText(String.valueOf(tag.get("name")));
        layout.addView(view);
    }

    /**
     * The label of an addon type: mcpack and mcworld get the app's labels, others show as given.
     */
    public static String formatType(String type) {
        if (type.contentEquals("mcpack")) {
            // Uses the application context, so MyApplication must already provide one when a label
            // is first formatted.
            return MyApplication.getAppContext().getString(R.string.mcpack);
        } else if (type.contentEquals("mcworld")) {
            return MyApplication.getAppContext().getString(R.string.mcworld);
        }
        return type;
    }

    /**
     * short form abbreviates: 999 gives "999", 1234 "1.2K", 2500000 "2.5M". Otherwise digits are
     * grouped: 1234 gives "1,234".
     */
    public static String formatCount(int count, boolean shortForm) {
        if (!shortForm) {
            return String.format(Locale.US, "%,d", count);
        }
        String[] units = {"", "K", "M", "B"};
        double value = count;
        int unit = 0;
        // Stops at B, so no larger unit exists. The largest int, 2147483647, gives "2.1B".
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        if (unit == 0) {
            // Below 1000 the count is returned unchanged, with no decimal.
            return String.valueOf(count);
        }
        // One decimal, cut rather than rounded, so 999999 stays "999.9K"; "1.0K" shows as "1K".
        double cut = Math.floor(value * 10) / 10;
        return (cut == Math.rint(cut) ? String.valueOf((long) cut) : String.valueOf(cut)) + units[unit];
    }

    /**
     * The label of a request category: addon types as formatType, others capitalized.
     */
    public static String formatCategory(String category) {
        if (category.contentEquals("mcpack") || category.contentEquals("mcworld")) {
            return formatType(category);
        }
        return capitalize(category);
    }

    /**
     * A request status label, capitalized: "done" gives "Done".
     */
    public static String formatStatus(String status) {
        return capitalize(status);
    }

    private static String capitalize(String text) {
        if (text.length() == 0) {
            return text;
        }
        // Locale.US keeps the uppercasing of the first letter independent of the device language.
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
}
