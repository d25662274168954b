/*
 * Refreshes the player screen on the service's broadcasts: the metachanged action also refreshes
 * the now-playing display and song extras, and every broadcast received, metachanged included,
 * refreshes the play button.
 */
package com.maven.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's broadcasts: a new song refreshes the text, art and bookmark; a play state
 * change refreshes the play button.
 */
class PlaybackReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    PlaybackReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if("com.maven.player3.metachanged".equals(intent.getAction()))
        {
            activity.updateNowPlaying();
            activity.showSongExtras();
        }
        activity.updatePlayButton();
    }
}
