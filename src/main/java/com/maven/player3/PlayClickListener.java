/*
 * Toggles playback through the bound service by asking whether it is playing, then pausing or
 * playing, and always refreshes the play button afterwards.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.View;

/**
 * The play button: pauses a playing song, else plays.
 */
class PlayClickListener implements View.OnClickListener
{
    private MainActivity activity;

    PlayClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        // Null until PlaybackServiceConnection connects and again after a disconnect, so taps in
        // between do nothing.
        if(activity.playbackService == null)
        {
            return;
        }
        try
        {
            if(activity.playbackService.isPlaying())
            {
                activity.playbackService.pause(false, false);
            } else
            {
                activity.playbackService.play();
            }
        } catch(RemoteException ex)
        {
        }
        // Reached even after a swallowed RemoteException.
        activity.updatePlayButton();
    }
}
