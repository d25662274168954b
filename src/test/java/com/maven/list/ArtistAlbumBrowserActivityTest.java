/*
 * Tests drive the launcher and the artist grid through their real screens, over a library written
 * to external storage's Music folder. That library holds Ann's Alpha and Beta plus a cover image
 * in pop/, and Bob's Gamma in rock/. setUp scans it, creates a PlaybackService and registers its
 * binder for bindService, so every screen talks to the same service that the test inspects through
 * remote. It also sets the never-show flag of the new-function notice, except where a test clears
 * it again. The helpers act as a user would: reading and tapping grid cells, building and choosing
 * context items by id, picking options entries by title, confirming dialogs, and completing the
 * CreatePlaylist result round trip. members and songCount then read the content resolver to check
 * what the screens wrote.
 */
package com.maven.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.maven.host.ExitTrap;
import com.maven.host.MediaHost;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.maven.InfoClass.CompanyInfoActivity;
import com.maven.InfoClass.LogoActivity;
import com.maven.InfoClass.NoticePopupActivity;
import com.maven.InfoClass.SettingsActivity;
import com.maven.etc.NewFunctionNoticeDialogActivity;
import com.maven.player3.IPlaybackService;
import com.maven.player3.MainActivity;
import com.maven.player3.PlaybackService;
import com.maven.player3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** The launcher and the artist tab, through the real screens over a library of two artists in two folders. */
@RunWith(RobolectricTestRunner.class)
public class ArtistAlbumBrowserActivityTest {
    /**
     * cells() text for the whole library in grid order: the artist from line1, then the album and
     * song counts from line2 in parentheses.
     */
    static final String ALL = "Ann (2 albums, 2 songs) Bob (1 albums, 1 songs)";
    Application app;
    File music;
    long[] ids;
    PlaybackService service;
    IPlaybackService remote;
    ActivityController<ArtistAlbumBrowserActivity> controller;
    ArtistAlbumBrowserActivity screen;

    /** Ann sings Alpha (album First, with cover art) and Beta (Second) in pop/, Bob sings Gamma in rock/. */
    @Before
    public void setUp() throws Exception {
        // MediaHost must be installed before the files are written and scanned. ExitTrap turns the
        // menu's Exit into an ExitException carrying the status.
        MediaHost.install();
        ExitTrap.install();
        // The search word is held statically in MediaUtils, so it is cleared before each test or
        // an earlier search would still filter the grid.
        MediaUtils.setSearchWord("");
        app = RuntimeEnvironment.getApplication();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        MediaHost.wav(new File(music, "pop/a.wav"), "Alpha", "Ann", "First", 5000, 2, 16);
        MediaHost.wav(new File(music, "pop/b.wav"), "Beta", "Ann", "Second", 5000, 2, 16);
        MediaHost.wav(new File(music, "rock/c.wav"), "Gamma", "Bob", "Third", 5000, 2, 16);
        // A plain 64×64 JPEG saved as pop/cover.jpg gives Ann's songs album art; the now-playing
        // test checks that the art changes from the placeholder.
        java.awt.image.BufferedImage art = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(art, "jpg", new File(music, "pop/cover.jpg"));
        // Scan order is what the tests rely on: ids[0] and ids[1] are Ann's Alpha and Beta, and
        // ids[2] is Bob's Gamma.
        ids = MediaHost.scan(music);
        service = Robolectric.buildService(PlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, PlaybackService.class));
        // asInterface on a local binder returns the service's own Stub, so remote calls are
        // in-process and synchronous.
        remote = IPlaybackService.Stub.asInterface(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        // Preset so the new-function notice is not started in tests that do not expect it; the
        // launcher test clears it.
        app.getSharedPreferences("SPF_NewFunctionNoticeDialogActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("SPF_NewFunctionNoticeDialogActivity_keyNeverShow01", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The last opened screen is paused before the service is stopped.
        if (controller != null) {
            controller.pause();
        }
        try {
            remote.stop(false, false); // no player of this test plays on into the next
        } catch (RuntimeException destroyed) {
        }
    }

    ArtistAlbumBrowserActivity open() {
        // setup runs create, start and resume; idle then runs the main-looper work posted
        // meanwhile, such as the library query results.
        controller = Robolectric.buildActivity(ArtistAlbumBrowserActivity.class).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity from, Class<?> screen) {
        // Each call consumes the next recorded start, so calls must follow the order in which the
        // screens started activities.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private View cell(int position) {
        GridView grid = (GridView) screen.findViewById(R.id.gl);
        // Builds a fresh cell view from the adapter, so it works whether or not the grid has laid
        // out its children.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The grid's cells as "line1 (line2)". */
    private String cells() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((GridView) screen.findViewById(R.id.gl)).getAdapter().getCount(); i++) {
            View cell = cell(i);
            b.append(((TextView) cell.findViewById(R.id.line1)).getText()).append(" (")
                    .append(((TextView) cell.findViewById(R.id.line2)).getText()).append(") ");
        }
        // Entries are joined with spaces and then trimmed, so an empty grid gives "".
        return b.toString().trim();
    }

