/*
 * Turns speed control on or off from the service's own current state rather than a local copy.
 * When turning it on, the saved speed is handed over first. The button's selected state follows
 * the new value.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.view.View;

/**
 * The speed button: turns the playback speed control on or off. When on, the service plays at
 * the saved speed (pref "speed", 1 to maxSpeed, 5 = normal).
 */
class SpeedButtonClickListener implements View.OnClickListener
{
    private MainActivity activity;

    SpeedButtonClickListener(MainActivity activity)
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
            boolean speedOn = !activity.playbackService.getSpeedControlOnOff();
            if(speedOn)
            {
                // Maps the step to the service's value: speed 5 gives 5 * 10 - 50 = 0, and speed 1
                // gives -40.
                activity.playbackService.setSpeed(activity.speed * 10 - 50);
            }
            activity.playbackService.enableSpeedControl(speedOn);
            activity.playbackService.SpeedControlOnOff(speedOn);
            // Not reached if any remote call above throws, so the button keeps its old state then.
            activity.speedButton.setSelected(speedOn);
        } catch(RemoteException ex)
        {
        }
    }
}
