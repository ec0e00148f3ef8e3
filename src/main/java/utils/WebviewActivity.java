/*
 * Shows one web page inside the app, taking the URL and title from the launching intent's
 * WEBVIEW_URL and WEBVIEW_TITLE extras. The title goes into a custom toolbar text view while the
 * action bar title is blanked. The page loads with JavaScript and DOM storage on, a progress bar
 * tracks loading, and three buttons drive back, forward and reload. Leaving by the back key or the
 * Up button finishes with RESULT_CANCELED and the launching intent.
 */
package utils;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import brarevo.minecraft.modsforminecraftpe.world.R;

public class WebviewActivity extends AppCompatActivity {
    /**
     * Stays null when no URL was passed, which is why the button listener checks it.
     */
    WebView webView;

    ProgressBar progressBar;
    Context context;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;

    /**
     * One listener serves all three buttons and tells them apart by view ID; back and forward do
     * nothing when the history has no page in that direction.
     */
    private View.OnClickListener navigationListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(webView != null) {
                switch(view.getId()) {
                    case R.id.web_refresh:
                        webView.reload();
                        break;
                    case R.id.web_to_pre:
                        if(webView.canGoBack()) {
                            webView.goBack();
                        }
                        break;
                    case R.id.web_to_post:
                        if(webView.canGoForward()) {
                            webView.goForward();
                        }
                }
            }

        }
    };

    /**
     * The back key closes the activity instead of moving back through web history; only the back
     * button in the layout does that.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Application application = (Application)getApplicationContext();
        context = this;

        setupWebView();
    }
    private void setupWebView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progress);

        // read intent data
        Intent launchIntent = getIntent();

        String pageTitle = launchIntent.getStringExtra("WEBVIEW_TITLE");
        String pageUrl = launchIntent.getStringExtra("WEBVIEW_URL");

        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);

        backButton.setOnClickListener(navigationListener);
        forwardButton.setOnClickListener(navigationListener);
        refreshButton.setOnClickListener(navigationListener);

        // A missing title is shown as empty text.
        if(pageTitle == null) pageTitle = "";

        ActionBar actionBar = getSupportActionBar();
        // The blank action bar title keeps the toolbar from showing a label beside the custom
        // title view.
        actionBar.setTitle("");

        TextView actionTitle = findViewById(R.id.txt_actionbar_title);
        actionTitle.setText(pageTitle);

        DebugLog.warn(DebugLog.getCallerTag(),"LOAD URL "+pageUrl);
        // With no URL, nothing is loaded and the web view is left unconfigured and empty.
        if (pageUrl != null) {
            webView = findViewById(R.id.webview);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Update the progress bar with page loading progress
                    progressBar.setProgress(newProgress);
                    // The bar is hidden once progress reaches 100 and shown again for any lower
                    // value, so a reload or a link click brings it back.
                    if (newProgress == 100) {
                        // Hide the progress bar
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLog.warn(DebugLog.getCallerTag(),"Webview Test.." + url);
                    // Web links stay in this view by returning false. Any other scheme, for
                    // example mailto:, is handed to an outside app, and true is returned even when
                    // no app handles it, so the web view does not load it.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("WebviewActivity", "Start loading URL: "+ url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebviewActivity", "Finished loading URL: " +url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("WebviewActivity", "Error: " + description);
                    // Uses the activity stored in context, since this inside the client refers to
                    // the client itself.
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadResource(WebView view, String url) {

                }
            });

            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here; all other items go to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
