/*
 * Reruns the activity's search with the stored search word on message 0. Every other message
 * number is ignored.
 */
package com.maven.list;

import android.os.Handler;
import android.os.Message;

/** Message 0: the library could not be read; a list tab queries it again. */
public class ScanHandler extends Handler {
    private final ActivityCallbacks activity;

    public ScanHandler(ActivityCallbacks activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            activity.search(MediaUtils.getSearchWord());
        }
    }
}
