/*
 * Application subclass that adds one lazily created Google Analytics tracker on top of the iSport
 * library's application class.
 */
package com.quanomex.ihealth.Application;

import com.minozo.isportlibrary.services.IsportApp;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends IsportApp {
    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
