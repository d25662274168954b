/*
 * Works through the tab's own mediaScanner connection. Once it connects, a single scan of the
 * external storage root is requested. When the scan ends, the connection is closed and message 1
 * goes to the tab's scanStateHandler, which lists the rows again.
 */
package com.maven.list;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

/** A list tab's media scanner client: scans the storage once connected, then lists the rows again. */
public class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private final ActivityCallbacks activity;

    public MediaScannerClient(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onMediaScannerConnected() {
        // Passing a null MIME type leaves the scanner to judge the type from the path.
        scanner().scanFile(Environment.getExternalStorageDirectory().getPath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        // Disconnects before notifying, so the tab's handler runs with the connection already
        // closed.
        scanner().disconnect();
        if (activity instanceof ArtistAlbumBrowserActivity) {
            ((ArtistAlbumBrowserActivity) activity).scanStateHandler.sendEmptyMessage(1);
        } else {
            ((FolderBrowserActivity) activity).scanStateHandler.sendEmptyMessage(1);
        }
    }

    private MediaScannerConnection scanner() {
        // Only the artist tab is recognised by type; any other ActivityCallbacks is cast to
        // FolderBrowserActivity.
        if (activity instanceof ArtistAlbumBrowserActivity) {
            return ((ArtistAlbumBrowserActivity) activity).mediaScanner;
        }
        return ((FolderBrowserActivity) activity).mediaScanner;
    }
}
