package com.maven.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's exit broadcast ("com.maven.player3.exit") closes the player screen.
 */
class ExitActionReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    ExitActionReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.finish();
    }
}
