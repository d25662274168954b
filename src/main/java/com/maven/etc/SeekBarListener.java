/*
 * While the thumb is dragged, only the time label follows it; the service hears nothing until
 * release, when the bar's progress goes to seekTo. The bar's units are milliseconds, matching the
 * position LockHandler posts.
 */
package com.maven.etc;

import android.os.RemoteException;
import android.widget.SeekBar;

import com.maven.Decoder.Decoder;

/**
 * Shows the time under the thumb while it is dragged and seeks there (milliseconds) on release.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final LockScreenActivity activity;

    SeekBarListener(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips progress set by code, such as ProgressHandler's updates, which set the label
        // themselves.
        if (fromUser) {
            activity.nowTimeView.setText(Decoder.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A release before the service connects leaves the bar moved but seeks nothing.
        if (activity.playbackService == null) {
            return;
        }
        try {
            activity.playbackService.seekTo(seekBar.getProgress());
        } catch (RemoteException e) {
        }
    }
}
