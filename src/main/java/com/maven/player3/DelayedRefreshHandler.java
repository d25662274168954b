/*
 * Runs on the main looper. Skipping the refresh once the activity is finishing ends the cycle,
 * because updateNowPlaying is what posts the next message.
 */
package com.maven.player3;

import android.os.Handler;
import android.os.Message;

/**
 * The periodic refresh: updateNowPlaying sends what 0 every 2 seconds.
 */
class DelayedRefreshHandler extends Handler
{
    private MainActivity activity;

    DelayedRefreshHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(msg.what == 0 && !activity.isFinishing())
        {
            activity.updateNowPlaying();
        }
    }
}