    private void tapCell(int position) {
        GridView grid = (GridView) screen.findViewById(R.id.gl);
        // Passes the adapter's item id, so the click listener sees the same arguments a real tap
        // would give.
        grid.performItemClick(cell(position), position, grid.getAdapter().getItemId(position));
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-press on a cell: the context menu the grid would show. */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        GridView grid = (GridView) screen.findViewById(R.id.gl);
        // Fills the menu exactly as the grid's long press would, with AdapterContextMenuInfo
        // pointing at that position; the items are then looked up by numeric id.
        screen.onCreateContextMenu(menu, grid, new AdapterView.AdapterContextMenuInfo(cell(position), position, 0));
        return menu;
    }

    private void choose(ContextMenuBuilder menu, int itemId) {
        screen.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    /** Opens the screen's menu and taps the entry with that title. */
    static void menu(Activity screen, String title) {
        // The menu list is the root layout's last child, and the title is each row's second child.
        // If no row matches, the test fails with the missing title.
        screen.findViewById(R.id.ll_menu).performClick();
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.root_media_picker_activity_xml);
        ViewGroup list = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no menu entry " + title);
    }

    static void confirmDialog() {
        // Accepts the most recent AlertDialog, such as the delete confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs CreatePlaylist as started for result 4, names the playlist and hands its result back. */
    static long createPlaylist(Activity from, String name) {
        return createPlaylist(shadowOf(from).getNextStartedActivityForResult(), from, name);
    }

    static long createPlaylist(ShadowActivity.IntentForResult request, Activity from, String name) {
        // Request code 4 is the playlist-creation request. The dialog is given the name and
        // created, its result is handed back through receiveResult as onActivityResult would, and
        // the new playlist id is the last segment of the result URI.
        assertEquals(4, request.requestCode);
        CreatePlaylist dialog = Robolectric.buildActivity(CreatePlaylist.class, request.intent).setup().get();
        ((TextView) dialog.findViewById(R.id.playlist)).setText(name);
        dialog.findViewById(R.id.create).performClick();
        shadowOf(from).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        return Long.parseLong(shadowOf(dialog).getResultIntent().getData().getLastPathSegment());
    }

    static long[] members(long playlistId) {
        // Rows are ordered by PLAY_ORDER, so comparing against an array checks the order of the
        // songs as well as which songs they are.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        long[] list = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            list[i] = c.getLong(0);
        }
        c.close();
        return list;
    }

