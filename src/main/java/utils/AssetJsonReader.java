/*
 * Reads a text file from the app's assets and parses it into a JSON object, with readAssetText
 * building the text and loadJsonAsset parsing it.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonReader {

    /**
     * Returns null when the text is not valid JSON; for example, an empty string from a missing
     * asset makes JSONObject throw, and null comes back.
     */
    public static JSONObject loadJsonAsset(Context context, final String fileName) {
        String jsonStr = readAssetText(context, fileName);

        JSONObject jsonObject = null;
        if (jsonStr == null) {
            return null;
        }

        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static String readAssetText(Context context, final String fileName) {
        AssetManager am = context.getResources().getAssets();
        String line;
        StringBuilder builder = new StringBuilder();

        try (InputStream is = am.open(fileName, AssetManager.ACCESS_RANDOM);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks are dropped; parsing still
                // works where tokens are set apart by punctuation or other whitespace.
                builder.append(line);
            }
        } catch (Exception ignored) {
            return builder.toString();
        }
        return builder.toString();
    }
}
