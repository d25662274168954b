/*
 * Copies the grid's visible range and scroll state into public fields of the artist activity on
 * every scroll callback.
 */
package com.maven.list;

import android.widget.AbsListView;
import android.widget.GridView;

/** Keeps the artist grid's scroll state in the activity's fields. */
public class ScrollListener implements AbsListView.OnScrollListener {
    private final ArtistAlbumBrowserActivity activity;

    /**
     * The grid argument is not kept.
     */
    public ScrollListener(ArtistAlbumBrowserActivity activity, GridView grid) {
        this.activity = activity;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        activity.firstVisibleItem = firstVisibleItem;
        activity.visibleItemCount = visibleItemCount;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // isScrolling is true for both touch scrolling and fling, while isFlinging is true for
        // fling only.
        activity.isScrolling = scrollState != SCROLL_STATE_IDLE;
        activity.isFlinging = scrollState == SCROLL_STATE_FLING;
    }
}
