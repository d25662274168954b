/*
 * Runs on the UI looper and takes turns with the worker. An update message draws the position and
 * schedules MSG_REFRESH 500 ms later. MSG_REFRESH calls refreshPlaybackInfo, which leads to the
 * next update.
 */
package com.maven.etc;

import android.os.Handler;
import android.os.Message;

/**
 * UI side of the progress refresh: shows the position, then asks for the next refresh, which
 * runs while the lock screen is in front.
 */
class ProgressHandler extends Handler {
    static final int MSG_REFRESH = 0;
    private static final long REFRESH_INTERVAL = 500;

    private final LockScreenActivity activity;

    ProgressHandler(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == LockScreenActivity.MSG_UPDATE_PROGRESS) {
            activity.nowTimeView.setText((String) msg.obj);
            activity.progressBar.setProgress(msg.arg1);
            // Pending refreshes are removed first so only one timer is ever queued, and updates
            // from callbacks and buttons do not multiply the loop.
            removeMessages(MSG_REFRESH);
            sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL);
        } else if (msg.what == MSG_REFRESH && activity.playbackService != null) {
            if (activity.resumed) {
                activity.refreshPlaybackInfo();
            } else {
                // While the activity is not resumed, the handler only reschedules itself, checking
                // every 500 ms until it is.
                sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL);
            }
        }
    }
}
