/*
 * Holds the song ids the caller passed in. For a multi-select dialog those ids are replaced at
 * click time by the songs of the rows still selected.
 */
package com.maven.list;

import android.content.Context;
import android.content.DialogInterface;

/**
 * OK in a list tab's delete dialog: deletes the given songs, or those of the selected rows when
 * the dialog came from the multi-select bar, then lists the rows again.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final ActivityCallbacks activity;
    private final boolean isMultiSelect;
    private final long[] items;

    public DeleteConfirmListener(ActivityCallbacks activity, boolean isMultiSelect, long[] items) {
        this.activity = activity;
        this.isMultiSelect = isMultiSelect;
        this.items = items;
    }

    public void onClick(DialogInterface dialog, int which) {
        long[] ids = items;
        if (isMultiSelect) {
            // Must be read before leaveMultiSelect, which replaces the selection map with an empty
            // one.
            ids = MultiSelectClickListener.selectedIds(activity);
            DeleteCancelListener.leaveMultiSelect(activity);
        }
        MediaUtils.deleteTracks((Context) activity, ids);
        // Reruns the current search so the deleted rows go while the search word stays applied.
        activity.search(MediaUtils.getSearchWord());
    }
}
