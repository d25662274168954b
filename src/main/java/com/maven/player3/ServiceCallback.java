/*
 * Implements the service's remote callback by moving all screen work onto the activity's
 * refreshHandler. A failed play becomes a short toast carrying the error number. A screen update
 * becomes an empty message. An earphone change refreshes the play button, whatever isOn is.
 */
package com.maven.player3;

import android.widget.Toast;

/**
 * The service's callback. It arrives on a binder thread, so the screen work is posted to the
 * main thread's refresh handler.
 */
class ServiceCallback extends IRemoteServiceCallback.Stub
{
    private MainActivity activity;

    ServiceCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    public void cannotPlay(final int errorNum)
    {
        activity.refreshHandler.post(new Runnable() {
            public void run()
            {
                Toast.makeText(activity, activity.getString(R.string.cannot_play, errorNum),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setScreen()
    {
        // RefreshHandler ignores what, so 0 carries no meaning.
        activity.refreshHandler.sendEmptyMessage(0);
    }

    public void earphoneChange(boolean isOn)
    {
        activity.refreshHandler.post(new Runnable() {
            public void run()
            {
                activity.updatePlayButton();
            }
        });
    }
}
