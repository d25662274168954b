/*
 * Switches the player's playback controls by broadcast action: an unmount calls
 * setPlaybackControls(true, false), and any other action this receiver is registered for calls
 * setPlaybackControls(false, false) and then refreshes the now-playing display.
 */
package com.maven.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SD card: the controls are off while it is unmounted and come back when it is mounted.
 */
class MediaReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    MediaReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
        {
            activity.setPlaybackControls(true, false);
        } else
        {
            activity.setPlaybackControls(false, false);
            activity.updateNowPlaying();
        }
    }
}
