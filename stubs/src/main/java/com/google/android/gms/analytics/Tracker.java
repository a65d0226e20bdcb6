/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): holds its tracking
 * id and sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * A tracker of one tracking id.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
