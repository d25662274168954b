/*
 * Handler that, for any message whatever its what, refreshes the now-playing display and the play
 * button; ServiceCallback sends it empty messages from the binder thread.
 */
package com.maven.player3;

import android.os.Handler;
import android.os.Message;

/**
 * Refreshes the player screen from the service on the main thread.
 */
class RefreshHandler extends Handler
{
    private MainActivity activity;

    RefreshHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        activity.updateNowPlaying();
        activity.updatePlayButton();
    }
}
