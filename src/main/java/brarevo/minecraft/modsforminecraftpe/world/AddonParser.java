/*
 * Converts org.json trees into nested HashMap and ArrayList values that can travel in an Intent as
 * a Serializable and be read with plain casts. parseAddons keeps only the object entries of a list
 * answer and hands each to parseMap, which converts every field through parseValue, recursing into
 * nested objects and arrays.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns server JSON into plain Java values: objects become HashMap, arrays ArrayList, whole
 * numbers Integer (Long past the int range) and other numbers Double.
 */
public class AddonParser {

    /**
     * Entries that are not objects are skipped.
     */
    public static List<HashMap<String, Object>> parseAddons(JSONArray array) throws JSONException {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Numbers, strings and other non-object entries are skipped, so the result can be
            // shorter than the array.
            if (array.get(i) instanceof JSONObject) {
                list.add(parseMap(array.getJSONObject(i)));
            }
        }
        return list;
    }

    public static HashMap<String, Object> parseMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, parseValue(object.get(key)));
        }
        return map;
    }

    private static Object parseValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return parseMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(parseValue(array.get(i)));
            }
            return list;
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // rint separates whole from fractional values: 2.5 stays a Double, while 3.0 goes on
            // as a whole number.
            if (number != Math.rint(number)) {
                return number;
            }
            // longValue is taken from the original Number, so a Long such as 3000000000 keeps all
            // its digits. It doesn't fit an int, so it stays a Long, while 42 becomes an Integer.
            long whole = ((Number) value).longValue();
            return whole == (int) whole ? (Object) Integer.valueOf((int) whole) : (Object) Long.valueOf(whole);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings and Booleans pass through unchanged.
        return value;
    }
}
