// Stand-in for Crashlytics Answers' SearchEvent: a search to log; Answers records nothing here, so nothing is kept.
package com.crashlytics.android.answers;

public class SearchEvent {

    public SearchEvent putQuery(String query) {
        return this;
    }

    public SearchEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
