/*
 * Tests the 4x1 and 5x1 home-screen widgets by placing them through Robolectric's shadow
 * AppWidgetManager, next to a playback service that is already playing the first of two 30-second
 * songs. The shadow keeps the view each widget was last given. tap clicks a widget button and
 * checks which command its pending intent would start. It then delivers that intent to the service
 * by hand and idles the looper, so the service's refresh reaches the widget before the checks. The
 * second test also follows the background-colour screen launched from a widget and checks that the
 * colour survives a later refresh.
 */
package com.maven.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maven.etc.WidgetBGSettingActivity;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The 4x1 and 5x1 home-screen widgets, placed through the widget manager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PlaybackService ps;
    private IPlaybackService service;
    /**
     * Shadow of the app's AppWidgetManager; it creates widgets and holds each widget's current
     * view, found by widget id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before the service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaHost.install();
        File music = tmp.newFolder("music");
        // One 64x64 cover in the shared folder; both songs have album "First", so they share this
        // art.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(music, "cover.jpg"));
        MediaHost.wav(new File(music, "a.wav"), "Alpha", "Ann", "First", 30000, 2, 16);
        MediaHost.wav(new File(music, "b.wav"), "Beta", "Bob", "First", 30000, 2, 16);
        long[] ids = MediaHost.scan(music);
        ps = Robolectric.buildService(PlaybackService.class).create().get();
        IPlaybackService.Stub binder = (IPlaybackService.Stub) ps.onBind(new Intent(app, PlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        service = binder;
        service.setSongList(ids);
        service.setPlayMode(0);
        service.setIsShuffle(false);
        service.setSongIndex(0);
        // Playback starts before any widget is placed, so a new widget can show Alpha - Ann and
        // the pause button.
        service.play();
        shadowOf(Looper.getMainLooper()).idle();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() throws Exception {
        service.stop(false, false);
    }

    private int placeWidget(Class<? extends AppWidgetProvider> provider, String size) {
        // The layout is found by name, album_appwidget_4x1 or album_appwidget_5x1, so one helper
        // serves both sizes.
        int layout = app.getResources().getIdentifier("album_appwidget_" + size, "layout", app.getPackageName());
        return widgets.createWidget(provider, layout);
    }

    private View place(Class<? extends AppWidgetProvider> provider, String size) {
        return widgets.getViewFor(placeWidget(provider, size));
    }

    private <T extends View> T view(View widget, String name, String size) {
        // Ids are looked up as name + "_" + size, for example title_4x1, because each size has its
        // own ids.
        return widget.findViewById(app.getResources().getIdentifier(name + "_" + size, "id", app.getPackageName()));
    }

    private static int imageOf(ImageView v) {
        // The resource id the image drawable was built from, so icons can be compared with
        // R.drawable constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Taps a widget button; answers the command that reached the service, after handing it on. */
    private String tap(View button) {
        // Cleared first, so getNextStartedService returns the start caused by this click.
        shadowOf(app).clearStartedServices();
        button.performClick();
        Intent command = shadowOf(app).getNextStartedService();
        // The recorded start is delivered by hand; this is what makes the service act on the
        // command.
        ps.onStartCommand(command, 0, 1);
        // Idling runs the refresh the service posts, so the widget view shows the new state when
        // tap returns.
        shadowOf(Looper.getMainLooper()).idle();
        return command.getAction();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks before its first sleep, so a condition already true returns at once; 10 s of wall
        // time is allowed.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachWidgetShowsTheSongAndItsButtonsDriveTheService() throws Exception {
        // Each row: provider class, size suffix, and the width in pixels that the album art must
        // be scaled to for that size.
        for (Object[] w : new Object[][] {{MediaAppWidgetProvider_4x1.class, "4x1", 150}, {MediaAppWidgetProvider_5x1.class, "5x1", 180}}) {
            String size = (String) w[1];
            @SuppressWarnings("unchecked")
            View widget = place((Class<? extends AppWidgetProvider>) w[0], size);
            TextView title = view(widget, "title", size);
            assertEquals("Alpha - Ann", title.getText().toString());
            ImageView art = view(widget, "albumart", size);
            // The 64-pixel cover is shown at 150 pixels in the 4x1 widget and at 180 in the 5x1.
            assertEquals(w[2], ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
            ImageView play = view(widget, "control_play", size);
            // The service is playing, so the play button shows the pause icon.
            assertEquals(R.drawable.selector_lockscreen_pause, imageOf(play));

            assertEquals("com.maven.player3.musicservicecommand.next", tap(view(widget, "control_next", size)));
            // The title changes once the service has moved to the next song, hence the wait.
            waitFor("the next song", () -> "Beta - Bob".equals(title.getText().toString()));
            assertEquals("com.maven.player3.musicservicecommand.prev", tap(view(widget, "control_prev", size)));
            waitFor("the first song", () -> "Alpha - Ann".equals(title.getText().toString()));
            assertEquals("com.maven.player3.musicservicecommand.togglepause", tap(play));
            assertTrue(service.isPause());
            // While paused the button shows the play icon; the next tap resumes and brings the
            // pause icon back.
            assertEquals(R.drawable.selector_lockscreen_play, imageOf(play));
            tap(play);
            assertTrue(service.isPlaying());
            assertEquals(R.drawable.selector_lockscreen_pause, imageOf(play));

            ImageView mode = view(widget, "btnWidgetPlayMode", size);
            int before = service.getPlayMode();
            assertEquals("com.maven.player3.musicservicecommand.playmode", tap(mode));
            // One tap steps the mode to (mode + 1) % 4.
            assertEquals((before + 1) % 4, service.getPlayMode());
            int[] modeIcons = {R.drawable.main_loop_none, R.drawable.main_loop_one, R.drawable.main_loop_all, R.drawable.main_loop_none_list};
            // modeIcons is indexed by play mode 0 to 3, so the widget must show the icon for the
            // mode now in force.
            assertEquals(modeIcons[service.getPlayMode()], imageOf(mode));

            ImageView shuffle = view(widget, "btnWidgetShuffleMode", size);
            boolean shuffled = service.getIsShuffle();
            assertEquals("com.maven.player3.musicservicecommand.shufflemode", tap(shuffle));
            assertEquals(!shuffled, service.getIsShuffle());
            // The icon shows the new state: turning shuffle on shows the on icon.
            assertEquals(shuffled ? R.drawable.main_shuffle_off : R.drawable.main_shuffle_on, imageOf(shuffle));
        }
    }

    @Test
    public void theBackgroundButtonOpensTheColourScreenAndTheColourShows() throws Exception {
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a home screen: each update's views alone
        // Both sizes are placed, but only the small one's button is tapped; the colour must reach
        // both.
        int small = placeWidget(MediaAppWidgetProvider_4x1.class, "4x1");
        int large = placeWidget(MediaAppWidgetProvider_5x1.class, "5x1");
        // The tap helper also hands the resulting service start to the service before the started
        // activity is checked.
        tap(view(widgets.getViewFor(small), "back_change", "4x1"));
        // Tapping back_change opens WidgetBGSettingActivity; the recorded intent is used to build
        // that screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetBGSettingActivity.class.getName(), started.getComponent().getClassName());

        WidgetBGSettingActivity screen = Robolectric.buildActivity(WidgetBGSettingActivity.class, started).setup().get();
        int[] bars = {R.id.sb_widget_bg_red, R.id.sb_widget_bg_green, R.id.sb_widget_bg_blue, R.id.sb_widget_bg_alpha};
        int[] values = {200, 100, 50, 128};
        // The four bars are red, green, blue and alpha, each set to a value from 0 to 255.
        for (int i = 0; i < bars.length; i++) ((SeekBar) screen.findViewById(bars[i])).setProgress(values[i]);
        // Apply must store the colour and close the screen.
        screen.findViewById(R.id.btn_widget_bg_apply).performClick();
        assertTrue(screen.isFinishing());

        // 128, 200, 100, 50 pack to 0x80C86432, the colour both title_appwidget backgrounds must
        // carry.
        int colour = Color.argb(128, 200, 100, 50);
        assertShows(small, large, colour, "Alpha - Ann");
        // a later refresh keeps the colour
        app.sendBroadcast(new Intent("com.maven.player3.playstatechanged"));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(small, large, colour, "Alpha - Ann");
    }

    /** Both widgets as the home screen shows them now: the colour, the song and the pause button. */
    private void assertShows(int small, int large, int colour, String song) {
        for (Object[] w : new Object[][] {{small, "4x1"}, {large, "5x1"}}) {
            // The view is read again for each call, because each update replaces the widget's
            // views.
            View widget = widgets.getViewFor((Integer) w[0]);
            String size = (String) w[1];
            assertEquals(colour, ((ColorDrawable) view(widget, "title_appwidget", size).getBackground()).getColor());
            assertEquals(song, ((TextView) view(widget, "title", size)).getText().toString());
            assertEquals(R.drawable.selector_lockscreen_pause, imageOf((ImageView) view(widget, "control_play", size)));
        }
    }
}
