/*
 * A plain holder read directly by MenuManager. The constructor used decides which icon pair
 * matters; the other pair stays null or 0.
 */
package com.maven.menu;

import android.graphics.drawable.Drawable;

/**
 * One row of a MenuManager popup: a title, an icon and the icon shown while pressed, and the id
 * handed back to the MenuActionListener. The icons are either skin drawables or resource ids.
 */
public class MenuEntry
{
    String title;
    Drawable icon, selectedIcon;
    /**
     * A resource id of 0 means none, and MenuManager then shows no icon for that state.
     */
    int iconRes, selectedIconRes;
    /**
     * Only id is private; MenuManager reads the other fields directly within the package.
     */
    private int id;

    public MenuEntry(String title, Drawable icon, Drawable selectedIcon, int id)
    {
        this.title = title;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.id = id;
    }

    public MenuEntry(String title, int iconRes, int selectedIconRes, int id)
    {
        this.title = title;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
