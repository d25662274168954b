/*
 * When run, clears the activity's serviceStarted flag and does nothing else.
 */
package com.maven.list;

/** Lets the artist tab send the next play/pause action to the service. */
public class DelayedServiceStopRunnable implements Runnable {
    private final ArtistAlbumBrowserActivity activity;

    public DelayedServiceStopRunnable(ArtistAlbumBrowserActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.serviceStarted = false;
    }
}
