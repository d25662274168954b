/*
 * Serves a fixed array of TextViews as rows. getView ignores convertView and always returns the
 * same view for a position, so rows are never recycled. To change the lyrics, callers build a new
 * array and set a new adapter.
 */
package com.maven.player3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The lyric list: one prebuilt row per lyric line.
 */
class LyricAdapter extends BaseAdapter
{
    private TextView[] rows;

    LyricAdapter(Context context, MainActivity activity, TextView[] rows)
    {
        this.rows = rows;
    }

    public int getCount()
    {
        return rows.length;
    }

    public Object getItem(int position)
    {
        return rows[position];
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return rows[position];
    }
}
