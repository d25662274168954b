/*
 * Clears the activity's isOverlayShown flag, the counterpart of OverlayClickListener setting it,
 * on any broadcast it receives; the intent is never read.
 */
package com.maven.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The floating controller was closed.
 */
class OverlayReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    OverlayReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.isOverlayShown = false;
    }
}
