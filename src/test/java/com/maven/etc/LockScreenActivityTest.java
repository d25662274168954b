/*
 * Tests run a PlaybackService under Robolectric over two scanned 30-second WAVs, then broadcast
 * that the screen went off. They check whether LockScreenActivity is started, depending on the
 * use_lockscreen_S preference. play stores that preference, creates the service, and registers its
 * binder so anything binding to PlaybackService gets this same object; it then queues the scanned
 * ids and starts song 0. The main test builds the activity from the captured intent and checks its
 * labels, clock, buttons, seek bar and keyguard lock against the service's state. tearDown stops
 * playback so nothing plays on into the next test.
 */
package com.maven.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maven.Decoder.Decoder;
import com.maven.host.MediaHost;
import com.maven.player3.IPlaybackService;
import com.maven.player3.PlaybackService;
import com.maven.player3.R;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The lock screen the playback service opens when the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private IPlaybackService service;
    /**
     * Scanned ids in the order the tests rely on: index 0 is Alpha and index 1 is Beta.
     */
    private long[] ids;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before the files are written and scanned, so scan has its store ready.
        MediaHost.install();
        File music = tmp.newFolder("music");
        // Arguments are title, artist, album, length in ms, channels and bits; the test later
        // checks Alpha, First and 30000 on the lock screen.
        MediaHost.wav(new File(music, "a.wav"), "Alpha", "Ann", "First", 30000, 2, 16);
        MediaHost.wav(new File(music, "b.wav"), "Beta", "Bob", "Second", 30000, 2, 16);
        ids = MediaHost.scan(music);
    }

    @After
    public void tearDown() throws Exception {
        // service is still null when play never ran, so there is nothing to stop.
        if (service != null) service.stop(false, false);
    }

    /** Starts the service with this lock-screen setting, playing the first song. */
    private void play(String useLockScreen) throws Exception {
        // commit writes synchronously, so the value is in place before the service is created and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("use_lockscreen_S", useLockScreen).commit();
        PlaybackService ps = Robolectric.buildService(PlaybackService.class).create().get();
        // onBind returns the in-process Stub, so calls through it reach the service directly with
        // no IPC.
        IPlaybackService.Stub binder = (IPlaybackService.Stub) ps.onBind(new Intent(app, PlaybackService.class));
        // Any bindService for PlaybackService, such as the lock screen's own, is handed this same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        service = binder;
        service.setSongList(ids);
        service.setSongIndex(0);
        service.play();
    }

    /** Turns the screen off; answers the activity the app started then, or null. */
    private Intent screenOff() {
        // Clears earlier starts, so only an activity started by this broadcast can be returned.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only delivered when the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of wall-clock time and fails with the awaited description.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper's clock by 100 ms per round, so posted timers such as clock
            // and position updates run; the short sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    private static String text(LockScreenActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenOffOpensTheLockScreenThatShowsAndDrivesTheSong() throws Exception {
        play("1");
        // Makes the keyguard report restricted input mode, the locked state, before the screen
        // goes off.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        Intent started = screenOff();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());

        // setup runs create, start and resume on the activity built from the intent the service
        // started.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
        LockScreenActivity a = controller.get();
        waitFor("the song", () -> "Alpha".equals(text(a, R.id.tvLockSongName)));
        assertEquals("First", text(a, R.id.tvLockAlbumName));
        // The duration label uses the same Decoder.formatTime formatting of 30000 ms.
        assertEquals(Decoder.formatTime(30000), text(a, R.id.tvLockSongDuration));
        waitFor("the clock", () -> text(a, R.id.tvDate).length() > 0);
        // Time must show as two two-digit fields, and the AM/PM label must hold exactly AM or PM.
        assertTrue(text(a, R.id.tvTime).matches("\\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.tvAMPM).matches("AM|PM"));
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August",
                "September", "October", "November", "December"};
        // The date must begin with the English name of the current month; every English weekday
        // name ends in "day".
        assertTrue(text(a, R.id.tvDate).startsWith(months[Calendar.getInstance().get(Calendar.MONTH)]));
        assertTrue(text(a, R.id.tvDayOfWeek).endsWith("day"));

        // Next and Prev change the service's index synchronously, and the song label follows
        // without waiting.
        a.findViewById(R.id.btnLockNext).performClick();
        assertEquals(1, service.getSongIndex());
        assertEquals("Beta", text(a, R.id.tvLockSongName));
        a.findViewById(R.id.btnLockPrev).performClick();
        assertEquals(0, service.getSongIndex());
        // The play button toggles: the first click pauses, the second resumes.
        a.findViewById(R.id.btnLockPlay).performClick();
        assertTrue(service.isPause());
        a.findViewById(R.id.btnLockPlay).performClick();
        assertTrue(service.isPlaying());

        SeekBar bar = a.findViewById(R.id.sbLockMusicPosition);
        // The bar's maximum is the song length in ms. The service position is in seconds, so 20000
        // is checked as roughly 18 to 25 s to allow playback to move on.
        assertEquals(30000, bar.getMax());
        bar.setProgress(20000);
        // setProgress alone does not seek; the seek happens when the listener's stop-tracking
        // callback runs, so it is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor("the seek", () -> service.getCurrentPosition() >= 18 && service.getCurrentPosition() < 25);
        // Once the bar is refreshed from playback, the current-time label must match the bar's
        // progress.
        waitFor("the position shown", () -> bar.getProgress() >= 18000
                && text(a, R.id.tvLockNowTime).equals(Decoder.formatTime(bar.getProgress())));

        KeyguardManager.KeyguardLock lock = a.keyguardLock;
        // While the lock screen is up its keyguard lock is disabled; tapping the unlocker finishes
        // the activity, and destroying it re-enables the lock.
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled());
        a.findViewById(R.id.btnLockUnlocker).performClick();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled());
    }

    @Test
    public void withTheLockScreenOffNothingOpens() throws Exception {
        // With "0", the screen-off broadcast must start no activity at all.
        play("0");
        assertNull(screenOff());
    }
}
