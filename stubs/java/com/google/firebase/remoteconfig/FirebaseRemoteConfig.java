// Stand-in for Firebase Remote Config: a service that is not served here; nothing is fetched, so every key answers the library's static default ("", false, 0.0).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private static final FirebaseRemoteConfigValue STATIC_VALUE = new FirebaseRemoteConfigValue() {
        @Override
        public String asString() {
            return "";
        }

        @Override
        public double asDouble() {
            return 0.0;
        }
    };

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Ignores the key; the real call gives the fetched or in-app default value first.
     */
    public FirebaseRemoteConfigValue getValue(String key) {
        return STATIC_VALUE;
    }

    public String getString(String key) {
        return STATIC_VALUE.asString();
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public double getDouble(String key) {
        return STATIC_VALUE.asDouble();
    }
}
