/*
 * Tests the playback service by building it under Robolectric, binding to its IPlaybackService
 * stub and driving it the way the app does: bound calls, start intents, command broadcasts and
 * media keys. Each test starts from three short WAV songs that setUp writes and scans. It then
 * checks what came out: broadcasts, the samples AudioOutput captured and the callback events.
 * Playback runs on the service's own thread, so checks that follow playback poll with waitFor,
 * idling the main looper between polls so queued receivers and handlers run. Most tests clear
 * broadcasts and captured samples in playFrom, so assertions count only the round under test.
 */
package com.maven.player3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maven.EffectActivities.EffectHotkeyActivity;
import com.maven.EffectActivities.VolumeEffectActivity;
import com.maven.InfoClass.LogoActivity;
import com.maven.host.AudioOutput;
import com.maven.host.ExitTrap;
import com.maven.host.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/** The playback service's jobs, driven through its bound interface and the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Lengths of the three test songs A, B, C in ms; a long one for commands while playing. */
    private static final int[] MILLIS = {200, 300, 400};
    private static final int LONG_MILLIS = 5000;

    private Application app;
    private File music;
    private ServiceController<PlaybackService> controller;
    private PlaybackService ps;
    private IPlaybackService service;
    private long[] ids;
    /**
     * Filled by the IRemoteServiceCallback that startService registers, and later by the album-art
     * callback; tests compare it against exact event lists.
     */
    private final List<String> callbackEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Installed first, so the process exit that onDestroy performs surfaces as
        // ExitTrap.ExitException (see newServiceRestoresListIndexAndModes) instead of ending the
        // run.
        ExitTrap.install();
        app = RuntimeEnvironment.getApplication();
        // MediaHost is installed before any wav or scan call so that the songs written below are
        // visible to the scan.
        MediaHost.install();
        music = tmp.newFolder("music");
        MediaHost.wav(new File(music, "a.wav"), "Alpha", "Ann", "First", MILLIS[0], 2, 16);
        MediaHost.wav(new File(music, "b.wav"), "Beta", "Bob", "Second", MILLIS[1], 2, 16);
        MediaHost.wav(new File(music, "c.wav"), "Gamma", "Cid", "Third", MILLIS[2], 2, 16);
        // The tests take ids[0], ids[1], ids[2] to be songs a, b, c (Beta/Bob/Second is checked
        // against ids[1]).
        ids = MediaHost.scan(music);
        startService();
        // The list is set only after startService, because the bound service is what holds it.
        service.setSongList(ids);
        // Clears anything captured while the service started, so the first round's sample count
        // holds only played audio.
        AudioOutput.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Ends any playback thread still running, so it cannot write samples or broadcasts into
        // the next test.
        service.stop(false, false);
    }

    private void startService() throws Exception {
        // create() runs onCreate only; onBind is then called by hand to get the stub that the
        // tests drive directly.
        controller = Robolectric.buildService(PlaybackService.class).create();
        ps = controller.get();
        IPlaybackService.Stub binder = (IPlaybackService.Stub) ps.onBind(new Intent(app, PlaybackService.class));
        // Registers the same stub with the shadow application, so bindService calls from
        // activities created in tests (effect screens, logo screen) connect to this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        // startService may run twice in one test; it then replaces controller, ps and service, so
        // tearDown stops the newest one.
        service = binder;
        service.registerCallback(new IRemoteServiceCallback.Stub() {
            public void cannotPlay(int errorNum) { callbackEvents.add("cannotPlay"); }
            public void earphoneChange(boolean isOn) { callbackEvents.add("earphone " + isOn); }
            public void setScreen() { }
        });
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall time, because the player thread runs in real time rather
        // than on Robolectric's paused clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check, so broadcasts and messages that the player
            // thread posted are delivered before the condition reads state.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** The player thread counts as playing while it runs; a lock can hide that for a moment. */
    private void assertPlaying() throws Exception {
        waitFor("playing", () -> service.isPlaying() && !service.isPause());
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private Intent last(String action) {
        List<Intent> l = sent(action);
        return l.get(l.size() - 1);
    }

    /** The song ids that metachanged announced, in order. */
    private List<Long> announced() {
        List<Long> out = new ArrayList<Long>();
        // -1 stands for a metachanged broadcast that carries no id.
        for (Intent i : sent(PlaybackService.META_CHANGED)) out.add(i.getLongExtra("id", -1));
        return out;
    }

    /** Interleaved stereo samples of songs of these lengths. */
    private static int samplesOf(int... millis) {
        int n = 0;
        // Multiplies before dividing, so whole milliseconds keep their precision: 200 ms gives
        // 44100 * 200 / 1000 = 8820 frames, times 2 channels = 17640 samples; 300 ms gives 26460
        // and 400 ms 35280. Even 5000 ms (220,500,000 before the division) stays within int.
        for (int m : millis) n += 44100 * m / 1000 * 2;
        return n;
    }

    private static void assertAbout(int expected, int actual) {
        // 4096 samples of slack, about 46 ms of stereo at 44.1 kHz, absorb buffer-sized
        // differences in where output starts and stops.
        assertTrue("expected about " + expected + " samples, got " + actual, Math.abs(expected - actual) <= 4096);
    }

    private void playFrom(int mode, boolean shuffle, int index) throws Exception {
        service.setPlayMode(mode);
        service.setIsShuffle(shuffle);
        // Broadcasts are cleared before the index is set, so announced() and sent() see only this
        // round's announcements.
        shadowOf(app).clearBroadcastIntents();
        service.setSongIndex(index);
        // Reset after setSongIndex and right before play, so the captured samples are exactly this
        // round's output.
        AudioOutput.reset();
        service.play();
    }

    private void waitStopped() throws Exception {
        // Both parts are needed: a stopplaying broadcast since the last clear, and isPlaying
        // false, so a broadcast from a song change alone does not end the wait early.
        waitFor("stopplaying", () -> !sent(PlaybackService.STOP_PLAYING).isEmpty() && !service.isPlaying());
    }

    private long addLongSong(String name) throws Exception {
        MediaHost.wav(new File(music, name + ".wav"), name, "Long", "Long", LONG_MILLIS, 2, 16);
        // Takes the first id the rescan returns as the new song's id; callers pass it straight
        // into setSongList.
        return MediaHost.scan(music)[0];
    }

    @Test
    public void playsTheChosenSongAndAnnouncesIt() throws Exception {
        playFrom(0, false, 1);
        waitStopped();
        // Song B alone at 300 ms should produce about 26460 samples.
        assertAbout(samplesOf(MILLIS[1]), AudioOutput.samples().length);
        for (String action : new String[] {PlaybackService.META_CHANGED, PlaybackService.PLAYSTATE_CHANGED}) {
            Intent i = sent(action).get(0);
            assertEquals(ids[1], i.getLongExtra("id", -1));
            assertEquals("Beta", i.getStringExtra("track"));
            assertEquals("Bob", i.getStringExtra("artist"));
            assertEquals("Second", i.getStringExtra("album"));
        }
    }

    @Test
    public void listFormatChoosesTagTitleOrFileName() throws Exception {
        // With no list-format call the track name comes from the tag title; "File Name" switches
        // to the file name without its extension.
        service.setSongIndex(1);
        assertEquals("Beta", service.getTrackName());
        service.setListFormat("File Name");
        assertEquals("b", service.getTrackName());
    }

    /** Sends one command the way the app does: a service start, a command broadcast or a media key. */
    private void command(String how, String action, String cmd, int keyCode) {
        if (how.equals("service")) {
            // Calls onStartCommand directly with the action, as a started-service delivery would.
            ps.onStartCommand(new Intent(action), 0, 1);
        } else if (how.equals("broadcast")) {
            // The command extra carries the CMD constant; the service's receiver must react to
            // SERVICECMD for this route.
            app.sendBroadcast(new Intent(PlaybackService.SERVICECMD).putExtra("command", cmd));
        } else {
            long now = SystemClock.uptimeMillis();
            // Only a key-down event is sent; MediaButtonReceiver gets it as the system would
            // deliver a media button.
            new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)));
        }
        // Idling delivers the broadcast and any posted work before the caller asserts on the
        // service state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void togglePauseNextPrevAndPauseCommands() throws Exception {
        // Two 5000 ms songs, so playback cannot reach the end of a song while the commands run.
        service.setSongList(new long[] {addLongSong("one"), addLongSong("two")});
        for (String how : new String[] {"service", "broadcast", "key"}) {
            // Mode 2 wraps at the list's end, so next and prev always have a song to go to; each
            // route starts from index 0 afresh.
            playFrom(2, false, 0);
            command(how, PlaybackService.NEXT_ACTION, PlaybackService.CMDNEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertEquals(how, 1, service.getSongIndex());
            assertPlaying();
            command(how, PlaybackService.PREV_ACTION, PlaybackService.CMDPREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            assertEquals(how, 0, service.getSongIndex());
            command(how, PlaybackService.TOGGLEPAUSE_ACTION, PlaybackService.CMDTOGGLEPAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertTrue(how, service.isPause());
            command(how, PlaybackService.TOGGLEPAUSE_ACTION, PlaybackService.CMDTOGGLEPAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertPlaying();
            command(how, PlaybackService.PAUSE_ACTION, PlaybackService.CMDPAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE);
            assertTrue(how, service.isPause());
            // Stopping between routes means the next playFrom starts from a stopped service rather
            // than a paused one.
            service.stop(false, false);
        }
    }

    @Test
    public void repeatModesAtTheEndOfASong() throws Exception {
        // 0: stops after the song
        playFrom(0, false, 1);
        waitStopped();
        // playFrom cleared the broadcasts, so this list holds only this round's announcements.
        assertEquals(Arrays.asList(ids[1]), announced());
        // 3: goes on to the last song and stops there
        playFrom(3, false, 1);
        waitStopped();
        assertEquals(Arrays.asList(ids[1], ids[2]), announced());
        // 26460 + 35280 = 61740 samples expected for B followed by C.
        assertAbout(samplesOf(MILLIS[1], MILLIS[2]), AudioOutput.samples().length);
        // 1: repeats the song
        playFrom(1, false, 0);
        waitFor("three rounds", () -> AudioOutput.samples().length >= 3 * samplesOf(MILLIS[0]));
        assertEquals(0, service.getSongIndex());
        // Switching to mode 0 mid-song lets the repeating song end normally, so waitStopped can
        // finish this round.
        service.setPlayMode(0);
        waitStopped();
        // 2: goes on and wraps to the first song
        playFrom(2, false, 1);
        waitFor("the wrap", () -> announced().size() >= 3);
        service.setPlayMode(0);
        waitStopped();
        // Only the first three are compared, since more songs may be announced before mode 0 takes
        // effect.
        assertEquals(Arrays.asList(ids[1], ids[2], ids[0]), announced().subList(0, 3));
    }

    @Test
    public void nextAsTheSongEndsGoesOn() throws Exception {
        playFrom(0, false, 0);
        FutureTask<Object> tap = new FutureTask<Object>(() -> {
            // Holding ps's monitor for 1 s lets the 200 ms song run out meanwhile, so next() is
            // called just as the service ends the song.
            synchronized (ps) { // next() is in realStop while the song ends
                Thread.sleep(1000);
                service.next();
            }
            return null;
        });
        // next() runs on its own thread so that the 10 s bound on get() can turn a hang into a
        // failure instead of blocking the test.
        new Thread(tap).start();
        try {
            tap.get(10, TimeUnit.SECONDS);
        } finally {
            tap.cancel(true); // if next() waits for ever in Pause(), set it free
            waitStopped();
        }
        // The tap moves on from song A to index 1 instead of being lost to the song's ending.
        assertEquals(1, service.getSongIndex());
    }

    @Test
    public void shufflePlaysEverySongOnceAndTheModeActionsCycle() throws Exception {
        playFrom(3, true, 1);
        waitStopped();
        List<Long> played = announced();
        // Mode 3 with shuffle plays each of the three songs once, in any order, then stops.
        assertEquals(3, played.size());
        assertTrue(played.containsAll(Arrays.asList(ids[0], ids[1], ids[2])));
        // All three lengths: 17640 + 26460 + 35280 = 79380 samples.
        assertAbout(samplesOf(MILLIS), AudioOutput.samples().length);

        SharedPreferences widgetSP = app.getSharedPreferences("widgetSP", Context.MODE_PRIVATE);
        // The last round left mode 3, so each PLAYMODE_ACTION steps (mode + 1) % 4 through 0, 1,
        // 2, 3, and each step is written to the "playmode" key of widgetSP.
        for (int expected : new int[] {0, 1, 2, 3}) {
            ps.onStartCommand(new Intent(PlaybackService.PLAYMODE_ACTION), 0, 1);
            assertEquals(expected, service.getPlayMode());
            assertEquals(expected, widgetSP.getInt("playmode", -1));
        }
        // Shuffle was on from playFrom, so one SHUFFLEMODE_ACTION turns it off and stores false.
        ps.onStartCommand(new Intent(PlaybackService.SHUFFLEMODE_ACTION), 0, 1);
        assertFalse(service.getIsShuffle());
        assertFalse(widgetSP.getBoolean("shuffleMode", true));
    }

    @Test
    public void unplayableSongIsSkippedInTheDirectionOfTravel() throws Exception {
        // Truncates b.wav to zero bytes so song B can no longer be played, while its id stays in
        // the list.
        new java.io.FileOutputStream(new File(music, "b.wav")).close();
        playFrom(3, false, 0);
        waitStopped();
        // Exactly one cannotPlay callback: B is skipped once and A and C still play.
        assertEquals(Arrays.asList("cannotPlay"), callbackEvents);
        assertArrayEquals(new long[] {ids[1]}, service.getCannotSongListID());
        // A and C only: 17640 + 35280 = 52920 samples.
        assertAbout(samplesOf(MILLIS[0], MILLIS[2]), AudioOutput.samples().length);
        // prev onto the broken song goes on backwards
        service.setPlayMode(0);
        service.setSongIndex(2);
        shadowOf(app).clearBroadcastIntents();
        // prev from C lands on the broken B; the service announces B, then keeps moving backwards
        // and plays A.
        service.prev();
        waitStopped();
        assertEquals(Arrays.asList(ids[1], ids[0]), announced());
    }

    @Test
    public void queueEditsKeepThePlayingSong() throws Exception {
        for (boolean shuffle : new boolean[] {false, true}) {
            // A fresh copy each round, so the first round's edits do not carry into the second.
            service.setSongList(ids.clone());
            service.setIsShuffle(shuffle);
            service.setSongIndex(1);
            // Adding A to [A, B, C] gives [A, B, C, A]; the playing song B keeps index 1.
            service.addToCurrentPlaylist(new long[] {ids[0]});
            assertEquals(4, service.getSongListSize());
            assertEquals(1, service.getSongIndex());
            // Moving B from 1 to 3 gives [A, C, A, B]; the index follows B to 3.
            service.moveQueueItem(1, 3, false);
            assertEquals(3, service.getSongIndex());
            // Moving A from 0 to 3 gives [C, A, B, A]; B shifts down to 2.
            service.moveQueueItem(0, 3, false);
            assertEquals(2, service.getSongIndex());
            // Removing C at 0 gives [A, B, A]; B is now at 1, matching the array checked below.
            service.removeTrack(0);
            assertEquals(1, service.getSongIndex());
            assertEquals(ids[1], service.getSongId());
            assertArrayEquals(new long[] {ids[0], ids[1], ids[0]}, service.getSongList());
            service.setSongIndex(2);
            assertEquals(0, service.getNextSongId()); // the last song has none
        }
    }

    @Test
    public void newServiceRestoresListIndexAndModes() throws Exception {
        long[] list = {ids[2], addLongSong("one"), ids[1]};
        // A copy is handed over, so the expected array stays as built whatever the service does
        // with the one it gets.
        service.setSongList(list.clone());
        playFrom(1, true, 1);
        service.stop(false, false);
        // The service must end the process on destroy; ExitTrap turns that into an exception, and
        // reaching fail means it did not.
        try {
            controller.destroy();
            fail("onDestroy ends the process");
        } catch (ExitTrap.ExitException expected) {
        }
        // A second service instance must read the list, the index and both modes back from
        // storage, since nothing is carried over in memory.
        startService();
        assertArrayEquals(list, service.getSongList());
        assertEquals(1, service.getSongIndex());
        assertEquals(1, service.getPlayMode());
        assertTrue(service.getIsShuffle());
    }

    @Test
    public void effectsChosenOnTheEffectScreenAndTheirSettingsPersist() throws Exception {
        // setup() runs the activity's lifecycle and the idle lets its bind to the service connect
        // before the buttons are clicked.
        EffectHotkeyActivity effects = Robolectric.buildActivity(EffectHotkeyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        effects.findViewById(R.id.btnEffectNormal).performClick();
        // The normal button both sets the effect and finishes the screen.
        assertEquals(5, service.getCurrentEffectIndex());
        assertEquals("NORMAL", service.getEffectName());
        assertTrue(effects.isFinishing());

        effects = Robolectric.buildActivity(EffectHotkeyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        effects.findViewById(R.id.btnEffectEq).performClick();
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the third preset (item 2) in the dialog sets the EQ effect and records preset
        // index 2.
        shadowOf(presets).clickOnItem(2);
        assertEquals(4, service.getCurrentEffectIndex());
        assertEquals("EQ", service.getEffectName());
        assertEquals(2, service.getEQIndex());

        service.setXomeDepth(7);
        service.setLiveWide(3);
        assertEquals(7, service.getXomeDepth());
        assertEquals(3, service.getLiveWide());

        int[] bands = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // The bands are stored under the name "Mine" when the user set is saved; the list then
        // holds that one name.
        service.setEqualizerBands(bands);
        service.setEqUserset("Mine");
        assertArrayEquals(new String[] {"Mine"}, service.getEqUsersetList());
        assertArrayEquals(bands, service.getEqUsersetParams("Mine"));
        service.setEQIndex(0);
        service.setEqualizerBands(service.getEqUsersetParams("Mine"));
        assertEquals(5, service.getEqBand(5));
        // Deletes by position in the list, leaving it empty.
        service.deleteEqUserset(0);
        assertEquals(0, service.getEqUsersetList().length);

        VolumeEffectActivity volume = Robolectric.buildActivity(VolumeEffectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar balance = volume.findViewById(R.id.sbBalance);
        SeekBar subVolume = volume.findViewById(R.id.sbSubVolume);
        // The seek bar listeners are invoked directly with fromUser true, as a drag would.
        shadowOf(balance).getOnSeekBarChangeListener().onProgressChanged(balance, 3, true);
        shadowOf(subVolume).getOnSeekBarChangeListener().onProgressChanged(subVolume, 6, true);
        // A new service instance must read back the balance and sub-volume steps the screen
        // stored.
        startService();
        assertEquals(3, service.getBalanceStep());
        assertEquals(6, service.getSubVolumeStep());
    }

    @Test
    public void speedControlChangesWhatIsPlayed() throws Exception {
        playFrom(0, false, 2);
        waitStopped();
        // Song C at normal speed, about 35280 samples.
        int normal = AudioOutput.samples().length;
        // Both switches are turned on before the speed is set to 50.
        service.enableSpeedControl(true);
        service.SpeedControlOnOff(true);
        service.setSpeed(50);
        playFrom(0, false, 2);
        waitStopped();
        // At speed 50 the same song must produce under three quarters of the normal count, about
        // 26460 samples.
        assertTrue(AudioOutput.samples().length < normal * 3 / 4);
    }

    @Test
    public void headsetUnplugAndCallsPause() throws Exception {
        service.setSongList(new long[] {addLongSong("one")});
        playFrom(2, false, 0);
        // With auto pause off the noisy broadcast must leave playback running.
        service.setUseAutoPause(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying();
        service.setUseAutoPause(true);
        // With auto pause on the same broadcast pauses and reports the earphone as gone through
        // the callback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPause());
        assertTrue(callbackEvents.contains("earphone false"));

        // Resumes after the headset pause so that the call-state checks start from playing.
        service.play();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the service at once; going back to idle resumes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPause());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertPlaying();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsCommandTheService() throws Exception {
        service.setSongList(new long[] {addLongSong("one")});
        playFrom(2, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the remote_service_started string id; its content view
        // is inflated into a throwaway parent to read the texts.
        Notification n = shadowOf(nm).getNotification(R.string.remote_service_started);
        View v = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("one", ((TextView) v.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Long", ((TextView) v.findViewById(R.id.notification_artist)).getText().toString());

        int[] buttons = {R.id.notification_play, R.id.notification_next, R.id.notification_prev, R.id.notification_small_cancel};
        String[] actions = {PlaybackService.TOGGLEPAUSE_ACTION, PlaybackService.NEXT_ACTION,
                PlaybackService.PREV_ACTION, PlaybackService.NOTIFICATION_CTRL_CANCEL};
        Intent started = null;
        // Each click records a service start instead of delivering it, so the loop only checks the
        // action each button's pending intent carries.
        for (int k = 0; k < buttons.length; k++) {
            v.findViewById(buttons[k]).performClick();
            started = shadowOf(app).getNextStartedService();
            assertEquals(actions[k], started.getAction());
        }
        // Only this last recorded start is handed to the service, by hand.
        ps.onStartCommand(started, 0, 1); // the last button started: cancel
        assertFalse(service.isPlaying());
        assertNull(shadowOf(nm).getNotification(R.string.remote_service_started));
    }

    @Test
    public void albumArtScanWritesTheArtAndReportsCompletion() throws Exception {
        // Two album folders, each with one song and a cover.jpg (written as PNG data), so the scan
        // should yield two art files.
        for (String album : new String[] {"x", "y"}) {
            File folder = new File(music, album);
            MediaHost.wav(new File(folder, album + ".wav"), album, "Art", "Album " + album, 100, 2, 16);
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "cover.jpg"));
        }
        MediaHost.scan(music);
        service.registerAlbumArtCallback(new IAlbumArtCallback.Stub() {
            public void scanComplete() { callbackEvents.add("scanComplete"); }
        });
        // Launching the logo screen is what starts the album-art scan that reports scanComplete.
        Robolectric.buildActivity(LogoActivity.class).setup();
        waitFor("scanComplete", () -> callbackEvents.contains("scanComplete"));
        // The scan writes its art files into the MAVEN_IMG folder of external storage.
        File[] art = new File(android.os.Environment.getExternalStorageDirectory(), "MAVEN_IMG").listFiles();
        assertEquals(2, art.length);
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        service.setSongList(new long[] {addLongSong("one")});
        playFrom(2, false, 0);
        // A sleep command stops playback outright: neither playing nor paused.
        ps.onStartCommand(new Intent(PlaybackService.SLEEP_ACTION), 0, 1);
        assertFalse(service.isPlaying());
        assertFalse(service.isPause());
    }
}
