/*
 * Click listener that hands every tap to the activity's playPrevious and keeps no state of its
 * own.
 */
package com.maven.player3;

import android.view.View;

/**
 * The previous button.
 */
class PrevClickListener implements View.OnClickListener
{
    private MainActivity activity;

    PrevClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.playPrevious();
    }
}
