/*
 * Implemented by the artist and folder tabs; the shared listeners cast it back to the concrete
 * activity to reach its adapter, scanner and handlers.
 */
package com.maven.list;

/**
 * What the artist and folder tabs share with the listeners, receivers and handlers that serve
 * both of them.
 */
public interface ActivityCallbacks {

    /**
     * Shows or hides the tab's menu; isMenuShowing reports which.
     */
    void toggleMenu();

    boolean isMenuShowing();

    /** Refreshes the now-playing bar's album art and play button. */
    void updateNowPlaying();

    /** Shows the search box (true) or the title (false). */
    void setSearchMode(boolean search);

    /** Lists again the rows that match the word. */
    void search(CharSequence word);
}
