/*
 * Steps the repeat mode through the service: the click computes the next mode, hands it to the
 * service and copies it into the activity only once the remote call succeeds, then redraws the
 * button. showIcon picks the icon from the activity's repeatMode, using skin drawables or built-in
 * resources.
 */
package com.maven.player3;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.View;

/**
 * The repeat button: the next of the four repeat modes (0 none, 1 one, 2 all, 3 none-list),
 * handed to the service and shown by its icon.
 */
class PlayModeClickListener implements View.OnClickListener
{
    private MainActivity activity;

    PlayModeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        if(activity.playbackService == null)
        {
            return;
        }
        // Wraps after the last mode: repeatMode 3 gives (3 + 1) % 4 = 0.
        int mode = (activity.repeatMode + 1) % 4;
        try
        {
            activity.playbackService.setPlayMode(mode);
        } catch(RemoteException ex)
        {
            // On failure repeatMode and the icon keep their old values, so they never get ahead of
            // the service.
            return;
        }
        activity.repeatMode = mode;
        showIcon(activity);
    }

    /**
     * Also called by PlaybackServiceConnection after reading the mode from the service; repeatMode
     * indexes both arrays, so it must stay between 0 and 3.
     */
    static void showIcon(MainActivity activity)
    {
        int mode = activity.repeatMode;
        Drawable[] skinIcons = {activity.loopNoneDrawable, activity.loopOneDrawable,
                activity.loopAllDrawable, activity.loopNoneListDrawable};
        int[] icons = {R.drawable.main_loop_none, R.drawable.main_loop_one,
                R.drawable.main_loop_all, R.drawable.main_loop_none_list};
        if(activity.hasCustomSkin)
        {
            activity.playModeButton.setImageDrawable(skinIcons[mode]);
        } else
        {
            activity.playModeButton.setImageResource(icons[mode]);
        }
    }
}
