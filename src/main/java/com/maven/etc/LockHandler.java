/*
 * Runs on the worker's looper, so the time formatting happens off the UI thread. For each progress
 * message it clamps a negative position to 0, formats it, and posts the position as arg1 and the
 * text as obj to progressUpdateHandler.
 */
package com.maven.etc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.maven.Decoder.Decoder;

/**
 * Runs on the worker: turns a ProgressInfo into the position text and hands it, with the
 * position in milliseconds, to the UI thread.
 */
class LockHandler extends Handler {
    private final LockScreenActivity activity;

    LockHandler(LockScreenActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == LockScreenActivity.MSG_UPDATE_PROGRESS && msg.obj instanceof ProgressInfo) {
            ProgressInfo info = (ProgressInfo) msg.obj;
            // The unknown-length case arrives as -1 and is shown as 0.
            long position = info.position < 0 ? 0 : info.position;
            // The int cast holds positions up to about 24.8 days in milliseconds.
            activity.progressUpdateHandler.obtainMessage(LockScreenActivity.MSG_UPDATE_PROGRESS, (int) position, 0,
                    Decoder.formatTime(position)).sendToTarget();
        }
    }
}
