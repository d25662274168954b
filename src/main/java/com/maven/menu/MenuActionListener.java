/*
 * Called by MenuManager from a row's click handler, only after the popup has been removed from the
 * screen.
 */
package com.maven.menu;

/**
 * Told which entry of a MenuManager popup was tapped.
 */
public interface MenuActionListener
{
    void onMenuItemSelected(MenuEntry entry);
}
