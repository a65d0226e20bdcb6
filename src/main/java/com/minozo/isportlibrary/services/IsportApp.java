package com.minozo.isportlibrary.services;

import android.app.Application;

/**
 * The library's Application. The databases and NotificationService reach the app's context
 * through {@link #getInstance()}; the app's own Application extends this class.
 */
public class IsportApp extends Application {

    private static IsportApp instance;

    /**
     * The running application, or null before its onCreate.
     */
    public static IsportApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
