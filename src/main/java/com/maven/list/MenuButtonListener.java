/*
 * Forwards a menu-button click to the activity's toggleMenu, which alone decides whether the menu
 * opens or closes.
 */
package com.maven.list;

import android.view.View;

/** The menu button of a list tab: opens or closes its menu. */
public class MenuButtonListener implements View.OnClickListener {
    private final ActivityCallbacks activity;

    public MenuButtonListener(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.toggleMenu();
    }
}
