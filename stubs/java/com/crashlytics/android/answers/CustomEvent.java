// Stand-in for Crashlytics Answers' CustomEvent: an event to log; Answers records nothing here, so nothing is kept.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
