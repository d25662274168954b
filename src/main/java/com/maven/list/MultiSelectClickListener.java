/*
 * Dispatches clicks on the multi-select bar by view id, treating the activity as the artist tab
 * or, otherwise, the folder tab. Select-all writes straight into that tab's selection map and then
 * repaints its adapter. Play and share read the selection through selectedIds and then leave
 * multi-select mode. Add opens a popup whose items go to the activity's context-menu handler, and
 * delete hands off to the tab's own delete dialog.
 */
package com.maven.list;

import android.app.Activity;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.HashMap;

import com.maven.player3.R;

/**
 * A list tab's multi-select bar: select all (or none), play, add to a playlist, delete and
 * share the selected rows' songs.
 */
public class MultiSelectClickListener implements View.OnClickListener {
    private final ActivityCallbacks activity;

    public MultiSelectClickListener(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        final Activity a = (Activity) activity;
        switch (v.getId()) {
            case R.id.multiselect_tab:
                if (activity instanceof ArtistAlbumBrowserActivity) {
                    ArtistAlbumBrowserActivity artists = (ArtistAlbumBrowserActivity) activity;
                    // Artist rows are keyed by position with the row's id as the value (storeIds
                    // true); folder rows keep the path string from pathColumn instead.
                    selectAll(artists.cursor, artists.selectedItems, artists.idColumn, true);
                    artists.adapter.notifyDataSetChanged();
                } else {
                    FolderBrowserActivity folders = (FolderBrowserActivity) activity;
                    selectAll(folders.cursor, folders.checkedPositions, folders.pathColumn, false);
                    folders.adapter.notifyDataSetChanged();
                }
                break;
            case R.id.multiplay_tab:
                // Playback starts at index 0 of the selected ids, and multi-select mode is left
                // only after the play request is sent.
                MediaUtils.playAll(a, selectedIds(activity), 0);
                DeleteCancelListener.leaveMultiSelect(activity);
                break;
            case R.id.multiadd_tab:
                PopupMenu popup = new PopupMenu(a, v);
                // The playlist entries go into a submenu with group 0 and id 1 under the
                // add-to-playlist title. Their clicks are routed to onContextItemSelected, so the
                // activity handles them like context-menu choices.
                MediaUtils.makePlaylistMenu(a, popup.getMenu().addSubMenu(0, 1, 0, R.string.add_to_playlist));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return a.onContextItemSelected(item);
                    }
                });
                popup.show();
                break;
            case R.id.multidelete_tab:
                if (activity instanceof ArtistAlbumBrowserActivity) {
                    ((ArtistAlbumBrowserActivity) activity).showDeleteDialog(null, true);
                } else {
                    ((FolderBrowserActivity) activity).showDeleteDialog(null, true);
                }
                break;
            case R.id.multishare_tab:
                MediaUtils.shareTracks(a, selectedIds(activity));
                DeleteCancelListener.leaveMultiSelect(activity);
                break;
        }
    }

    /** The selected rows' songs: the artist tab's selected artists, the folder tab's checked folders. */
    static long[] selectedIds(ActivityCallbacks activity) {
        // Any activity that is not the artist tab is cast to the folder tab.
        if (activity instanceof ArtistAlbumBrowserActivity) {
            return ((ArtistAlbumBrowserActivity) activity).getSelectedIds();
        }
        return ((FolderBrowserActivity) activity).getCheckedTrackIds();
    }

    /** Selects every row (the artist tab keeps its id, the folder tab its path), or none when all are. */
    private static void selectAll(Cursor c, HashMap selection, int column, boolean storeIds) {
        // With no cursor loaded there are no rows, so the selection is neither filled nor cleared.
        if (c == null) {
            return;
        }
        // Toggle rule: fewer selected entries than cursor rows selects every row, otherwise the
        // selection is cleared. For example, 3 of 10 selected gives 10, and 10 of 10 gives 0.
        if (selection.size() < c.getCount()) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                // Keys are row positions boxed as Integer, so a row that is already selected is
                // overwritten, not duplicated.
                selection.put(i, storeIds ? (Object) c.getLong(column) : c.getString(column));
            }
        } else {
            selection.clear();
        }
    }
}
