// Stand-in for Crashlytics Answers: a service that is not served here; it records nothing.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSearch(SearchEvent event) {
    }

    public void logCustom(CustomEvent event) {
    }
}
