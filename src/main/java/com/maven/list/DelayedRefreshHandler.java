package com.maven.list;

import android.os.Handler;
import android.os.Message;

/** Message 0: the library could not be read; the artist tab queries it again. */
public class DelayedRefreshHandler extends Handler {
    private final ArtistAlbumBrowserActivity activity;

    public DelayedRefreshHandler(ArtistAlbumBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && activity.adapter != null) {
            activity.queryArtists(activity.adapter.getQueryHandler(), null, MediaUtils.getSearchWord());
        }
    }
}
