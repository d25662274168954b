package com.maven.player3;

import android.os.Handler;
import android.os.Message;

/**
 * Moves the lyric views to line arg1: the one-line view shows it, the three-line view shows it
 * with the next line, and the list scrolls to it.
 */
class LyricHandler extends Handler
{
    private MainActivity activity;

    LyricHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(activity.lyricLines == null || msg.arg1 < 0 || msg.arg1 >= activity.lyricLines.length)
        {
            return;
        }
        activity.lyricCursor = msg.arg1;
        activity.oneLineLyricText.setText(activity.lyricLines[msg.arg1].getText());
        activity.text2View.setText(activity.lyricLines[msg.arg1].getText());
        activity.text3View.setText(msg.arg1 + 1 < activity.lyricLines.length
                ? activity.lyricLines[msg.arg1 + 1].getText() : "");
        activity.lyricListView.setSelection(msg.arg1);
    }
}
