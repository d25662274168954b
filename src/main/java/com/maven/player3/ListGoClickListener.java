/*
 * MediaUtils.getLastTab returns the activity class to open, so the library button reopens
 * whichever list screen was used last.
 */
package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.list.MediaUtils;

/**
 * The library button: the list screen used last.
 */
class ListGoClickListener implements View.OnClickListener
{
    private MainActivity activity;

    ListGoClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.startActivity(new Intent(activity, MediaUtils.getLastTab(activity)));
    }
}
