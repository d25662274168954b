/*
 * The state is items plus menuView, and a non-null menuView means the popup is attached. show
 * builds a vertical list of icon-and-title rows and appends it to the root ViewGroup; hide
 * detaches it. setItems copies the entries, so later edits to the caller's list do not reach the
 * popup. A change made while the popup is showing appears only on the next show.
 */
package com.maven.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup list of menu entries laid over the activity's root view (the view with rootId). A tap
 * on an entry hides the list and hands the entry to the MenuActionListener.
 */
public class MenuManager
{
    private Activity activity;
    private MenuActionListener listener;
    private int rootId;
    private ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
    /**
     * The default colour, used until setBackgroundColor parses a value.
     */
    private int backgroundColor = 0xEE202020;
    private LinearLayout menuView = null;

    public MenuManager(Activity activity, MenuActionListener listener, LayoutInflater inflater,
            int rootId)
    {
        this.activity = activity;
        this.listener = listener;
        this.rootId = rootId;
    }

    /** The skin's colour as "#RRGGBB" or "#AARRGGBB"; an unreadable value keeps the default. */
    public void setBackgroundColor(String color)
    {
        try
        {
            // A malformed string and a null both end in a RuntimeException here. It is swallowed,
            // so the previous colour stays.
            backgroundColor = Color.parseColor(color);
        } catch(RuntimeException ex)
        {
        }
    }

    public boolean isShowing()
    {
        return menuView != null;
    }

    public void setItems(ArrayList<MenuEntry> entries)
    {
        items = new ArrayList<MenuEntry>(entries);
    }

    public void hide()
    {
        // Calling hide when nothing is showing does nothing, so it is harmless to call twice.
        if(menuView != null)
        {
            ((ViewGroup)menuView.getParent()).removeView(menuView);
            menuView = null;
        }
    }

    /** Shows the entries; iconsAreSkinDrawables picks the entries' drawables over their ids. */
    public void show(boolean iconsAreSkinDrawables)
    {
        ViewGroup root = (ViewGroup)activity.findViewById(rootId);
        // No root view, or a popup already attached, makes show a no-op, so repeated calls never
        // stack two popups.
        if(root == null || menuView != null)
        {
            return;
        }
        menuView = new LinearLayout(activity);
        menuView.setOrientation(LinearLayout.VERTICAL);
        menuView.setBackgroundColor(backgroundColor);
        // A clickable container consumes taps on its empty areas, so they never reach the views
        // underneath.
        menuView.setClickable(true);
        for(final MenuEntry entry : items)
        {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(activity);
            Drawable normal = iconsAreSkinDrawables ? entry.icon : drawable(entry.iconRes);
            Drawable selected = iconsAreSkinDrawables ? entry.selectedIcon
                    : drawable(entry.selectedIconRes);
            // With no pressed icon, the normal icon is used for every state. The normal icon
            // itself may be null, which leaves the row without an image.
            if(selected != null)
            {
                StateListDrawable states = new StateListDrawable();
                // StateListDrawable uses the first state set that matches. The pressed entry must
                // therefore come before the empty set, which matches every state.
                states.addState(new int[] {android.R.attr.state_pressed}, selected);
                states.addState(new int[0], normal);
                icon.setImageDrawable(states);
            } else
            {
                icon.setImageDrawable(normal);
            }
            // The icon takes its drawable state from the row, so pressing anywhere on the row
            // shows the selected icon.
            icon.setDuplicateParentStateEnabled(true);
            row.addView(icon);
            TextView title = new TextView(activity);
            title.setText(entry.title);
            title.setTextColor(Color.WHITE);
            title.setPadding(16, 0, 0, 0);
            row.addView(title);
            row.setPadding(16, 12, 16, 12);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // The popup is removed before the listener runs, so the listener sees
                    // isShowing() false and may open the menu again.
                    hide();
                    listener.onMenuItemSelected(entry);
                }
            });
            menuView.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The popup is appended as the root's last child, at full width and only as tall as its
        // rows.
        root.addView(menuView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private Drawable drawable(int resId)
    {
        // A resource id of 0 stands for no icon, and null is returned instead of a failed lookup.
        return resId == 0 ? null : activity.getResources().getDrawable(resId);
    }
}
