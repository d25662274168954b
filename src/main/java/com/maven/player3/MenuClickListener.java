/*
 * Click listener that hands every tap of its view to the activity's toggleMenu and keeps no state
 * of its own.
 */
package com.maven.player3;

import android.view.View;

/**
 * The menu button: opens or closes the player's popup menu.
 */
class MenuClickListener implements View.OnClickListener
{
    private MainActivity activity;

    MenuClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.toggleMenu();
    }
}
