/*
 * Dismisses the dialog. When it was built for a multi-select delete, it also turns multi-select
 * off on the tab's adapter, which empties the selection and hides the bar.
 */
package com.maven.list;

import android.content.DialogInterface;

/** Cancel in a list tab's delete dialog: nothing is deleted; a multi-selection is left. */
public class DeleteCancelListener implements DialogInterface.OnClickListener {
    private final ActivityCallbacks activity;
    private final boolean isMultiSelect;

    public DeleteCancelListener(ActivityCallbacks activity, boolean isMultiSelect) {
        this.activity = activity;
        this.isMultiSelect = isMultiSelect;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (isMultiSelect) {
            leaveMultiSelect(activity);
        }
    }

    static void leaveMultiSelect(ActivityCallbacks activity) {
        // Shared with DeleteConfirmListener; any ActivityCallbacks that is not the artist tab is
        // cast to FolderBrowserActivity, so any other implementation throws ClassCastException.
        if (activity instanceof ArtistAlbumBrowserActivity) {
            ((ArtistAlbumBrowserActivity) activity).adapter.setMultiSelectMode(false);
        } else {
            ((FolderBrowserActivity) activity).adapter.setMultiSelectMode(false);
        }
    }
}
