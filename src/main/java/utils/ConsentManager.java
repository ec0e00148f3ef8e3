/*
 * Hands out one shared instance, built lazily under the class lock on the first call; its one
 * query answers false every time.
 */
package utils;

/**
 * The user's ad consent. Nothing asks for or stores consent, so ads are personalized.
 */
public class ConsentManager {

    private static ConsentManager instance;

    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public boolean isNonPersonalizedAds() {
        return false;
    }
}
