/*
 * Drives the folder tab of the library under Robolectric, reusing the media library, player
 * service and helper routines that ArtistAlbumBrowserActivityTest sets up. It checks that the
 * folder rows show song counts, that tapping, long-pressing and multi-select act on every song of
 * a folder, and that a folder chosen in settings narrows every library tab. setUp only prepares
 * the library and the folder paths, so each test must call open() before anything else. tearDown
 * pauses the controller that open() sets and then tears down the borrowed library.
 */
package com.maven.list;

import static com.maven.list.ArtistAlbumBrowserActivityTest.confirmDialog;
import static com.maven.list.ArtistAlbumBrowserActivityTest.createPlaylist;
import static com.maven.list.ArtistAlbumBrowserActivityTest.idle;
import static com.maven.list.ArtistAlbumBrowserActivityTest.members;
import static com.maven.list.ArtistAlbumBrowserActivityTest.menu;
import static com.maven.list.ArtistAlbumBrowserActivityTest.shareThenDeleteAll;
import static com.maven.list.ArtistAlbumBrowserActivityTest.songCount;
import static com.maven.list.ArtistAlbumBrowserActivityTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.maven.player3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** The folder tab over the artist tab's library: pop/ holds Ann's two songs, rock/ Bob's one. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserActivityTest {
    /**
     * The artist test is created only for its fixtures: its setUp and tearDown, music folder, song
     * ids, remote service, app and screen are all reused here.
     */
    final ArtistAlbumBrowserActivityTest library = new ArtistAlbumBrowserActivityTest();
    ActivityController<FolderBrowserActivity> controller;
    FolderBrowserActivity screen;
    String pop;
    String rock;

    @Before
    public void setUp() throws Exception {
        library.setUp();
        // The trailing slash makes these strings match the folder rows' first line exactly, since
        // rows() is compared by string equality.
        pop = new File(library.music, "pop") + "/";
        rock = new File(library.music, "rock") + "/";
    }

    @After
    public void tearDown() throws Exception {
        // controller is set only by open(), so a test that never opened the screen would fail here
        // with a null pointer.
        controller.pause();
        library.tearDown();
    }

    private void open() {
        controller = Robolectric.buildActivity(FolderBrowserActivity.class).setup();
        screen = controller.get();
        // Drains the main looper so queued work has filled the list before any row is read.
        idle();
    }

    private ListView list() {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // Inflates a fresh row view for each call instead of reading a laid-out child, so it works
        // even when the ListView has laid out no children.
        return list().getAdapter().getView(position, null, list());
    }

    /** The rows as "line1 (line2)". */
    private String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            b.append(((TextView) row(i).findViewById(R.id.line1)).getText()).append(" (")
                    .append(((TextView) row(i).findViewById(R.id.line2)).getText()).append(") ");
        }
        // trim drops the separator after the last row, and an empty list gives "".
        return b.toString().trim();
    }

    private void tapRow(int position) {
        // performItemClick goes through the activity's item-click listener, the same path as a
        // user tap.
        list().performItemClick(row(position), position, list().getAdapter().getItemId(position));
        idle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void longPress(int position, int itemId) {
        // Builds the context menu by hand, calling the activity's own create and select callbacks
        // with the row's position as menu info; itemId must be an id the activity adds, or
        // findItem finds nothing.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(row(position), position, 0));
        screen.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    @Test
    public void listsFoldersWithCountsAndTapListsTheFolderSongs() {
        open();
        // Rows come in the order pop then rock, and the count text is not made singular, so one
        // song reads "1 songs".
        assertEquals(pop + " (2 songs) " + rock + " (1 songs)", rows());
        tapRow(0);
        // The intent the tap launched is fed to a real TrackBrowserActivity, which must then list
        // only pop's two songs.
        Intent songsOfPop = started(screen, TrackBrowserActivity.class);
        TrackBrowserActivity songs = Robolectric.buildActivity(TrackBrowserActivity.class, songsOfPop).setup().get();
        ListView list = (ListView) songs.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Alpha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.line1)).getText().toString());
    }

    @Test
    public void longPressPlaysAddsAndDeletesTheFolder() throws Exception {
        long[] ids = library.ids;
        open();
        // Row 0 is pop (ids 0 and 1) and row 1 is rock (id 2); the assertion after each press
        // shows what that item did to the queue or to a playlist.
        longPress(0, 5);
        assertArrayEquals(new long[] {ids[0], ids[1]}, library.remote.getSongList());
        longPress(1, 12);
        // After this press on rock the queue holds all three ids in order, so rock's song was
        // appended after pop's two.
        assertArrayEquals(ids, library.remote.getSongList());
        longPress(1, 4);
        assertArrayEquals(new long[] {ids[2]}, members(createPlaylist(screen, "Rock")));
        longPress(0, 10);
        // Deletion waits for the confirmation dialog; afterwards only rock's song is left in the
        // library and pop's file is gone from disk.
        confirmDialog();
        assertEquals(1, songCount());
        assertFalse(new File(pop, "b.wav").exists());
        assertEquals(rock + " (1 songs)", rows());
    }

    @Test
    public void multiSelectPlaysAddsSharesAndDeletesBothFolders() throws Exception {
        long[] ids = library.ids;
        open();
        menu(screen, "Multi-select");
        tapRow(0);
        tapRow(1);
        tap(R.id.multiplay_tab);
        // With both rows selected, the play tab queues all three songs.
        assertArrayEquals(ids, library.remote.getSongList());

        menu(screen, "Multi-select");
        // Multi-select is entered again and the select tab picks both folders before the add tab
        // is used.
        tap(R.id.multiselect_tab);
        tap(R.id.multiadd_tab);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The add tab opens a popup menu whose listener is called directly with item 12, and the
        // queue grows from three songs to six.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(12));
        assertEquals(6, library.remote.getSongListSize());

        shareThenDeleteAll(screen);
        // Once both folders are deleted the list is empty, so rows() returns "".
        assertEquals("", rows());
    }

    @Test
    public void foldersChosenInSettingsLimitEveryTab() {
        // These three keys limit the library to the single folder stored in selectPath0; the path
        // ends in "/" like the rows' text.
        PreferenceManager.getDefaultSharedPreferences(library.app).edit().putBoolean("isSelectFolder", true)
                .putInt("countSelect", 1).putString("selectPath0", rock).commit();
        open();
        assertEquals(rock + " (1 songs)", rows());
        // The artist grid, the song list and the album list must each show only rock's artist,
        // song and album.
        library.open();
        View cell = ((android.widget.GridView) library.screen.findViewById(R.id.gl)).getAdapter().getView(0, null, null);
        assertEquals(1, ((android.widget.GridView) library.screen.findViewById(R.id.gl)).getAdapter().getCount());
        assertEquals("Bob", ((TextView) cell.findViewById(R.id.line1)).getText().toString());
        assertEquals("Gamma", onlyRow(Robolectric.buildActivity(TrackBrowserActivity.class).setup().get()));
        assertEquals("Third", onlyRow(Robolectric.buildActivity(AlbumBrowserActivity.class).setup().get()));
    }

    /**
     * Asserts that the tab shows exactly one row and returns that row's first-line text.
     */
    private static String onlyRow(android.app.ListActivity tab) {
        ListView list = tab.getListView();
        assertEquals(1, list.getCount());
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.line1)).getText().toString();
    }
}
