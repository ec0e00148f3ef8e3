// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one config value; with nothing fetched here it is the static default.
package com.google.firebase.remoteconfig;

/**
 * Lacks asBoolean, asLong and the real interface's other methods.
 */
public interface FirebaseRemoteConfigValue {

    String asString();

    double asDouble();
}
