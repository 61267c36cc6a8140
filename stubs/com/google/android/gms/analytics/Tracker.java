// Stand-in for the Google Analytics tracker (Play Services analytics): the service is not available here; it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
