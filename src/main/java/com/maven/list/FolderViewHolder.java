/*
 * Filled by FolderListAdapter: the views once in newView, and the folder anew in each bindView.
 */
package com.maven.list;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a folder row, and the folder it stands for: the row's tag. */
public class FolderViewHolder {
    public TextView line1;
    public TextView line2;
    public ImageView icon;
    public ImageView check;
    public String folder;
}
