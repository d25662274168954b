/*
 * Binds the folder cursor, with its _path and _songnum columns, to list rows, and keeps
 * FolderBrowserActivity's cursor, path column and checked-position map in step. newView builds one
 * FolderViewHolder per row view, so bindView finds its views through the holder. Queries started
 * through getQueryHandler end in activity.updateCursor. Multi-select mode lives here, while the
 * checked map lives on the activity.
 */
package com.maven.list;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.maven.player3.R;

import java.util.HashMap;

/**
 * The folder list: a row shows the folder, its song count, and a check when it is selected; its
 * tag is a FolderViewHolder. The query handler hands each result to the activity.
 */
public class FolderListAdapter extends SimpleCursorAdapter {
    /**
     * Not final: setActivity can point the adapter at another activity, and every member reads the
     * one set last.
     */
    private FolderBrowserActivity activity;
    private final AsyncQueryHandler queryHandler;
    private boolean multiSelectMode = false;

    /**
     * The first argument supplies both the adapter's context and the resolver for queries.
     */
    public FolderListAdapter(FolderBrowserActivity context, Context app, FolderBrowserActivity activity, int layout,
            Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to, 0);
        this.activity = activity;
        queryHandler = new QueryHandler(context.getContentResolver());
    }

    public AsyncQueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setActivity(FolderBrowserActivity activity) {
        this.activity = activity;
    }

    /** The activity's cursor and folder column follow the adapter's cursor. */
    @Override
    public void changeCursor(Cursor cursor) {
        // Set before super.changeCursor so the activity names the new cursor when rows rebind; on
        // null the old pathColumn stays.
        activity.cursor = cursor;
        if (cursor != null) {
            activity.pathColumn = cursor.getColumnIndexOrThrow("_path");
        }
        super.changeCursor(cursor);
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    /** Enters or leaves multi-select with nothing selected. */
    public void setMultiSelectMode(boolean on) {
        multiSelectMode = on;
        // Entering and leaving both start from an empty map, so getCheckedPaths returns nothing
        // until rows are checked again.
        activity.checkedPositions = new HashMap();
        activity.multiSelectBar.setVisibility(on ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    /** The selected folders in list order; empty when none is. */
    public String[] getCheckedPaths() {
        if (activity.checkedPositions == null) {
            return new String[0];
        }
        // A TreeMap sorts by the Integer position keys, giving list order: {5: "/b/", 2: "/a/"}
        // yields ["/a/", "/b/"]. The map's values must be Strings, or storing them in the array
        // throws.
        return (String[]) new java.util.TreeMap(activity.checkedPositions).values().toArray(new String[0]);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Views are looked up once per row view here, not on every bind.
        View v = super.newView(context, cursor, parent);
        FolderViewHolder holder = new FolderViewHolder();
        holder.line1 = (TextView) v.findViewById(R.id.line1);
        holder.line2 = (TextView) v.findViewById(R.id.line2);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.check = (ImageView) v.findViewById(R.id.ivMultiCheck_Image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        FolderViewHolder holder = (FolderViewHolder) view.getTag();
        // Updated on every bind because recycled row views move to other folders.
        holder.folder = cursor.getString(cursor.getColumnIndexOrThrow("_path"));
        holder.line1.setText(holder.folder);
        holder.line2.setText(context.getString(R.string.folder_songs, cursor.getInt(cursor.getColumnIndexOrThrow("_songnum"))));
        if (activity.line1Color != 0) {
            holder.line1.setTextColor(activity.line1Color);
        }
        if (activity.line2Color != 0) {
            holder.line2.setTextColor(activity.line2Color);
        }
        if (activity.folderIcon != null) {
            holder.icon.setImageDrawable(activity.folderIcon);
        }
        if (activity.checkIcon != null) {
            holder.check.setImageDrawable(activity.checkIcon);
        }
        // Keyed by cursor position; visibility is set on every bind because row views are
        // recycled.
        boolean selected = multiSelectMode && activity.checkedPositions.containsKey(cursor.getPosition());
        holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Hands every finished query's cursor to the activity; token and cookie are ignored.
            activity.updateCursor(cursor);
        }
    }
}
