/*
 * Handles drags on two seek bars that share one position in ms. Starting a drag sets the
 * activity's userSeeking flag, so TimeHandler stops moving the bars. Each user move updates the
 * time text and both bars, and the release clears the flag and asks the service to seek.
 */
package com.maven.player3;

import android.os.RemoteException;
import android.widget.SeekBar;

import com.maven.Decoder.Decoder;

/**
 * The position seek bar and the one under the album art: while one is dragged it shows the time and
 * moves the other bar along; on release the service seeks there (progress in ms).
 */
class PositionSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    private MainActivity activity;

    PositionSeekBarListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
        activity.userSeeking = true;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // setProgress calls made here and by TimeHandler report fromUser false, so the two bars
        // never echo into each other.
        if(fromUser)
        {
            activity.nowTimeText.setText(Decoder.formatTime(progress));
            activity.positionSeekBar.setProgress(progress);
            activity.subSeekBar.setProgress(progress);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Cleared before the seek, so the next time update moves the bars again even if the seek
        // fails.
        activity.userSeeking = false;
        if(activity.playbackService != null)
        {
            try
            {
                // Progress is in ms, the same units TimeHandler uses for the bars' max.
                activity.playbackService.seekTo(seekBar.getProgress());
            } catch(RemoteException ex)
            {
            }
        }
    }
}
