/*
 * Sends the toggle-pause action to the playback service through whichever method the tab exposes:
 * sendPlaybackAction on the artist tab, otherwise startPlaybackService on the folder tab.
 */
package com.maven.list;

import android.view.View;

import com.maven.player3.PlaybackService;

/** A list tab's now-playing play button: toggles play and pause. */
public class NowPlayClickListener implements View.OnClickListener {
    private final ActivityCallbacks activity;

    public NowPlayClickListener(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Any activity that is not the artist tab is assumed to be the folder tab.
        if (activity instanceof ArtistAlbumBrowserActivity) {
            ((ArtistAlbumBrowserActivity) activity).sendPlaybackAction(PlaybackService.TOGGLEPAUSE_ACTION);
        } else {
            ((FolderBrowserActivity) activity).startPlaybackService(PlaybackService.TOGGLEPAUSE_ACTION);
        }
    }
}