    static int songCount() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void launcherShowsSplashNoticeOncePerVersionThenTheArtists() throws Exception {
        // Clearing the preferences makes the new-function notice due again. The launcher must
        // start LogoActivity and then the artist screen, and finish itself.
        app.getSharedPreferences("SPF_NewFunctionNoticeDialogActivity", Context.MODE_PRIVATE).edit().clear().commit();
        Activity launcher = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        Intent splash = started(launcher, LogoActivity.class);
        started(launcher, ArtistAlbumBrowserActivity.class);
        assertTrue(launcher.isFinishing());

        open();
        started(screen, NewFunctionNoticeDialogActivity.class);
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class, splash).setup();
        // 1500 ms of main-looper clock carries the splash past its delay, after which it starts
        // NoticePopupActivity for a result.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent notice = shadowOf(logo.get()).getNextStartedActivityForResult().intent;
        assertEquals(NoticePopupActivity.class.getName(), notice.getComponent().getClassName());
        NoticePopupActivity popup = Robolectric.buildActivity(NoticePopupActivity.class, notice).setup().get();
        ((android.widget.CheckBox) popup.findViewById(R.id.cbDontAskAgain)).setChecked(true);
        popup.findViewById(R.id.btnConfirm).performClick();
        logo.pause().stop().destroy();
        logo = Robolectric.buildActivity(LogoActivity.class, splash).setup();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(logo.get().isFinishing());
        logo.pause().stop().destroy();
        idle();

        // the splash gone, the artist tab still reaches the service
        tapCell(1);
        TrackBrowserActivity songs = Robolectric.buildActivity(TrackBrowserActivity.class,
                started(screen, TrackBrowserActivity.class)).setup().get();
        ((ListView) songs.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertArrayEquals(new long[] {ids[2]}, remote.getSongList());
        assertEquals(ALL, cells());
    }

