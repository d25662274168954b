/*
 * For any message, refreshes dateView and dayOfWeekView from the activity's text getters, on the
 * looper of the thread that built the handler.
 */
package com.maven.etc;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the date and the day of the week.
 */
class DayHandler extends Handler {
    private final LockScreenActivity activity;

    DayHandler(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.dateView.setText(activity.getDateText());
        activity.dayOfWeekView.setText(activity.getDayText());
    }
}
