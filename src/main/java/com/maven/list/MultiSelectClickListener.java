package com.maven.list;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.maven.player3.R;

/**
 * The folder tab's multi-select bar: select all (or none), play, add to a playlist, delete and
 * share the selected rows' songs.
 */
public class MultiSelectClickListener implements View.OnClickListener {
    private final FolderBrowserActivity activity;

    public MultiSelectClickListener(FolderBrowserActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.multiselect_tab:
                Cursor c = activity.cursor;
                if (c == null) {
                    return;
                }
                if (activity.checkedPositions.size() < c.getCount()) {
                    for (int i = 0; i < c.getCount(); i++) {
                        c.moveToPosition(i);
                        activity.checkedPositions.put(i, c.getString(activity.dataColumn));
                    }
                } else {
                    activity.checkedPositions.clear();
                }
                activity.adapter.notifyDataSetChanged();
                break;
            case R.id.multiplay_tab:
                MediaUtils.playAll(activity, activity.getCheckedTrackIds(), 0);
                activity.adapter.setMultiSelectMode(false);
                break;
            case R.id.multiadd_tab:
                PopupMenu popup = new PopupMenu(activity, v);
                MediaUtils.makePlaylistMenu(activity, popup.getMenu().addSubMenu(0, 1, 0, R.string.add_to_playlist));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return activity.onContextItemSelected(item);
                    }
                });
                popup.show();
                break;
            case R.id.multidelete_tab:
                activity.showDeleteDialog(null, true);
                break;
            case R.id.multishare_tab:
                MediaUtils.shareTracks(activity, activity.getCheckedTrackIds());
                activity.adapter.setMultiSelectMode(false);
                break;
        }
    }
}