    @Test
    public void unreadableLibraryShowsTheNoticeAndIsQueriedAgain() throws Exception {
        // Resetting the content resolver leaves the first query with nothing to read, so the SD
        // notice shows.
        org.robolectric.shadows.ShadowContentResolver.reset();
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sd_message).getVisibility());
        MediaHost.install();
        MediaHost.scan(music);
        // After the store is reinstalled and scanned, a second of main-looper clock lets the
        // screen query again, hide the notice and fill the grid.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, screen.findViewById(R.id.sd_message).getVisibility());
        assertEquals(ALL, cells());
    }

    @Test
    public void searchNarrowsAndCancelRestores() {
        open();
        tap(R.id.iv_openSearch);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_search).getVisibility());
        ((TextView) screen.findViewById(R.id.etSearch)).setText("bo");
        idle();
        assertEquals("Bob (1 albums, 1 songs)", cells());
        tap(R.id.SearchCancel);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_search).getVisibility());
        assertEquals(ALL, cells());
    }

    @Test
    public void tapOnArtistListsSongsAndTapOnSongPlaysIt() throws Exception {
        open();
        // Cell 0 is Ann, whose song list holds her two songs under her name as the title.
        tapCell(0);
        Intent songsOfAnn = started(screen, TrackBrowserActivity.class);
        TrackBrowserActivity songs = Robolectric.buildActivity(TrackBrowserActivity.class, songsOfAnn).setup().get();
        ListView list = (ListView) songs.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Ann", ((TextView) songs.findViewById(R.id.tv_mainTitle)).getText().toString());
        // Tapping position 1 opens MainActivity with both of Ann's songs queued and Beta, ids[1],
        // current and playing.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        idle();
        started(songs, MainActivity.class);
        assertArrayEquals(new long[] {ids[0], ids[1]}, remote.getSongList());
        assertEquals(ids[1], remote.getSongId());
        assertTrue(remote.isPlaying());
    }

    @Test
    public void longPressPlaysAddsDeletesAndShowsAlbums() throws Exception {
        open();
        // Item 5 on Ann plays her two songs.
        choose(longPress(0), 5);
        assertArrayEquals(new long[] {ids[0], ids[1]}, remote.getSongList());
        assertTrue(remote.isPlaying());

        // Item 12 on Bob appends his one song to the queue, making 3.
        choose(longPress(1), 12);
        assertEquals(3, remote.getSongListSize());

        // Item 4 starts playlist creation; the new playlist receives Ann's songs in order.
        choose(longPress(0), 4);
        assertArrayEquals(new long[] {ids[0], ids[1]}, members(createPlaylist(screen, "Mine")));
        // the screen turns while the playlist is named: the new one adds Ann's songs
        choose(longPress(0), 4);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen is recreated while the dialog is pending, and the result delivered to the new
        // instance must still fill the playlist with Ann's songs.
        screen = controller.recreate().get();
        assertArrayEquals(new long[] {ids[0], ids[1]}, members(createPlaylist(request, screen, "Turned")));

        // Item 20 opens the album browser for Ann, listing her 2 albums.
        choose(longPress(0), 20);
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class,
                started(screen, AlbumBrowserActivity.class)).setup().get();
        assertEquals(2, ((ListView) albums.findViewById(android.R.id.list)).getCount());

        // Item 10 deletes Ann's songs once the dialog is confirmed: the file is gone, 1 of 3 songs
        // remains, and only Bob is shown.
        choose(longPress(0), 10);
        confirmDialog();
        assertEquals(1, songCount());
        assertFalse(new File(music, "pop/a.wav").exists());
        assertEquals("Bob (1 albums, 1 songs)", cells());
    }

    @Test
    public void multiSelectPlaysAddsSharesAndDeletesBothArtists() throws Exception {
        open();
        menu(screen, "Multi-select");
        // In multi-select mode each tap toggles a cell's check mark instead of opening the artist.
        tapCell(0);
        tapCell(1);
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.ivMultiCheck_Image).getVisibility());
        // Playing the selection queues all three songs in scan order and leaves multi-select mode.
        tap(R.id.multiplay_tab);
        assertArrayEquals(ids, remote.getSongList());
        assertEquals(View.GONE, screen.findViewById(R.id.multiselect_bar).getVisibility());

        menu(screen, "Multi-select");
        // The select tab selects every artist, so the playlist made from the add popup's item 4
        // holds all three ids.
        tap(R.id.multiselect_tab);
        tap(R.id.multiadd_tab);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem newPlaylist = popup.getMenu().findItem(4);
        // The popup's listener is invoked directly with the new-playlist item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(newPlaylist);
        assertArrayEquals(ids, members(createPlaylist(screen, "Both")));

        shareThenDeleteAll(screen);
        assertEquals("", cells());
    }

    /** Multi-select, all: share offers the three songs; again, all: delete removes them. */
    static void shareThenDeleteAll(Activity screen) {
        // Share is tapped first and delete second; delete only shows a dialog, so the next started
        // activity is the share chooser.
        for (int action : new int[] {R.id.multishare_tab, R.id.multidelete_tab}) {
            menu(screen, "Multi-select");
            screen.findViewById(R.id.multiselect_tab).performClick();
            screen.findViewById(action).performClick();
            idle();
        }
        // The real share intent sits inside the chooser's EXTRA_INTENT and must carry three
        // streams; confirming the delete dialog then leaves no songs.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        confirmDialog();
        assertEquals(0, songCount());
    }

    @Test
    public void nowPlayingBarShowsArtAndTogglesPlayAndPause() throws Exception {
        open();
        ImageView art = (ImageView) screen.findViewById(R.id.ivNWalbum);
        ImageView play = (ImageView) screen.findViewById(R.id.ivNWplay);
        // The placeholder bitmap is captured before anything plays, so the cover of Alpha can be
        // told apart from it.
        Bitmap unknown = ((BitmapDrawable) art.getDrawable()).getBitmap();
        remote.setSongList(ids);
        remote.play();
        idle();
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertTrue(unknown != ((BitmapDrawable) art.getDrawable()).getBitmap());
        waitForIcon(play, R.drawable.selector_main_control_pause);

        // The click sends a TOGGLEPAUSE_ACTION service intent, and toggle delivers it to the
        // service.
        play.performClick();
        toggle();
        assertTrue(remote.isPause());
        waitForIcon(play, R.drawable.selector_main_control_play);
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        play.performClick();
        toggle();
        assertFalse(remote.isPause());
        waitForIcon(play, R.drawable.selector_main_control_pause);
    }

    /** The service gets the play button's toggle action. */
    private void toggle() {
        Intent sent;
        do {
            // Skips other recorded service starts until the toggle action appears; only that
            // intent is passed to onStartCommand.
            sent = shadowOf(app).getNextStartedService();
        } while (!PlaybackService.TOGGLEPAUSE_ACTION.equals(sent.getAction()));
        service.onStartCommand(sent, 0, 1);
    }

    /** The play button follows the player within the poller's second. */
    private static void waitForIcon(ImageView play, int icon) throws InterruptedException {
        // Polls up to 150 × 20 ms, about 3 s, comparing the resource the drawable was created
        // from, and runs the main looper between tries.
        for (int i = 0; i < 150 && shadowOf(play.getDrawable()).getCreatedFromResId() != icon; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(icon, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuOpensSettingsMultiSelectRescanInfoAndExit() throws Exception {
        open();
        menu(screen, "Settings");
        started(screen, SettingsActivity.class);
        menu(screen, "Multi-select");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multiselect_bar).getVisibility());
        // Back while multi-select is on closes the selection bar.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, screen.findViewById(R.id.multiselect_bar).getVisibility());

        // A new artist's file is added before Rescan; the grid is polled for up to 2 s until Cid
        // appears after Ann and Bob.
        MediaHost.wav(new File(music, "rock/d.wav"), "Delta", "Cid", "Fourth", 5000, 2, 16);
        menu(screen, "Rescan");
        for (int i = 0; i < 100 && !cells().contains("Cid"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(ALL + " Cid (1 albums, 1 songs)", cells());

        menu(screen, "About");
        started(screen, CompanyInfoActivity.class);
        // With ExitTrap installed, Exit throws ExitException instead of ending the JVM; it must
        // carry status 0, and returning normally fails the test.
        try {
            menu(screen, "Exit");
            fail("the app did not end");
        } catch (ExitTrap.ExitException e) {
            assertEquals(0, e.status);
        }
    }

    @Test
    public void tabsSwitchScreensAndTheLauncherReopensTheLastOne() {
        open();
        assertTrue(screen.findViewById(R.id.artisttab).isSelected());
        // The artist tab starts selected, and the playlist tab's parent is hidden.
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.playlisttab).getParent()).getVisibility());
        FolderBrowserActivity folders = Robolectric.buildActivity(FolderBrowserActivity.class,
                tab(screen, R.id.foldertab, FolderBrowserActivity.class)).setup().get();
        TrackBrowserActivity songs = Robolectric.buildActivity(TrackBrowserActivity.class,
                tab(folders, R.id.songtab, TrackBrowserActivity.class)).setup().get();
        // The song tab lists all 3 songs, and the album tab lists all 3 albums.
        assertEquals(3, ((ListView) songs.findViewById(android.R.id.list)).getCount());
        AlbumBrowserActivity albums = Robolectric.buildActivity(AlbumBrowserActivity.class,
                tab(songs, R.id.albumtab, AlbumBrowserActivity.class)).setup().get();
        assertEquals(3, ((ListView) albums.findViewById(android.R.id.list)).getCount());
        tab(albums, R.id.artisttab, ArtistAlbumBrowserActivity.class);
        // A fresh launcher starts LogoActivity first and then AlbumBrowserActivity, as asserted
        // here.
        Activity launcher = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        started(launcher, LogoActivity.class);
        started(launcher, AlbumBrowserActivity.class);
    }

    /**
     * Each tab tap must finish the current screen and start the target; the returned intent lets
     * the caller build that screen next.
     */
    private static Intent tab(Activity from, int tabId, Class<?> to) {
        from.findViewById(tabId).performClick();
        assertTrue(from.isFinishing());
        return started(from, to);
    }
}
