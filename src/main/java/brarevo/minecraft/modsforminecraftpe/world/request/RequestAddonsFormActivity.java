/*
 * Fills a form from the request map in the intent: title, description, url and a category spinner
 * built from a string-array resource. The spinner shows formatted labels, while the parallel
 * categories list keeps the raw values that are sent back, so the two lists must stay aligned by
 * index. Saving collects the fields into a map and sends them with the request id through
 * ApiClient.editRequest, then closes on success. On failure it re-enables saving and shows the
 * server's message on the main looper.
 */
package brarevo.minecraft.modsforminecraftpe.world.request;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.world.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.ErrorHandler;
import brarevo.minecraft.modsforminecraftpe.world.R;

/**
 * Edits the addon request passed in the "EXTRA_INFO" extra. Saving sends the fields to the server
 * and closes the form.
 */
public class RequestAddonsFormActivity extends FragmentActivity {
    /**
     * The request as a raw map; id, title, description, url and category are read from it.
     */
    private HashMap requestData;
    private EditText titleText, descriptionText, urlText;
    private Spinner categorySpinner;
    /**
     * Raw category values in spinner order; the label list is built from it one to one.
     */
    private List<String> categories;
    private View saveButton;
    /**
     * Main-looper handler that brings ApiClient's answer back to the views.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_addon_form);
        handler = new Handler(getMainLooper());
        requestData = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");

        titleText = findViewById(R.id.edit_title);
        descriptionText = findViewById(R.id.edit_description);
        urlText = findViewById(R.id.edit_url);
        categorySpinner = findViewById(R.id.spinner_category);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the add
        // below would throw.
        categories = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.request_categories)));
        // A category outside the list is offered too, so saving keeps it unless another is picked.
        if (requestData.get("category") != null && !categories.contains(String.valueOf(requestData.get("category")))) {
            // Appended at the end, so its index equals the length of the resource list.
            categories.add(String.valueOf(requestData.get("category")));
        }
        List<String> _labels = new ArrayList<String>();
        for (String _category : categories) {
            // formatCategory is only for display; save sends the raw value at the same index.
            _labels.add(AddonUtils.formatCategory(_category));
        }
        ArrayAdapter<String> _adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _labels);
        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(_adapter);

        // A key present with a null value would show as "null", since String.valueOf is applied.
        titleText.setText(requestData.containsKey("title") ? String.valueOf(requestData.get("title")) : "");
        descriptionText.setText(requestData.containsKey("description") ? String.valueOf(requestData.get("description")) : "");
        urlText.setText(requestData.containsKey("url") ? String.valueOf(requestData.get("url")) : "");
        // Example: a category "x" missing from the resource list was appended above, so it is
        // found and selected here. With no category, String.valueOf gives "null", which is not
        // found unless listed, and the spinner stays on its first entry.
        if (categories.contains(String.valueOf(requestData.get("category")))) {
            categorySpinner.setSelection(categories.indexOf(String.valueOf(requestData.get("category"))));
        }

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // A missing id is sent as the text "null".
        final String _requestId = String.valueOf(requestData.get("id"));
        // All four fields are sent every time, unchanged ones included.
        final HashMap<String, Object> _fields = new HashMap<String, Object>();
        _fields.put("title", titleText.getText().toString());
        _fields.put("description", descriptionText.getText().toString());
        _fields.put("url", urlText.getText().toString());
        // The spinner position indexes the raw list, which matches because labels and categories
        // were built in the same order.
        _fields.put("category", categories.get(categorySpinner.getSelectedItemPosition()));
        // Disabled so repeated taps cannot send the same edit twice while the call is pending.
        saveButton.setEnabled(false);
        // ApiClient answers on its worker thread.
        ApiClient.getInstance().editRequest(_requestId, _fields, new ApiClient.ContentCallback() {
            @Override
            public void onResult(final boolean success, String message, final Object result) {
                // Posting to the main looper lets finish and the button change run on the UI
                // thread.
                handler.post(new Runnable() {
                    public void run() {
                        if (success) {
                            // The form just closes; the edited values are not returned to the
                            // caller as a result.
                            finish();
                        } else {
                            saveButton.setEnabled(true);
                            // result is ApiClient's failure object, and its message is toasted.
                            ErrorHandler.showError(RequestAddonsFormActivity.this, (JSONObject) result);
                        }
                    }
                });
            }
        });
    }
}
