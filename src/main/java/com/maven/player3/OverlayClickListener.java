/*
 * On each tap, starts the OverlayControl service, marks the overlay as shown on the activity, then
 * moves the activity's whole task to the back.
 */
package com.maven.player3;

import android.content.Intent;
import android.view.View;

/**
 * The overlay button: starts the floating controller and leaves the player screen.
 */
class OverlayClickListener implements View.OnClickListener
{
    private MainActivity activity;

    OverlayClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.startService(new Intent(activity, OverlayControl.class));
        // Set here and cleared by OverlayReceiver, so the flag stays true until a broadcast
        // reaches that receiver.
        activity.isOverlayShown = true;
        activity.moveTaskToBack(true);
    }
}
