/*
 * A background loop posts a now-playing refresh to the UI thread and then sleeps one second, for
 * as long as isForeground stays true.
 */
package com.maven.list;

/** Refreshes the artist tab's now-playing art and play button each second while it is in front. */
public class PlaybackPoller extends Thread {
    private final ArtistAlbumBrowserActivity activity;

    public PlaybackPoller(ArtistAlbumBrowserActivity activity) {
        this.activity = activity;
        // As a daemon thread it never keeps the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (activity.isForeground) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Rechecked on the UI thread, because the flag may have dropped between
                    // posting and running.
                    if (activity.isForeground) {
                        activity.updateNowPlaying();
                    }
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once.
                return;
            }
        }
    }
}
