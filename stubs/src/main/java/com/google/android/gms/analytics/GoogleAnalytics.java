/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): no analytics service can be
 * had here, so this hands out plain trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point of the analytics stand-in: one instance per application.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker for the given tracking id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
