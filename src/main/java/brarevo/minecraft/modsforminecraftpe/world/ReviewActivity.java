/*
 * Shows an optional creator name, lets the user pick stars and sends the star count, rounded down,
 * to ApiClient.rateAddon. The answer arrives on a worker thread and is moved to the UI thread.
 * There, success returns the parsed rate stats to the caller, and failure re-enables sending and
 * toasts the error.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Rates one addon (extra EXTRA_ADDON_ID) with 1 to 5 stars. On success it returns RESULT_OK with
 * EXTRA_ADDON_ID and RATE, the addon's new rate stats {count, sum, avg}.
 */
public class ReviewActivity extends AppCompatActivity {

    private String addonId;
    private RatingBar ratingBar;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");
        // The creators map is shown by its username when it has one.
        if (getIntent().getSerializableExtra("EXTRA_CREATOR") instanceof Map) {
            // The map is read raw, so any non-null username value is shown through String.valueOf.
            Object name = ((Map) getIntent().getSerializableExtra("EXTRA_CREATOR")).get("username");
            if (name != null) {
                TextView creator = findViewById(R.id.txt_creator);
                creator.setText(getString(R.string.review_creator, String.valueOf(name)));
                creator.setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ratingBar = findViewById(R.id.rating_stars);
        sendButton = findViewById(R.id.btn_send);
        // Sending needs at least one star.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Fires on every change, so clearing the stars back to 0 disables sending again.
                sendButton.setEnabled(rating >= 1);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Stays disabled until showResult runs, so one tap sends one rating.
        sendButton.setEnabled(false);
        // getRating is a float and the cast drops any fraction, so 3.5 would be sent as 3.
        ApiClient.getInstance().rateAddon(addonId, (int) ratingBar.getRating(), new ApiClient.ContentCallback() {
            @Override
            public void onResult(final boolean success, String message, final Object result) {
                // ApiClient answers on its worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(success, (JSONObject) result);
                    }
                });
            }
        });
    }

    private void showResult(boolean success, JSONObject result) {
        // The answer may arrive after the user closed the screen; then nothing is shown or
        // returned.
        if (isFinishing()) {
            return;
        }
        try {
            if (success) {
                Intent data = new Intent();
                data.putExtra("EXTRA_ADDON_ID", addonId);
                // If parseMap throws, the code falls through to the failure branch below with the
                // success body passed as the error.
                data.putExtra("RATE", AddonParser.parseMap(result));
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on failure or a parse error; the button comes back so the user can try again.
        sendButton.setEnabled(true);
        ErrorHandler.showError(this, result);
    }
}
