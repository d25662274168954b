/*
 * Exercises the player's main screen end to end under Robolectric. setUp installs MediaHost and
 * ExitTrap, writes three WAV songs, scans them for ids and binds a real PlaybackService, so the
 * activity's bindService reaches the same binder the test drives through remote. Tests open the
 * activity with a song list and start index, tap its controls and menu, then check service state,
 * views, saved preferences and the activities or services started. Some steps sleep in real time
 * before reading playback state, and stopPlaying stops the service after every test.
 */
package com.maven.player3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.estsoft.alsongmodule.maven.lyric.LyricSearchActivity;
import com.maven.EffectActivities.EffectHotkeyActivity;
import com.maven.EffectActivities.VolumeEffectActivity;
import com.maven.InfoClass.CompanyInfoActivity;
import com.maven.InfoClass.SettingsActivity;
import com.maven.etc.LyricSettingActivity;
import com.maven.etc.NewFunctionNoticeDialogActivity;
import com.maven.etc.SleepTimerActivity;
import com.maven.host.AudioOutput;
import com.maven.host.ExitTrap;
import com.maven.host.MediaHost;
import com.maven.list.MediaUtils;
import com.maven.list.AlbumBrowserActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    SharedPreferences prefs;
    PlaybackService service;
    IPlaybackService remote;
    long[] ids;
    File dir;
    ActivityController<MainActivity> controller;
    MainActivity screen;

    @Before
    public void setUp() throws Exception {
        MediaHost.install();
        ExitTrap.install();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = tmp.newFolder("music");
        // long songs: none ends while a test runs
        MediaHost.wav(new File(dir, "a.wav"), "Alpha", "Ann", "First", 20000, 1, 16);
        // Durations are in milliseconds, so these songs are 0:20, 0:30 and 0:40 long, which the
        // duration and position checks rely on.
        MediaHost.wav(new File(dir, "b.wav"), "Beta", "Bob", "Second", 30000, 1, 16);
        MediaHost.wav(new File(dir, "c.wav"), "Gamma", "Cid", "Third", 40000, 1, 16);
        // The tests treat ids as being in file order: ids[0] is Alpha, ids[1] Beta and ids[2]
        // Gamma.
        ids = MediaHost.scan(dir);
        service = Robolectric.buildService(PlaybackService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, PlaybackService.class));
        remote = IPlaybackService.Stub.asInterface(binder);
        // Registering the binder on the shadow app makes any bindService for PlaybackService
        // connect to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), binder);
    }

    private MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    private MainActivity openWithList(int index) {
        // songList and index are the extras the activity reads to build its queue; index chooses
        // the song that plays first.
        return open(new Intent(app, MainActivity.class).putExtra("songList", ids).putExtra("index", index));
    }

    private static void idle() {
        // Runs every task waiting on the main looper, which would otherwise stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The activity the tap starts. */
    private Intent started(int id) {
        // Clearing first means getNextStartedActivity returns what this tap started, or null if it
        // started nothing.
        shadowOf(app).clearNextStartedActivities();
        tap(id);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    private int icon(int id) {
        // Reads the resource id the shown drawable was made from, so icons are compared by
        // resource.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void drag(int id, int ms) throws Exception {
        SeekBar bar = (SeekBar) screen.findViewById(id);
        // The listener is called by hand in the order start, change with fromUser true, stop,
        // which is how a user drag reaches it; setProgress alone would not report a user change.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        l.onProgressChanged(bar, ms, true);
        l.onStopTrackingTouch(bar);
        // The pause gives the seek time to take effect before callers read the position.
        Thread.sleep(300);
    }

    /** Opens the menu and taps the entry with that title. */
    private Intent menu(String title) {
        tap(R.id.iv_menu);
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.root_main_xml);
        // The menu is taken to be the last child of the root layout, so it must be the view the
        // menu tap added; each row's second child holds its title.
        ViewGroup list = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        shadowOf(app).clearNextStartedActivities();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(title)) {
                row.performClick();
                idle();
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // No row had that exact title, so the test fails.
        throw new AssertionError("no menu entry " + title);
    }

    private void touchAlbumArt() {
        screen.findViewById(R.id.ivAlbumArt).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private String lyricRow(int i) {
        ListView list = (ListView) screen.findViewById(R.id.lvAlbumArtLyrics);
        // The lyric adapter's items are TextViews themselves, so the item is cast directly.
        return ((TextView) list.getAdapter().getItem(i)).getText().toString();
    }

    @After
    public void stopPlaying() throws Exception {
        // stop can throw when a test has already ended the service, as the Exit test does, and
        // that error is ignored.
        try {
            remote.stop(false, false);
            idle();
        } catch (RuntimeException destroyed) {
        }
    }

    @Test
    public void opensWithListPlaysShowsAndSteps() throws Exception {
        openWithList(1);
        assertTrue(remote.isPlaying());
        assertEquals(ids[1], remote.getSongId());
        assertEquals("Beta", text(R.id.tvSongName));
        assertEquals("Second", text(R.id.tvAlbumName));
        // The 30000 ms song is shown as minutes and seconds, 0:30.
        assertEquals("0:30", text(R.id.tvSongDuration));
        Thread.sleep(1200);
        // The real sleep lets playback pass one second, and idling two seconds of looper time lets
        // the clock update, so it reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:01", text(R.id.tvNowTime));
        // The play button toggles: the first tap pauses and the second resumes.
        tap(R.id.btnPlay);
        assertFalse(remote.isPlaying());
        tap(R.id.btnPlay);
        assertTrue(remote.isPlaying());
        tap(R.id.btnNext);
        assertEquals("Gamma", text(R.id.tvSongName));
        tap(R.id.btnPrev);
        assertEquals("Beta", text(R.id.tvSongName));

        // with the service gone, next turns the controls straight back on and back closes the player
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            // Every bound connection is told the service disconnected, leaving the activity
            // without its service.
            c.onServiceDisconnected(new ComponentName(app, PlaybackService.class));
        }
        tap(R.id.btnNext);
        // The enabled sub seek bar shows that next turned the controls back on.
        assertTrue(screen.findViewById(R.id.sbMusicPositionSub).isEnabled());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void seekBarsSeekAndModeButtonsSwitchTheService() throws Exception {
        openWithList(2);
        drag(R.id.sbMusicPosition, 20000);
        // getCurrentPosition is in seconds and compared with a 1.5 s tolerance, while the bars
        // take milliseconds.
        assertEquals(20, remote.getCurrentPosition(), 1.5);
        drag(R.id.sbMusicPositionSub, 30000);
        assertEquals(30, remote.getCurrentPosition(), 1.5);
        // Dragging the sub bar also moves the main bar to the same value, 30000.
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.sbMusicPosition)).getProgress());

        boolean shuffle = remote.getIsShuffle();
        tap(R.id.btnShuffleMode);
        assertEquals(!shuffle, remote.getIsShuffle());
        // The icon follows the new state: if shuffle was off before the tap, it now shows
        // main_shuffle_on.
        assertEquals(shuffle ? R.drawable.main_shuffle_off : R.drawable.main_shuffle_on, icon(R.id.btnShuffleMode));
        int[] loops = {R.drawable.main_loop_none, R.drawable.main_loop_one, R.drawable.main_loop_all, R.drawable.main_loop_none_list};
        int mode = remote.getPlayMode();
        tap(R.id.btnPlayMode);
        // Play mode cycles through four values, so from 3 one tap gives (3 + 1) % 4 = 0, and the
        // icon follows the loops array in that order.
        assertEquals((mode + 1) % 4, remote.getPlayMode());
        assertEquals(loops[(mode + 1) % 4], icon(R.id.btnPlayMode));
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheSong() throws Exception {
        openWithList(0);
        tap(R.id.btnFavoriteAdd);
        // Favourites are saved as a serialized string under "favorite": the first tap stores
        // [ids[0]] and the second empties the list.
        assertEquals(Arrays.asList(ids[0]), MediaUtils.deserialize(prefs.getString("favorite", null)));
        assertEquals(R.drawable.main_bookmark_selection, icon(R.id.btnFavoriteAdd));
        tap(R.id.btnFavoriteAdd);
        assertEquals(Collections.emptyList(), MediaUtils.deserialize(prefs.getString("favorite", null)));
        assertEquals(R.drawable.main_bookmark, icon(R.id.btnFavoriteAdd));
    }

    @Test
    public void effectScreensOpenAndTheirResultShows() throws Exception {
        openWithList(0);
        assertStarts(VolumeEffectActivity.class, started(R.id.btnVolumeActivity));
        assertStarts(EffectHotkeyActivity.class, started(R.id.tvCurrentEffect));
        Intent effect = started(R.id.btnEffectActivity);
        assertStarts(EffectHotkeyActivity.class, effect);
        // The result is delivered between pause and resume, as when a real activity returns; EQ
        // index 3 is set on the service in between, and the resumed screen shows preset "Flat" and
        // effect "EQ".
        controller.pause();
        remote.setEQIndex(3);
        shadowOf(screen).receiveResult(effect, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("Flat", text(R.id.tvEQPreset));
        assertEquals("EQ", text(R.id.tvCurrentEffect));
    }

    @Test
    public void speedControlsPlayFaster() throws Exception {
        openWithList(2);
        tap(R.id.btnSpeedActivity);
        // The speed button turns speed control on in the service.
        assertTrue(remote.getSpeedControlOnOff());
        for (int i = 0; i < 8; i++) {
            tap(R.id.ll_speed_btn);
        }
        // After eight taps the saved speed setting is 13; the 5 passed here is only the default
        // for a missing key.
        assertEquals(13, prefs.getInt("speed", 5));
        // setting 13 (13 * 10 - 50) is 1.8 times: a one-second song played to its end gives 1/1.8 of its samples
        File song = MediaHost.wav(new File(tmp.newFolder("short"), "s.wav"), "Short", "Sam", "Fourth", 1000, 2, 16);
        // The queue is replaced by the short song alone with play mode 0, so playback ends at that
        // song instead of moving on.
        remote.setSongList(MediaHost.scan(song.getParentFile()));
        remote.setPlayMode(0);
        remote.setSongIndex(0);
        remote.stop(false, false); // the long song's player ends before the output is counted
        // Broadcasts and captured output are cleared so that stopped() and samples() see only this
        // playback.
        shadowOf(app).clearBroadcastIntents();
        AudioOutput.reset();
        remote.play();
        // Polls up to 4000 times, about 5 ms each, draining the looper every time, until stopped()
        // sees the stop broadcast and a stopped service.
        for (int i = 0; i < 4000 && !stopped(); i++) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(stopped());
        // At 1.8 times, one second of source at 44100 * 2 samples, 88200, should give about 88200
        // / 1.8 = 49000 samples, a ratio near 0.556, with 0.08 allowed.
        assertEquals(1 / 1.8, AudioOutput.samples().length / (44100 * 2.0), 0.08); // last block padded
    }

    private boolean stopped() throws Exception {
        // Looks for a STOP_PLAYING broadcast; once one is found, the result is whether the service
        // has also stopped playing.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (PlaybackService.STOP_PLAYING.equals(i.getAction())) return !remote.isPlaying();
        }
        return false;
    }

    @Test
    public void libraryAndOverlayButtons() throws Exception {
        openWithList(0);
        // With lastTab set to 1 in this preferences file, the list button opens the album tab.
        app.getSharedPreferences("SAVED_FIRST_VISIBLE_POSITION", Context.MODE_PRIVATE).edit().putInt("lastTab", 1).commit();
        assertStarts(AlbumBrowserActivity.class, started(R.id.btnListGo));
        shadowOf(app).clearStartedServices();
        tap(R.id.ivGoOverlay);
        assertEquals(OverlayControl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Tapping the overlay button starts the OverlayControl service and sets isOverlayShown.
        assertTrue(screen.isOverlayShown);

        OverlayControl overlay = Robolectric.buildService(OverlayControl.class).create().get();
        // The overlay's buttons are clicked directly: next moves to ids[1], prev back to ids[0],
        // and play turns playback off.
        overlay.next.performClick();
        idle();
        assertEquals(ids[1], remote.getSongId());
        overlay.prev.performClick();
        idle();
        assertEquals(ids[0], remote.getSongId());
        overlay.play.performClick();
        idle();
        assertFalse(remote.isPlaying());
        shadowOf(app).clearNextStartedActivities();
        View bar = overlay.play.getRootView();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Two ACTION_DOWN events on the overlay's root view open the main screen, as a double tap
        // would.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertStarts(MainActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuEntriesDoTheirJobs() throws Exception {
        openWithList(1);
        assertStarts(SettingsActivity.class, menu("Settings"));
        assertStarts(CompanyInfoActivity.class, menu("About"));

        menu("Song info");
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The info message has one field per line, the path is the song's file and the duration is
        // shown as m:ss.
        assertEquals("Title: Beta\nArtist: Bob\nAlbum: Second\nPath: " + new File(dir, "b.wav") + "\nDuration: 0:30", info);

        menu("Set as ringtone");
        // Setting the ringtone stores the song's media content URI, built from its id, as the
        // system ringtone.
        assertEquals("content://media/external/audio/media/" + ids[1],
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        assertStarts(SleepTimerActivity.class, menu("Sleep timer"));
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        // Row 1 of the timer list is picked; after ten minutes of looper time, a start with
        // SLEEP_ACTION is sent to the service.
        shadowOf((ListView) timer.findViewById(R.id.lvSleepTimer)).performItemClick(1);
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Intent sleep = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.SLEEP_ACTION, sleep.getAction());
        // The shadow only records service starts, so the sleep intent is delivered to the service
        // by hand, which stops playback.
        service.onStartCommand(sleep, 0, 1);
        assertFalse(remote.isPlaying());

        remote.play();
        final boolean[] exitSent = {false};
        // This receiver only records whether the exit broadcast is sent.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                exitSent[0] = true;
            }
        }, new android.content.IntentFilter("com.maven.player3.exit"));
        try {
            // ExitTrap turns the process exit into an ExitException, so the catch is reached;
            // returning normally means exit was never called.
            menu("Exit");
            throw new AssertionError("the process did not end");
        } catch (ExitTrap.ExitException expected) {
        }
        // Idling after the exit lets the broadcast reach the receiver.
        idle();
        assertTrue(exitSent[0]);
        assertFalse(remote.isPlaying());
        assertFalse(remote.isNotificationRunning());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tagLyricsShow() throws Exception {
        File mp3 = new File(dir, "d.mp3");
        FileOutputStream out = new FileOutputStream(mp3);
        byte[] frame = new byte[417];      // MPEG-1 layer III, 128 kbps, 44.1 kHz, mono, silent
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
        for (int i = 0; i < 800; i++) {
            out.write(frame);
        }
        out.close();
        AudioFile audio = AudioFileIO.read(mp3);
        // getTagOrCreateAndSetDefault adds a tag when the file has none, and commit writes the
        // title and lyrics into the file.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Delta");
        tag.setField(FieldKey.LYRICS, "la la la");
        audio.commit();
        long[] mp3Id = MediaHost.scan(dir);
        open(new Intent(app, MainActivity.class).putExtra("songList", mp3Id));
        assertEquals("Delta", text(R.id.tvSongName));
        // Touching the album art shows the lyric view, and the lyrics stored in the tag appear as
        // its first row.
        touchAlbumArt();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlLyricScroll).getVisibility());
        assertEquals("la la la", lyricRow(0));
    }

    @Test
    public void timedLyricsFromTheSearchShowInEachMode() throws Exception {
        File cache = new File(MainActivity.LYRICS_CACHE_DIR);
        cache.mkdirs();
        // The cached lines are out of time order; after the search they are listed by time, 1.00
        // before 2.50.
        Files.write(new File(cache, "found.lrc").toPath(),
                "[ti:Alpha]\n[00:02.50]second\n[00:01.00]first\n".getBytes("UTF-8"));
        openWithList(0);
        Intent settings = menu("Lyrics");
        assertStarts(LyricSettingActivity.class, settings);
        LyricSettingActivity setting = Robolectric.buildActivity(LyricSettingActivity.class, settings).setup().get();
        ((RadioGroup) setting.findViewById(R.id.rgLyricSource)).check(R.id.rbLyricAlsong);
        setting.findViewById(R.id.btnLyricSettingOk).performClick();
        controller.pause();
        shadowOf(screen).receiveResult(settings, shadowOf(setting).getResultCode(), null);
        controller.resume();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlLyricScroll).getVisibility());
        // No lyrics are found for the song yet, so the first row shows the no-info text.
        assertEquals(app.getString(R.string.lyric_noinfo), lyricRow(0));

        Intent search = started(R.id.ivAlsongSearch);
        assertStarts(LyricSearchActivity.class, search);
        LyricSearchActivity searchScreen = Robolectric.buildActivity(LyricSearchActivity.class, search).setup().get();
        shadowOf(searchScreen.getListView()).performItemClick(0);
        // The first search result's intent is returned to the main screen; the lines then show in
        // time order, each with a trailing newline, and are saved as a.lrc, named after the song
        // file.
        shadowOf(screen).receiveResult(search, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        idle();
        assertEquals("first\n", lyricRow(0));
        assertEquals("second\n", lyricRow(1));
        assertTrue(new File(cache, "a.lrc").isFile());

        // Each mode button shows its own view and hides the previous one: one-line shows "first",
        // and three-line shows "second" in its third text view.
        tap(R.id.ivLyricOneLine);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llOneLineLyric).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lvAlbumArtLyrics).getVisibility());
        assertEquals("first\n", text(R.id.tvOneLyrics));
        tap(R.id.ivLyricThreeLine);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llThreeLineLyric).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llOneLineLyric).getVisibility());
        assertEquals("second\n", text(R.id.text3));
        tap(R.id.ivLyricFullLine);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lvAlbumArtLyrics).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llThreeLineLyric).getVisibility());
        // After switching back to full mode, the saved LyricMode is 0.
        assertEquals(0, prefs.getInt("LyricMode", -1));
    }

    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        // A VIEW intent carrying a file URI plays that file, and c.wav is ids[2].
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "c.wav"))).setClass(app, MainActivity.class));
        assertEquals(ids[2], remote.getSongId());
        assertTrue(remote.isPlaying());
        assertEquals("Gamma", text(R.id.tvSongName));
        // another song, then an intent that is no VIEW: the earlier file is not opened again
        remote.setSongList(ids);
        remote.setSongIndex(0);
        remote.play();
        // A MAIN intent delivered to the running screen keeps ids[0] playing, so only a VIEW
        // intent reopens a file.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        idle();
        assertEquals(ids[0], remote.getSongId());
    }

    @Test
    public void newFunctionNoticeOpensOnceAndSavesNeverShowAgain() throws Exception {
        // isNoticeShown is static, so it is reset here to make this open count as a new run.
        NewFunctionNoticeDialogActivity.isNoticeShown = false;
        shadowOf(app).clearNextStartedActivities();
        openWithList(0);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertStarts(NewFunctionNoticeDialogActivity.class, notice);
        ActivityController<NewFunctionNoticeDialogActivity> dialog =
                Robolectric.buildActivity(NewFunctionNoticeDialogActivity.class, notice).setup();
        // isShowing is true while the notice activity is alive and false once it is destroyed.
        assertTrue(NewFunctionNoticeDialogActivity.isShowing);
        ((CheckBox) dialog.get().findViewById(R.id.cbNeverShow)).setChecked(true);
        dialog.get().findViewById(R.id.btnNoticeOk).performClick();
        assertTrue(dialog.get().isFinishing());
        dialog.destroy();
        assertFalse(NewFunctionNoticeDialogActivity.isShowing);
        assertTrue(app.getSharedPreferences("SPF_NewFunctionNoticeDialogActivity", Context.MODE_PRIVATE)
                .getBoolean("SPF_NewFunctionNoticeDialogActivity_keyNeverShow01", false));
        openWithList(0); // shown once a run
        NewFunctionNoticeDialogActivity.isNoticeShown = false;
        openWithList(0); // a new run: the box is saved ticked
        // Null means neither later open started the notice: the first because it was already shown
        // this run, the second because never-show is saved.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
