/*
 * Toggles shuffle through the service. The local flag flips only once the remote call returns.
 * showIcon redraws the button from that flag, using the skin's drawables when a custom skin is set
 * and built-in resources otherwise.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.View;

/**
 * The shuffle button: switches the service's shuffle and shows its icon.
 */
class ShuffleClickListener implements View.OnClickListener
{
    private MainActivity activity;

    ShuffleClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        if(activity.playbackService == null)
        {
            return;
        }
        try
        {
            // A RemoteException skips the next line, leaving shuffleEnabled and the icon as they
            // were.
            activity.playbackService.setIsShuffle(!activity.shuffleEnabled);
            activity.shuffleEnabled = !activity.shuffleEnabled;
        } catch(RemoteException ex)
        {
            return;
        }
        showIcon(activity);
    }

    /**
     * Also called by PlaybackServiceConnection right after it reads shuffle from the service.
     */
    static void showIcon(MainActivity activity)
    {
        if(activity.hasCustomSkin)
        {
            activity.shuffleButton.setImageDrawable(activity.shuffleEnabled
                    ? activity.shuffleOnDrawable : activity.shuffleOffDrawable);
        } else
        {
            activity.shuffleButton.setImageResource(activity.shuffleEnabled
                    ? R.drawable.main_shuffle_on : R.drawable.main_shuffle_off);
        }
    }
}
