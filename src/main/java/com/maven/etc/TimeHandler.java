/*
 * On any message, shows the activity's current time text in its time view, then queues an empty
 * message to the date handler and to the AM/PM handler so they refresh after it.
 */
package com.maven.etc;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the time, then has the date and AM/PM views follow.
 */
class TimeHandler extends Handler {
    private final LockScreenActivity activity;

    TimeHandler(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.timeView.setText(activity.getTimeText());
        activity.dayUpdateHandler.sendEmptyMessage(0);
        activity.amPmUpdateHandler.sendEmptyMessage(0);
    }
}
