/*
 * On any broadcast it is registered for, refreshes the shared now-playing bar through MediaUtils,
 * then lets the activity update its own now-playing state.
 */
package com.maven.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Another song plays: a list tab's now-playing bar follows. */
public class MetaChangedReceiver extends BroadcastReceiver {
    private final ActivityCallbacks activity;

    public MetaChangedReceiver(ActivityCallbacks activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the given ActivityCallbacks to also be an Activity.
        MediaUtils.updateNowPlayingBar((Activity) activity);
        activity.updateNowPlaying();
    }
}
