/*
 * Click listener that hands every tap to the activity's playNext and keeps no state of its own.
 */
package com.maven.player3;

import android.view.View;

/**
 * The next button.
 */
class NextClickListener implements View.OnClickListener
{
    private MainActivity activity;

    NextClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.playNext();
    }
}
