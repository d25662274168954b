package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.maven.list.MusicBrowserActivity;

/**
 * The library button: the music browser.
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
        activity.startActivity(new Intent(activity, MusicBrowserActivity.class));
    }
}
