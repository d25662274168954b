/*
 * Drives the menu rescan through numbered messages: 0 shows the spinner, 2 opens a
 * MediaScannerConnection held by the concrete tab, and 1 hides the spinner and reruns the search
 * with the stored word. The tab's own connection client receives the scanner callbacks; this
 * handler only creates and connects the connection.
 */
package com.maven.list;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;

/**
 * A list tab's rescan from the menu: 0 shows progress, 2 starts the media scanner, 1 (the scan
 * is done) lists the rows again.
 */
public class ScanStateHandler extends Handler {
    private final ActivityCallbacks activity;

    public ScanStateHandler(ActivityCallbacks activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ((Activity) activity).setProgressBarIndeterminateVisibility(true);
                break;
            case 2:
                if (activity instanceof ArtistAlbumBrowserActivity) {
                    ArtistAlbumBrowserActivity artists = (ArtistAlbumBrowserActivity) activity;
                    // The new connection replaces the tab's mediaScanner field. connect() returns
                    // at once, and the client is called back once the scanner service is bound.
                    artists.mediaScanner = new MediaScannerConnection(artists, artists.scanConnectionClient);
                    artists.mediaScanner.connect();
                } else {
                    FolderBrowserActivity folders = (FolderBrowserActivity) activity;
                    folders.mediaScanner = new MediaScannerConnection(folders, folders.scannerClient);
                    folders.mediaScanner.connect();
                }
                break;
            // Message numbers other than 0, 1 and 2 fall through the switch and do nothing.
            case 1:
                ((Activity) activity).setProgressBarIndeterminateVisibility(false);
                activity.search(MediaUtils.getSearchWord());
                break;
        }
    }
}
