/*
 * setLyricMode saves the mode in preferences, switches between the three lyric layouts and
 * refreshes the now-playing display.
 */
package com.maven.player3;

import android.view.View;

/**
 * Shows the lyrics as the whole list (LyricMode 0) and saves the choice.
 */
class LyricFullLineClickListener implements View.OnClickListener
{
    private MainActivity activity;

    LyricFullLineClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.setLyricMode(0);
    }
}
