package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which is not served here: it keeps the collection flag and
 * reports nothing.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
