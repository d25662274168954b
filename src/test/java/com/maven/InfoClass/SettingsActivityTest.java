/*
 * Robolectric tests that drive SettingsActivity through its preference list and check each
 * setting's effect outside the screen: on a PlaybackService bound through MediaUtils, on
 * broadcasts and started activities, on the window, on the folder chooser and artist list, on the
 * media scan and on the help screens. setUp fakes a mounted removable card, writes two WAV files
 * under a temporary music folder, scans them and hands their ids to the service. tap and choose
 * click rows and dialog items, then idle the main looper so posted work has run before anything is
 * asserted.
 */
package com.maven.InfoClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maven.etc.LockScreenActivity;
import com.maven.host.AudioOutput;
import com.maven.host.MediaHost;
import com.maven.list.ArtistAlbumBrowserActivity;
import com.maven.list.MediaUtils;
import com.maven.list.SelectFolderBrowserActivity;
import com.maven.player3.IPlaybackService;
import com.maven.player3.MediaButtonReceiver;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The settings screen, the folder chooser it opens and the help screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Each test gets its own music folder, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private IPlaybackService service;
    private File music;
    private long[] ids;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    /**
     * The brightness that screenPreferencesApply expects in both the window and the stored pref
     * after the bar is moved to 394.
     */
    private static final float LOG5 = (float) Math.log10(5);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The card is reported mounted and removable before anything is scanned or the screen is
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        MediaHost.install();
        music = tmp.newFolder("music");
        // The two files sit in separate folders, pop and rock, so the folder chooser lists two
        // entries and the artist grid starts with two singers, Ann and Bob.
        MediaHost.wav(new File(music, "pop/a.wav"), "Alpha", "Ann", "First", 30000, 2, 16);
        MediaHost.wav(new File(music, "rock/b.wav"), "Beta", "Bob", "Second", 30000, 2, 16);
        ids = MediaHost.scan(music);
        // a screen that bound the service, as the settings screen expects
        PlaybackService ps = Robolectric.buildService(PlaybackService.class).create().get();
        // Bind requests for PlaybackService get this instance's binder, so MediaUtils binds to a
        // real service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                ps.onBind(new Intent(app, PlaybackService.class)));
        MediaUtils.bindToService(app, null);
        // Idling delivers the bind callback; MediaUtils.service is read only after that.
        shadowOf(Looper.getMainLooper()).idle();
        service = MediaUtils.service;
        service.setSongList(ids);
        // setup() takes the screen through create, start and resume, so its list exists before any
        // tap.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the service after every test, including any playback the test started.
        service.stop(false, false);
    }

    /**
     * Finds the row index by preference key; an unknown key fails the test with the key as the
     * message.
     */
    private int position(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    /** The settings list's row of this key, as the list builds it. */
    private View row(String key) {
        ListView list = settings.getListView();
        return list.getAdapter().getView(position(key), null, list);
    }

    /** Taps the preference of this key in the settings list. */
    private void tap(String key) {
        shadowOf(settings.getListView()).performItemClick(position(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list preference and picks the item with this value in its dialog. */
    private void choose(String key, String value) {
        tap(key);
        ListPreference pref = (ListPreference) settings.findPreference(key);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item index comes from the value, so the test does not depend on the order of the
        // entries.
        shadowOf(items).performItemClick(pref.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() throws Exception {
        service.setSongIndex(0);
        // Always starts from the first song, with AudioOutput reset just before play.
        AudioOutput.reset();
        service.play();
    }

    private Intent screenOff() {
        // Cleared first, so a null result means the screen-off broadcast started nothing.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void playbackPreferencesReachTheService() throws Exception {
        // Both taps turn a setting off: use_autopause is checked directly, and use_mediabutton
        // through the ignored next key below.
        tap("use_autopause");
        tap("use_mediabutton");
        assertFalse(prefs.getBoolean("use_autopause", true));
        play();
        // With autopause off, the becoming-noisy broadcast must leave the song playing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        long now = SystemClock.uptimeMillis();
        // With media buttons off, a next key sent to MediaButtonReceiver must leave the index at
        // 0.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getSongIndex());

        // Value 1 makes screen off start LockScreenActivity; value 0 makes it start nothing.
        choose("use_lockscreen_S", "1");
        assertEquals(LockScreenActivity.class.getName(), screenOff().getComponent().getClassName());
        choose("use_lockscreen_S", "0");
        assertNull(screenOff());
        // Stopped so the fade check below starts a fresh playback.
        service.stop(false, false);

        // without the fade the song starts at full level
        tap("use_fadeout");
        // The use_fadeout tap above switches the fade off before this play.
        play();
        while (AudioOutput.samples().length < 4410) Thread.sleep(5);
        // Playback writes on its own thread, hence the sleep loop before this copy; the peak of
        // the first 882 samples must exceed 12000, which a fade would hold down.
        short[] start = Arrays.copyOf(AudioOutput.samples(), 882);
        int peak = 0;
        for (short s : start) peak = Math.max(peak, Math.abs(s));
        assertTrue("peak " + peak, peak > 12000);
    }

    @Test
    public void screenPreferencesApply() throws Exception {
        // The chosen list_select value is stored exactly as given.
        choose("list_select", "File Name");
        assertEquals("File Name", prefs.getString("list_select", null));

        choose("screen_orientation", "Landscape");
        // Orientation is checked after a pause and resume, where the screen is expected to apply
        // it.
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());

        // Immersive mode must set the sticky immersive flag on the decor view right away.
        tap("use_immersive");
        View decor = settings.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // Turning brightness on must enable the brightness row before its bar is moved.
        tap("use_brightness");
        assertTrue(settings.findPreference("brightness").isEnabled());
        SeekBar bar = row("brightness").findViewById(R.id.sb_preference);
        bar.setProgress(394);
        // A programmatic setProgress reports fromUser false, so the listener is called directly
        // with true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 394, true);
        assertEquals(LOG5, settings.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(LOG5, prefs.getFloat("brightness", -1f), 0.0001f);
        // the next screen that opens gets the same brightness
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(LOG5, next.getWindow().getAttributes().screenBrightness, 0.0001f);
        // A second tap turns brightness off, and the window goes back to -1, the platform's
        // no-override value.
        tap("use_brightness");
        assertEquals(-1f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void theSkinListHoldsTheBuiltInSkin() {
        // With fresh prefs, the app's own package is the first skin entry, named by skin_name, and
        // it is the current value.
        ListPreference skins = (ListPreference) settings.findPreference("skin_select");
        assertEquals(app.getPackageName(), skins.getEntryValues()[0]);
        assertEquals(app.getString(R.string.skin_name), skins.getEntries()[0]);
        assertEquals(app.getPackageName(), skins.getValue());
    }

    @Test
    public void folderSelectWritesTheChosenFolders() throws Exception {
        // The tap starts SelectFolderBrowserActivity; the test builds the chooser from that same
        // intent.
        tap("folder_select");
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelectFolderBrowserActivity.class.getName(), started.getComponent().getClassName());
        SelectFolderBrowserActivity chooser = Robolectric.buildActivity(SelectFolderBrowserActivity.class, started).setup().get();
        ListView folders = chooser.findViewById(R.id.lv_select_folder);
        // Folder paths end with a slash, and pop is listed before rock.
        String pop = new File(music, "pop").getPath() + "/";
        assertEquals(Arrays.asList(pop, new File(music, "rock").getPath() + "/"),
                Arrays.asList(folders.getAdapter().getItem(0), folders.getAdapter().getItem(1)));
        // Picking the first folder and confirming must store one path in countSelect and
        // selectPath0 and return RESULT_OK.
        shadowOf(folders).performItemClick(0);
        chooser.findViewById(R.id.btn_select_folder_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(prefs.getBoolean("isSelectFolder", false));
        assertEquals(1, prefs.getInt("countSelect", 0));
        assertEquals(pop, prefs.getString("selectPath0", null));

        shadowOf(app).clearBroadcastIntents();
        // Handing the result back to the settings screen must make CHANGE_FOLDER_SELECT its first
        // broadcast.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CHANGE_FOLDER_SELECT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // the artist list now holds pop's singer alone
        app.getSharedPreferences("SPF_NewFunctionNoticeDialogActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("SPF_NewFunctionNoticeDialogActivity_keyNeverShow01", true).commit();
        // The artist screen opens with the notice dialog's never-show flag already set.
        ArtistAlbumBrowserActivity artists = Robolectric.buildActivity(ArtistAlbumBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = artists.findViewById(R.id.gl);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Ann", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.line1)).getText().toString());
    }

    @Test
    public void rescanStartsTheMediaScan() throws Exception {
        // With the mounted card from setUp, the rescan row must be enabled.
        Preference rescan = settings.findPreference("sd_rescan");
        assertTrue(rescan.isEnabled());
        // A third file the first scan never saw, so only the rescan can bring it into the media
        // store.
        MediaHost.wav(new File(music, "pop/c.wav"), "Gamma", "Cid", "Third", 1000, 2, 16);
        tap("sd_rescan");
        // Polls up to 1000 times, about ten seconds, idling the main looper each time so the
        // finished toast can appear.
        for (int i = 0; i < 1000 && !ShadowToast.getTextOfLatestToast().startsWith("Scan finished"); i++) {
            Thread.sleep(10); // the scanner works on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Scan finished"));
        // After the scan the summary must read sd_card_can_rescan.
        assertEquals(app.getString(R.string.sd_card_can_rescan), rescan.getSummary().toString());
        // The new title must now be in the media store exactly once.
        android.database.Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title = 'Gamma'", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void eachHelpScreenShowsItsSections() {
        // Each row pairs a help activity class with ids of text views it must show.
        Object[][] screens = {
            {HelpPlayActivity.class, new int[] {R.id.tv_play_help_A, R.id.tv_play_help_a_content, R.id.tv_play_help_G, R.id.tv_play_help_g_content}},
            {HelpEffectActivity.class, new int[] {R.id.tv_help_effect_a_text, R.id.tv_help_effect_d_content, R.id.tv_help_effect_j_text1, R.id.tv_help_effect_j_content1}},
            {HelpVolumeActivity.class, new int[] {R.id.tv_volume_help_a_text, R.id.tv_volume_help_a_content, R.id.tv_volume_help_d_text, R.id.tv_volume_help_d_content}},
        };
        for (Object[] screen : screens) {
            // The cast is unchecked because the class comes out of an Object array.
            @SuppressWarnings("unchecked")
            Activity help = Robolectric.buildActivity((Class<? extends Activity>) screen[0], new Intent()).setup().get();
            for (int id : (int[]) screen[1]) {
                TextView section = help.findViewById(id);
                // Every listed view must be shown and hold text; the message names the class and
                // the id that failed.
                assertTrue(screen[0] + " " + id, section.isShown() && section.getText().length() > 0);
            }
        }
    }
}
