/*
 * Runs on the Timer's thread, so it only posts an empty message to timeUpdateHandler, which
 * updates the views on its own looper.
 */
package com.maven.etc;

import java.util.TimerTask;

/**
 * Ticks the lock screen's clock once a second.
 */
class ClockTicker extends TimerTask {
    private final LockScreenActivity activity;

    ClockTicker(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.timeUpdateHandler.sendEmptyMessage(0);
    }
}
