package com.maven.player3;

import android.os.RemoteException;
import android.widget.SeekBar;

import com.maven.Decoder.Decoder;

/**
 * The seek bar under the album art: while dragged it shows the time and moves the other bar along; on release the
 * service seeks there (progress in ms).
 */
class SubSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    private MainActivity activity;

    SubSeekBarListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
        activity.userSeeking = true;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(fromUser)
        {
            activity.nowTimeText.setText(Decoder.formatTime(progress));
            activity.positionSeekBar.setProgress(progress);
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        activity.userSeeking = false;
        if(activity.playbackService != null)
        {
            try
            {
                activity.playbackService.seekTo(seekBar.getProgress());
            } catch(RemoteException ex)
            {
            }
        }
    }
}
