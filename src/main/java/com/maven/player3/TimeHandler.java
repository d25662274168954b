/*
 * Draws the playback time on the main thread from ProgressInfo messages. The time text always
 * updates. Both seek bars get the duration as max and the position as progress, except while the
 * user drags or when the duration is unknown.
 */
package com.maven.player3;

import android.os.Handler;
import android.os.Message;

import com.maven.Decoder.Decoder;

/**
 * Shows the playback time (what 103, obj the position and duration pair) and moves both seek
 * bars, unless the user is dragging one.
 */
class TimeHandler extends Handler
{
    private static final int PROGRESS_TIME_UPDATE = 103;

    private MainActivity activity;

    TimeHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(msg.what != PROGRESS_TIME_UPDATE)
        {
            return;
        }
        ProgressInfo time = (ProgressInfo)msg.obj;
        // An unknown position of -1 shows as 0.
        long position = time.position < 0 ? 0 : time.position;
        activity.nowTimeText.setText(Decoder.formatTime(position));
        // Skipped during a drag so the bars stay under the finger, and for duration -1 so an
        // unknown length never becomes a negative max.
        if(!activity.userSeeking && time.duration >= 0)
        {
            activity.positionSeekBar.setMax((int)time.duration);
            activity.subSeekBar.setMax((int)time.duration);
            activity.positionSeekBar.setProgress((int)position);
            activity.subSeekBar.setProgress((int)position);
        }
    }
}
