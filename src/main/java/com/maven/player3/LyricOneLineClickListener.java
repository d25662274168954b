/*
 * Mode 1 makes setLyricMode show only the one-line layout, save the choice and refresh the lyrics.
 */
package com.maven.player3;

import android.view.View;

/**
 * Shows the lyrics as one line (LyricMode 1) and saves the choice.
 */
class LyricOneLineClickListener implements View.OnClickListener
{
    private MainActivity activity;

    LyricOneLineClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.setLyricMode(1);
    }
}
