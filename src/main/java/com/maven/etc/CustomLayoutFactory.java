/*
 * A LayoutInflater.Factory that never supplies a view, so every tag falls through to the
 * inflater's normal creation. The constructor ignores its argument and keeps no state.
 */
package com.maven.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The factory the screens may set on their LayoutInflater. It keeps the app's own look: it
 * creates no view of its own, so every view is inflated by the inflater as declared.
 */
public class CustomLayoutFactory implements LayoutInflater.Factory
{
    public CustomLayoutFactory(LayoutInflater inflater)
    {
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        // Returning null tells LayoutInflater to create the view itself from the tag name.
        return null;
    }
}
