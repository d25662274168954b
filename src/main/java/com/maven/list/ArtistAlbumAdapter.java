/*
 * Binds the artist cursor to grid cells and keeps the owning ArtistAlbumBrowserActivity in step
 * with it. changeCursor writes the activity's cursor and artist id column. Multi-select mode lives
 * here, while the selection map lives on the activity. Queries started through getQueryHandler end
 * in activity.onCursorLoaded, which decides what to do with the cursor.
 */
package com.maven.list;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.maven.player3.R;

import java.util.HashMap;

/**
 * The artist grid: a cell shows the artist, its album and song counts, and a check when it is
 * selected. The query handler hands each result to the activity.
 */
public class ArtistAlbumAdapter extends SimpleCursorAdapter {
    /**
     * Not final: setActivity can point the adapter at another activity, and every member reads
     * whichever activity was set last.
     */
    private ArtistAlbumBrowserActivity activity;
    private final AsyncQueryHandler queryHandler;
    private boolean multiSelectMode = false;

    public ArtistAlbumAdapter(Context context, Application app, ArtistAlbumBrowserActivity activity, int layout,
            Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to, 0);
        this.activity = activity;
        queryHandler = new QueryHandler(context.getContentResolver());
    }

    public AsyncQueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setActivity(ArtistAlbumBrowserActivity activity) {
        this.activity = activity;
    }

    /** The activity's cursor and artist id column follow the adapter's cursor. */
    @Override
    public void changeCursor(Cursor cursor) {
        // Runs before super.changeCursor, so the activity's fields already name the new cursor
        // when the grid rebinds; a null cursor clears the activity's cursor but leaves idColumn as
        // it was.
        activity.cursor = cursor;
        if (cursor != null) {
            activity.idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID);
        }
        super.changeCursor(cursor);
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    /** Enters or leaves multi-select with nothing selected. */
    public void setMultiSelectMode(boolean on) {
        multiSelectMode = on;
        // A fresh map both on entry and on exit drops any earlier selection; notifyDataSetChanged
        // rebinds every cell so stale checks disappear.
        activity.selectedItems = new HashMap();
        activity.multiselectBar.setVisibility(on ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    /** The selection: grid position -> artist id. */
    public HashMap getSelectedItems() {
        return activity.selectedItems;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView line1 = (TextView) view.findViewById(R.id.line1);
        TextView line2 = (TextView) view.findViewById(R.id.line2);
        String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        // A null name or the media store's unknown marker shows the localized unknown-artist text,
        // while the tag below keeps the raw name.
        boolean unknown = name == null || MediaStore.UNKNOWN_STRING.equals(name);
        line1.setText(unknown ? context.getString(R.string.unknown_artist_name) : name);
        line2.setText(context.getString(R.string.artist_counts, cursor.getInt(cursor.getColumnIndexOrThrow("count")),
                cursor.getInt(cursor.getColumnIndexOrThrow("count_song"))));
        // The tag goes on line2, not on the cell, so code that wants a cell's artist must read it
        // from that view.
        ArtistTag tag = new ArtistTag();
        tag.artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        tag.artistName = name;
        line2.setTag(tag);
        // Zero means no custom colour is set and the layout's colour stays.
        if (activity.line1Color != 0) {
            line1.setTextColor(activity.line1Color);
        }
        if (activity.line2Color != 0) {
            line2.setTextColor(activity.line2Color);
        }
        ImageView check = (ImageView) view.findViewById(R.id.ivMultiCheck_Image);
        if (activity.libraryCheckIcon != null) {
            check.setImageDrawable(activity.libraryCheckIcon);
        }
        // Cells are recycled, so visibility is set on every bind. The map is keyed by cursor
        // position, and no check shows outside multi-select even if the map still holds entries.
        boolean selected = multiSelectMode && activity.selectedItems.containsKey(cursor.getPosition());
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // token and cookie are ignored; every finished query goes to the activity.
            activity.onCursorLoaded(cursor);
        }
    }
}
