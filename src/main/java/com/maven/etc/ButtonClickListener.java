/*
 * One listener serves the three lock-screen transport buttons. It picks the service call by view
 * id and then refreshes the playback info shown. Clicks that come before the service connects are
 * ignored.
 */
package com.maven.etc;

import android.os.RemoteException;
import android.view.View;

import com.maven.player3.R;

/**
 * The lock screen's previous, play/pause and next buttons.
 */
class ButtonClickListener implements View.OnClickListener {
    private final LockScreenActivity activity;

    ButtonClickListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.playbackService == null) {
            return;
        }
        try {
            switch (v.getId()) {
            case R.id.btnLockPrev:
                activity.playbackService.prev();
                break;
            case R.id.btnLockPlay:
                // Play toggles: a playing service is paused, and otherwise playback starts.
                if (activity.playbackService.isPlaying()) {
                    activity.playbackService.pause(false, false);
                } else {
                    activity.playbackService.play();
                }
                break;
            case R.id.btnLockNext:
                activity.playbackService.next();
                break;
            }
        } catch (RemoteException e) {
        }
        // Runs even after a remote call fails, so the screen shows whatever state the service is
        // in.
        activity.refreshPlaybackInfo();
    }
}
