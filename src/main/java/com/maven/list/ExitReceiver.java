/*
 * Finishes the activity it was built with on any broadcast it receives; which actions reach it
 * depends on the filter it is registered with.
 */
package com.maven.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes a list tab or the player screen when the app exits ("com.maven.player3.exit"). */
public class ExitReceiver extends BroadcastReceiver {
    private final Activity activity;

    public ExitReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
