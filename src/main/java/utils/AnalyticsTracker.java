/*
 * Sends analytics events through a lazily created shared instance that holds one Firebase
 * Analytics handle. Each search is built both as an Answers search event and as a Firebase bundle
 * carrying the same fields. The valid-login event is sent on each call until a flag in private
 * shared preferences records that it went out. Every method catches any exception and only prints
 * it, so callers never see a failure.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.world.ApiClient;
import brarevo.minecraft.modsforminecraftpe.world.MyApplication;

/**
 * logSearch and logValidLogin send their events to Firebase Analytics and to Answers;
 * trackEvent and logCustomEvent send nothing.
 */
public class AnalyticsTracker {

	private FirebaseAnalytics analytics;
	private static AnalyticsTracker instance;
	public AnalyticsTracker() {
		analytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
	}

	public static AnalyticsTracker getInstance() {
		// The lock on the class makes concurrent first calls share one instance.
		synchronized (AnalyticsTracker.class) {
			if(instance == null) {
				instance = new AnalyticsTracker();
			}
			return instance;
		}

	}

	public void trackEvent(String eventName, Map<String, String> params){
	}

	public void logSearch(String query, String filter, String sort, String domain) {
		try {
			Bundle params = new Bundle();
			SearchEvent event = new SearchEvent();
			if(query != null) {
				event.putQuery(query);
				params.putString("keyword", query);
			}

			// A filter, sort or domain that is a Java null, or the text "null" in any case, is
			// treated as absent; the query is checked only for a Java null.
			if(filter != null && !filter.equalsIgnoreCase("null")) {
				event.putCustomAttribute("filter", filter);
				params.putString("filter", filter);
			}
			if(sort != null && !sort.equalsIgnoreCase("null")) {
				event.putCustomAttribute("sort", sort);
				params.putString("sort", sort);
			}
			if(domain != null && !domain.equalsIgnoreCase("null")) {
				event.putCustomAttribute("domain", domain);
				params.putString("domain", domain);
			}
			Answers.getInstance().logSearch(event);
			analytics.logEvent("custom_search", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logValidLogin(Context context) {
		try {
			SharedPreferences loginLog = context.getSharedPreferences("LOGIN_EVENT_TRACK", Context.MODE_PRIVATE);
			boolean checked = loginLog.getBoolean("checked", false);
			// Once the flag is true, nothing is logged, so later logins are not reported.
			if(checked == false) {
				CustomEvent event = new CustomEvent("Valid Login");
				String provider;

				if(ApiClient.getSession().isLoggedIn()) {
					provider = ApiClient.getSession().getProvider();
					event.putCustomAttribute("valid", "true");
					event.putCustomAttribute("provider", provider);
				} else {
					event.putCustomAttribute("valid", "false");
				}
				Answers.getInstance().logCustom(event);

				Bundle param = new Bundle();

				if(ApiClient.getSession().isLoggedIn()) {
					param.putString("provider", ApiClient.getSession().getProvider());
					param.putString("valid", "true");
				} else {
					param.putString("valid", "false");
				}

				analytics.logEvent("custom_valid_login", param);

				// The flag is written only after both events were sent; if either send throws, the
				// catch skips this line and the next call tries again.
				loginLog.edit().putBoolean("checked", true).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logCustomEvent(String eventName, Map<String, String> params) {
		try {
			Bundle bundle = new Bundle();
			CustomEvent event = new CustomEvent(eventName);
			if(params != null) {
				for( Map.Entry<String, String> entry: params.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					event.putCustomAttribute(key, value);

					bundle.putString(key, value);
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
        }
	}
}
