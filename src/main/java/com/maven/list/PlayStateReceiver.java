/*
 * Handles two kinds of broadcast. CHANGE_FOLDER_SELECT reruns the search with the stored word so
 * the rows match the new folder choice, and every other action refreshes now-playing.
 */
package com.maven.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Play or pause changed: a list tab's play button follows. The chosen folders changed
 * (CHANGE_FOLDER_SELECT, which the artist tab listens for): the rows are listed again.
 */
public class PlayStateReceiver extends BroadcastReceiver {
    private final ActivityCallbacks activity;

    public PlayStateReceiver(ActivityCallbacks activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is the receiver of equals, so a null action also falls through to
        // updateNowPlaying.
        if ("CHANGE_FOLDER_SELECT".equals(intent.getAction())) {
            activity.search(MediaUtils.getSearchWord());
        } else {
            activity.updateNowPlaying();
        }
    }
}
