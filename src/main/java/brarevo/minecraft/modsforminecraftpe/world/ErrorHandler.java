/*
 * Turns an error, either a JSON object from the server client or a plain string, into a long toast
 * on the given context.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows an error message as a toast.
 */
public class ErrorHandler {

    /**
     * error is the failure object of ApiClient, {"message": "..."}.
     */
    public static void showError(Context context, JSONObject error) {
        // A null error gives an empty toast, and a JSON object without "message" also gives ""
        // through optString.
        showError(context, error == null ? "" : error.optString("message"));
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
