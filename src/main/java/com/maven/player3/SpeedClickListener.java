/*
 * Advances the saved speed step and persists it before touching the service, so the step is kept
 * even while unbound. When bound, it hands the service the mapped value and switches speed control
 * on.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.View;

/**
 * The speed step button: the next speed (1 to maxSpeed, then back to 1; 5 = normal), saved in
 * pref "speed" and handed to the service, which then plays at it.
 */
class SpeedClickListener implements View.OnClickListener
{
    private MainActivity activity;

    SpeedClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        // At or past maxSpeed it wraps to 1. With maxSpeed 9, for example, 9 becomes 1 and 4
        // becomes 5.
        activity.speed = activity.speed >= activity.maxSpeed ? 1 : activity.speed + 1;
        activity.prefs.edit().putInt("speed", activity.speed).commit();
        if(activity.playbackService == null)
        {
            return;
        }
        try
        {
            activity.playbackService.setSpeed(activity.speed * 10 - 50);
            // Every step also switches speed control on, even if it was off.
            activity.playbackService.enableSpeedControl(true);
        } catch(RemoteException ex)
        {
        }
    }
}
