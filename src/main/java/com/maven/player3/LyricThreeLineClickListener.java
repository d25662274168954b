/*
 * setLyricMode shows the three-line layout for any mode other than 0 or 1, so 2 selects it; the
 * mode is also saved.
 */
package com.maven.player3;

import android.view.View;

/**
 * Shows the lyrics as three lines (LyricMode 2) and saves the choice.
 */
class LyricThreeLineClickListener implements View.OnClickListener
{
    private MainActivity activity;

    LyricThreeLineClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.setLyricMode(2);
    }
}
