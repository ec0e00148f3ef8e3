/*
 * Builds the app's "more" tab: it inflates the layout, wires each option row to an activity, shows
 * the app version and sets up pull-to-refresh and Google sign-in. Firebase Remote Config is
 * fetched only when AdsManager reports Google Play available, so remoteConfig may stay null; the
 * help and tutorial handlers then fall back to fixed URLs, and the event-row checks are skipped.
 * onCreateView must run first, because it stores context and the views that the click handlers,
 * refreshState and the sign-in builder all use. Each refresh, resume or successful result for
 * request 999 calls refreshState, which re-applies the event row's visibility and title.
 */
package brarevo.minecraft.modsforminecraftpe.world.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import brarevo.minecraft.modsforminecraftpe.world.AdsManager;
import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import utils.WebviewActivity;
import brarevo.minecraft.modsforminecraftpe.world.NotificationsActivity;
import brarevo.minecraft.modsforminecraftpe.world.R;
import brarevo.minecraft.modsforminecraftpe.world.event.EventManager;
import utils.DebugLog;

public class MoreFragment
        extends Fragment {
    /**
     * Set in onCreateView; every click handler and the Google client builder read it, so it is
     * null until the view exists.
     */
    public Context context;
    /**
     * Stays null without Play services; getValue then throws a NullPointerException, which the
     * help and tutorial handlers catch before falling back to their default URL.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Only onDestroy touches it, dismissing it if it is set and still showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Passed to enableAutoManage; a failed connection is logged and its error message is shown as
     * a long toast.
     */
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            DebugLog.e(DebugLog.getTag(), "Google Sign Result.. Failed.." + result.getErrorMessage());
            Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };
    private View addonRequestOption;
    private GoogleApiClient apiClient;
    private View eventOption;
    private View tutorialOption;
    public SwipeRefreshLayout refreshLayout;
    /**
     * After a 1000 ms delay the spinner is set on and refreshState runs. refreshState switches the
     * spinner off as its first step, so it stops as soon as the state is re-applied.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reload the options shortly after the pull gesture
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshState();
                }
            }, 1000L);
        }
    };

    /**
     * Acts only when a session exists and its provider is exactly "google"; contentEquals is
     * case-sensitive. It asks for an ID token for the web client ID plus the email, hands the
     * client to ApiClient, and connects if it is not already connected.
     */
    private void setupGoogleSignIn() {
        if ((ApiClient.getInstance().isLoggedIn()) && (ApiClient.getSession().getProvider().contentEquals("google"))) {
            try {
                apiClient = new GoogleApiClient.Builder(context).enableAutoManage(getActivity(), connectionFailedListener).addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()).build();
                ApiClient.getInstance().setGoogleApiClient(apiClient);
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                }
            } catch (IllegalStateException exception) {
                // An IllegalStateException is only printed, so the fragment keeps working without
                // a client; a repeat call from onActivityResult on the same activity can cause
                // one.
                exception.printStackTrace();
            }
            return;
        }
    }

    private void setupOptions(View view) {
        view.findViewById(R.id.option_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Help");
                String url = null;
                // Starting from null means any exception, including a null remoteConfig, leaves
                // url empty, and the check below then chooses the default page.
                try {
                    DebugLog.e(DebugLog.getTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                    url = remoteConfig.getValue("info_url").asString();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // A missing or empty remote value falls back to the default help page.
                if ((url == null) || (url.length() == 0)) {
                    url = "https://files.example/minecraft/help.html";
                }
                intent.putExtra("WEBVIEW_URL", url);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.option_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                startActivity(new Intent(context, NotificationsActivity.class));
            }
        });
        // Looked up here, but its listener is attached only after the version label is filled.
        tutorialOption = view.findViewById(R.id.option_tutorial);
        try {
            // The version name comes from the package manager; if the lookup fails, the label is
            // hidden instead of left blank.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            String.valueOf(packageInfo.versionCode);
            ((TextView) view.findViewById(R.id.version_string)).setText(versionName);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            view.findViewById(R.id.version_string).setVisibility(View.GONE);
        }
        tutorialOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "Tutorial");
                // Preset to the default, but a successful getValue replaces it even with an empty
                // string; the length check further down restores the default in that case.
                String url = "https://files.example/minecraft/mcpe.html";
                try {
                    DebugLog.e(DebugLog.getTag(), "Fetch..... " + remoteConfig.getValue("tutorial_url").asString());
                    url = remoteConfig.getValue("tutorial_url").asString();
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                } catch (ClassCastException exception) {
                    exception.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if ((url == null) || (url.length() == 0)) {
                    url = "https://files.example/minecraft/mcpe.html";
                }
                intent.putExtra("WEBVIEW_URL", url);
                startActivity(intent);
            }
        });

        this.eventOption = view.findViewById(R.id.option_event);
        this.eventOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                EventManager.getInstance().openEvent(context);
            }
        });
        // Sets the first visibility from isEventEnabled, and only when remote config exists;
        // otherwise the row keeps its layout default until refreshState runs.
        if (this.remoteConfig != null) {
            try {
                if (!EventManager.getInstance().isEventEnabled()) {
                    view.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Must be assigned before refreshState runs, because refreshState dereferences it without
        // a null check.
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(new int[]{R.color.colorAccent});
        refreshState();
    }

    /**
     * Safe to call repeatedly: it clears the spinner, then, only when remoteConfig exists, sets
     * the event row to gone or visible with its current title. Exceptions from EventManager are
     * printed and leave the row as it was.
     */
    public void refreshState() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (remoteConfig != null) {
            // Nothing sets addonRequestOption (this tab's layout has none), so this is skipped. It
            // would only ever hide the option; nothing makes it visible again on a later refresh.
            if (addonRequestOption != null && AddonListAdapter.shouldShowAd(remoteConfig.getValue("addon_request_hidden").asDouble())) {
                addonRequestOption.setVisibility(View.GONE);
            }
            try {
                // This uses isActive(), while setupOptions uses isEventEnabled(). Because
                // setupOptions calls refreshState() last, this check decides the final visibility.
                if (!EventManager.getInstance().isActive()) {
                    eventOption.setVisibility(View.GONE);
                } else {
                    eventOption.setVisibility(View.VISIBLE);
                    ((TextView) eventOption.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data may be null here; string concatenation prints it as "null".
        DebugLog.debug(DebugLog.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Only a successful result for request 999 re-applies the option state and the sign-in
        // setup.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 999)) {
            refreshState();
            setupGoogleSignIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        context = getContext();
        // remoteConfig is only fetched here, so the check decides whether every later
        // remote-config branch runs.
        if (AdsManager.getInstance().isGooglePlayAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        new Handler(Looper.getMainLooper());
        // Options come before sign-in, so the views and refreshLayout exist before anything else
        // uses the fragment.
        setupOptions(view);
        setupGoogleSignIn();
        return view;
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy stops a still-showing dialog from outliving the
        // fragment.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already run by the time the fragment resumes, so refreshLayout is set,
        // and each return to the tab re-reads the event state.
        refreshState();
        DebugLog.e(DebugLog.getTag(), "Resume.. bookmark");
    }

    @Override
    public void onStart() {
        // Only passes through to the superclass; the client's lifecycle is handled by
        // enableAutoManage.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Also a plain pass-through; no connection is closed here.
        super.onStop();
    }
}
