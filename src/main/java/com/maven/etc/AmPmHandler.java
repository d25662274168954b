/*
 * For any message, sets amPmView from getAmPmText on the looper of the thread that built the
 * handler.
 */
package com.maven.etc;

import android.os.Handler;
import android.os.Message;

/**
 * Shows AM or PM.
 */
class AmPmHandler extends Handler {
    private final LockScreenActivity activity;

    AmPmHandler(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.amPmView.setText(activity.getAmPmText());
    }
}
