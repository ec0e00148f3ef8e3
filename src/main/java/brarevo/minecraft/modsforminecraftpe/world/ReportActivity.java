/*
 * Collects a non-empty reason and sends it with the request id through ApiClient, with the send
 * button disabled while the call is pending. The answer is posted back to the main looper. Success
 * toasts and closes; failure re-enables the button and shows the server's message.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

/**
 * Reports the addon request given in the "REQUEST_ID" extra with a reason typed by the user.
 */
public class ReportActivity extends FragmentActivity {
    private String requestId;
    private EditText reasonText;
    private View sendButton;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Bound to the main looper, so callbacks from ApiClient's worker thread can touch views.
        handler = new Handler(getMainLooper());
        requestId = getIntent().getStringExtra("REQUEST_ID");
        reasonText = findViewById(R.id.edit_reason);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    private void sendReport() {
        // Trimmed, so a reason of only spaces counts as empty.
        final String reason = reasonText.getText().toString().trim();
        if (reason.isEmpty()) {
            Toast.makeText(this, getString(R.string.report_reason_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to stop a second report while one is pending; only the failure path turns it
        // back on.
        sendButton.setEnabled(false);
        // ApiClient answers on its worker thread.
        ApiClient.getInstance().reportRequest(requestId, reason, new ApiClient.ContentCallback() {
            @Override
            public void onResult(final boolean success, String message, final Object result) {
                handler.post(new Runnable() {
                    public void run() {
                        if (success) {
                            Toast.makeText(ReportActivity.this, getString(R.string.report_done), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            sendButton.setEnabled(true);
                            // On failure, result is ApiClient's error object, whose message is
                            // toasted.
                            ErrorHandler.showError(ReportActivity.this, (JSONObject) result);
                        }
                    }
                });
            }
        });
    }
}
