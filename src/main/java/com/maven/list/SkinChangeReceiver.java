package com.maven.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Play or pause changed: the artist tab's play button follows. The chosen folders changed
 * (CHANGE_FOLDER_SELECT): the artists are listed again.
 */
public class SkinChangeReceiver extends BroadcastReceiver {
    private final ArtistAlbumBrowserActivity activity;

    public SkinChangeReceiver(ArtistAlbumBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("CHANGE_FOLDER_SELECT".equals(intent.getAction())) {
            activity.search(MediaUtils.getSearchWord());
        } else {
            activity.updateNowPlaying();
        }
    }
}
