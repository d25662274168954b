package com.maven.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Play or pause changed: the folder tab's play button follows. */
public class PlayStateReceiver extends BroadcastReceiver {
    private final FolderBrowserActivity activity;

    public PlayStateReceiver(FolderBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateNowPlaying();
    }
}
