/*
 * The player screen. It binds to the playback service in onCreate and reads everything it displays
 * through the IPlaybackService reference held in playbackService. The display is refreshed by
 * updateNowPlaying, which copies song text, time and progress from the service, loads lyrics while
 * their area is visible, re-enables the transport buttons, and reschedules itself every two
 * seconds. Skin packages supply colours and drawables by name: applySkin copies them into fields,
 * and hasCustomSkin then points every icon choice at those fields. Listener classes in the package
 * act by reading and writing this activity's package-private fields, and onResume rebuilds
 * settings-driven state each time the screen returns.
 */
package com.maven.player3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.maven.Decoder.Decoder;
import com.maven.InfoClass.CompanyInfoActivity;
import com.maven.InfoClass.SaveModule;
import com.maven.InfoClass.SettingsActivity;
import com.maven.display.ReverseImageView;
import com.maven.etc.AppConfig;
import com.maven.etc.CustomLayoutFactory;
import com.maven.etc.LyricSettingActivity;
import com.maven.etc.NewFunctionNoticeDialogActivity;
import com.maven.etc.SleepTimerActivity;
import com.maven.list.MediaUtils;
import com.maven.list.MusicBrowserActivity;
import com.maven.list.ServiceToken;
import com.maven.menu.MenuActionListener;
import com.maven.menu.MenuEntry;
import com.maven.menu.MenuManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * The activity is both the menu's host and its listener, so menu taps arrive in
 * onMenuItemSelected.
 */
public class MainActivity extends Activity implements MenuActionListener
{
    public static final String AD_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    /**
     * The message code for position-and-duration updates posted to timeHandler with a
     * ProgressInfo.
     */
    private static final int PROGRESS_TIME_UPDATE = 103, PROGRESS_TIME_UPDATE_2 = 104;
    /**
     * Static, so it is shared by every instance and read by the get*ByName helpers. onCreate and
     * onResume rewrite it from the skin_select preference.
     */
    public static String skinPackageName;
    private static final int SPEED_LEVEL_LOW = 3, SPEED_LEVEL_MID = 10, SPEED_LEVEL_HIGH = 12;
    public static boolean isActive = false;

    // Directory where downloaded lyrics are cached
    static final String LYRICS_CACHE_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath().toString() + "/Maven3D/LyricsCache";

    /**
     * This bitmap is static, so every instance of the activity shares one 400x400 buffer.
     * albumArtCanvas draws into it, and applySkin sizes the default art to the same 400x400
     * bounds, so the two sizes must change together.
     */
    static Bitmap albumArtBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

    /**
     * Built-in preset names. The array's length is the boundary between built-in EQ indexes and
     * user presets, in updateEqPreset and onActivityResult.
     */
    String[] eqPresetNames;
    TextView songNameText, albumNameText;
    private LinearLayout topBackgroundLayout, controlWindowLayout;
    TextView durationText, nowTimeText;
    /**
     * Stays null until the service connection provides the service, and is cleared again in
     * onDestroy. Most callers check it, or call it inside a try.
     */
    IPlaybackService playbackService = null;
    /**
     * Guards the check-then-disable sequence in playPrevious, playNext and handleTransportClick,
     * so only one caller at a time can find a button clickable and turn it off.
     */
    Object lock = new Object();
    /**
     * The two seek bars always receive the same maximum and progress, and each has its own
     * PositionSeekBarListener.
     */
    SeekBar positionSeekBar;
    SeekBar subSeekBar;
    private ImageView overlayButton;
    ImageView effectButton, libraryButton, playModeButton, shuffleButton;
    ImageView volumeButton, menuButton;
    ImageView speedButton;
    TextView eqPresetText;
    TextView currentEffectText;
    LinearLayout speedButtonLayout;
    private View dialogView;
    private ImageView favoriteButton;
    /**
     * Created during field initialisation, before onCreate, and attached to the menu button there.
     */
    private View.OnClickListener menuClickListener = new MenuClickListener(this);

    /**
     * The token that bindToService returns in onCreate. onDestroy gives it back to unbind.
     */
    private ServiceToken serviceHelper;
    public MenuManager menuManager;
    /**
     * These are the ids given to the MenuEntry objects in buildMenu. As final fields with constant
     * initialisers they are compile-time constants, which lets onMenuItemSelected use them as case
     * labels.
     */
    public final int menuSettingsId = 1, menuSleepTimerId = 2, menuCompanyInfoId = 3,
            menuSongInfoId = 4, menuRingtoneId = 5, menuLyricsId = 6, menuExitId = 7;

    /**
     * Read in onDestroy, where a true value restarts the package as an exit does.
     */
    public boolean isExiting = false;

    Toast paidOnlyToast;

    final int maxSpeed = 13;

    boolean isOverlayShown = false;

    /**
     * Shared by onNewIntent and onResume, so a VIEW intent's file is opened once, as soon as a
     * service is bound.
     */
    String viewDataPath = null;
    boolean viewIntentHandled = false;

    /**
     * Compile-time constants, like the menu ids, so onActivityResult can switch on them. Each one
     * tells apart the screen that returned.
     */
    final int requestCodeEffect = 1101, requestCodeEqualizer = 1103, requestCodeSpeed = 1202,
            requestCodeLyricSetting = 1208, requestCodeLyricSearch = 9214;

    /**
     * The first argument disables the controls. When it is set, the second argument keeps the
     * shown time and progress instead of resetting them to zero.
     */
    final void setPlaybackControls(boolean disableControls, boolean keepProgress)
    {
        // Disabling clears controlsEnabled, but enabling leaves it alone; playPrevious, playNext
        // and handleTransportClick set it back themselves.
        if(disableControls){
            prevButton.setClickable(false);
            nextButton.setClickable(false);
            playButton.setClickable(false);
            controlsEnabled = false;
            if(!keepProgress)
            {
                nowTimeText.setText(Decoder.formatTime(0L));
                positionSeekBar.setProgress(0);
                subSeekBar.setProgress(0);
            }
            positionSeekBar.setClickable(false);
            subSeekBar.setEnabled(false);
        } else
        {

            // The enable branch does not restore the zeroed progress; the next updateNowPlaying
            // sets it from the service.
            prevButton.setClickable(true);
            nextButton.setClickable(true);
            playButton.setClickable(true);

            positionSeekBar.setClickable(true);
            subSeekBar.setEnabled(true);
        }
    }

    private int getColorByName(String colorName)
    {
        // A missing color resolves to 0, and callers treat 0 as "not provided". A skin color of
        // fully transparent black (0) therefore can never be applied.
        int resId = skinResources.getIdentifier(colorName, "color", skinPackageName);
        if(resId != 0)
        {
            return skinResources.getColor(resId);
        }else
        {
            return 0;
        }
    }

    /**
     * Returns null when the skin package defines no string of that name, and applySkin then keeps
     * the current menuBgColor.
     */
    private String getStringByName(String name)
    {
        int resId = skinResources.getIdentifier(name, "string", skinPackageName);
        if(resId != 0)
        {
            return skinResources.getString(resId);
        }else
        {
            return null;
        }
    }
    /**
     * Returns null for an undefined name. Every lookup in applySkin relies on this to keep the
     * earlier drawable.
     */
    private Drawable getDrawableByName(String name)
    {
        int resId = skinResources.getIdentifier(name, "drawable", skinPackageName);
        if(resId != 0)
        {
            return skinResources.getDrawable(resId);
        }else
        {
            return null;
        }
    }
    /* let user play previous song */
    final void playPrevious()
    {
        // The clickable check makes repeated taps a no-op. setPlaybackControls(true, ...) turns
        // the buttons off until updateNowPlaying turns them back on. When no service is bound,
        // they are turned back on at once.
        synchronized(lock) {
            if(prevButton.isClickable()){
                setPlaybackControls(true, false);
                if(playbackService != null) {
                    try {
                        playbackService.prev();
                        // The index is read back from the service after the skip, so the
                        // activity's copy follows the service's list position.
                        currentIndex = playbackService.getSongIndex();
                    } catch(RemoteException ex) {

                    }
                } else {
                    setPlaybackControls(false, false);
                }// endif
                // controlsEnabled is set again at once, while the buttons stay unclickable until
                // the next updateNowPlaying.
                controlsEnabled = true;
            }// endif
        }// endSync
    }
    /**
     * Used only while hasCustomSkin is true. Each stays null until applySkin finds its name in the
     * skin.
     */
    Drawable playDrawable, pauseDrawable, loopAllDrawable, loopNoneListDrawable, loopNoneDrawable,
            loopOneDrawable, shuffleOnDrawable, shuffleOffDrawable;
    /**
     * Drawn by AlbumArtAsyncThread when a song has no art. While null, the built-in unknown-art
     * drawable is used.
     */
    Drawable albumArtDefaultDrawable;
    private Drawable menuSettingDrawable, menuSettingSelectedDrawable,
            menuTimerDrawable, menuTimerSelectedDrawable, menuInfoDrawable, menuInfoSelectedDrawable,
            menuSongInfoDrawable, menuSongInfoSelectedDrawable, menuRingtoneDrawable,
            menuRingtoneSelectedDrawable, menuExitDrawable, menuExitSelectedDrawable,
            menuLyricsOnDrawable, menuLyricsOnSelectedDrawable, menuLyricsOffDrawable,
            menuHelpDrawable, menuHelpSelectedDrawable;
    private Drawable bookmarkDrawable, bookmarkSelectedDrawable;
    private String menuBgColor;

    // Path of the current song, whose lyrics are shown
    String currentSongPath = "";

    /**
     * Created in onCreate and replaced by a fresh instance whenever a lyric search returns a file.
     */
    public com.estsoft.alsongmodule.maven.lyric.c lyricParser = null;

    // Loads the lyrics embedded in the audio file's tag
    private void loadLyricsFromFile(String path) {

        // Embedded lyrics always use a fixed delay of 300. loadAlsongLyrics takes its delay from
        // the parser instead.
        lyricDelay = 300;
        // Embedded lyrics do not come from the search, so the search button is hidden.
        alsongSearchLayout.setVisibility(View.GONE);
        File lyricsFile = new File(path);
        // The extension is the text after the last dot, in lower case. With no dot, lastIndexOf
        // gives -1 and the whole path is used. Only "wav" skips reading the tag.
        String tempExtension = path.substring(
                path.lastIndexOf(".") + 1, path.length()).toLowerCase();

        String extractedLyrics = "";

        if("wav".equals(tempExtension)) {
            extractedLyrics =
                this.getResources().getString(R.string.lyric_noinfo);
        } else {
            try {
                // The file is read on the calling thread, which is the main thread when reached
                // through updateNowPlaying from the refresh handler.
                AudioFile audiofile = AudioFileIO.read(lyricsFile);
                Tag tag = audiofile.getTag();

                if(tag != null) {
                    extractedLyrics = tag.getFirst(FieldKey.LYRICS);
                    // An empty lyrics field and a missing tag both show the no-info text. A read
                    // failure below shows an empty string instead.
                    if("".equals(extractedLyrics))
                    {
                        extractedLyrics =
                            this.getResources().getString(R.string.lyric_noinfo);
                    }
                } else {
                    extractedLyrics =
                        this.getResources().getString(R.string.lyric_noinfo);
                }
            } catch(CannotReadException e)
            {
                e.printStackTrace();
                extractedLyrics = "";
            } catch(IOException e)
            {
                e.printStackTrace();
                extractedLyrics = "";
            } catch(TagException e)
            {
                e.printStackTrace();
                extractedLyrics = "";
            } catch(ReadOnlyFileException e)
            {
                e.printStackTrace();
                extractedLyrics = "";
            } catch(InvalidAudioFrameException e)
            {
                e.printStackTrace();
                extractedLyrics = "";
            }
        }
        // Embedded lyrics go into a single list row that holds the whole text.
        lyricLines = new TextView[1];
        lyricLines[0] = new TextView(this);
        lyricLines[0].setGravity(Gravity.CENTER);
        lyricLines[0].setText(extractedLyrics);
        lyricLines[0].setTextColor(Color.WHITE);
        // setTextSize(float) takes scaled pixels, so the value 15 set in onResume gives 15sp text.
        lyricLines[0].setTextSize(lyricTextSize);
        // A new adapter is needed because LyricAdapter keeps the array it was built with.
        lyricAdapter = new LyricAdapter(this, this, lyricLines);
        lyricListView.setAdapter(lyricAdapter);
        lyricListView.setDividerHeight(0);
        // Scrolls back to the top, so the new song's text starts at its first line.
        lyricListView.scrollTo(0, 0);

    }

    /* let user play next song */
    final void playNext()
    {
        synchronized(lock) {
            if(nextButton.isClickable()){
                setPlaybackControls(true, false);
                if(playbackService != null) {
                    try {
                        playbackService.next();
                        // As in playPrevious, the index is read back from the service after the
                        // skip.
                        currentIndex = playbackService.getSongIndex();
                    } catch(RemoteException ex) {}
                } else {
                    setPlaybackControls(false, false);
                }// endif
                controlsEnabled = true;
            }// endif
        }// endSync
    }// endFunc

    // load the Alsong Lyrics
    final void loadAlsongLyrics(String lyricFilePath) {
        // Resets the line cursor so that a new song's lyrics start from the first line.
        lyricCursor = 0;

        // The search button is shown so that the user can pick other lyrics for this song.
        alsongSearchLayout.setVisibility(View.VISIBLE);

        String tempLyrics = "";
        lyricParser.c(lyricFilePath);
        lyricParser.g();
        int lineCount = lyricParser.f();
        lyricDelay = lyricParser.d();
        // A count of 0 or below takes the two-row no-lyrics branch instead.
        if(lineCount > 0)
        {

            // Two slots are added after the parsed lines: a blank spacer and the credit line. For
            // example, 5 lines give 7 views, with the blank at index 5 and the credit at 6. Both
            // branches leave at least two entries, which updateNowPlaying reads as lyricLines[0]
            // and [1].
            lyricLines = new TextView[lineCount + 2];

            for(int count = 0; count < lineCount; count++) {
                lyricLines[count] = new TextView(this);
                lyricLines[count].setGravity(Gravity.CENTER);

                // A raw list whose elements are cast to String one by one below.
                ArrayList lineStrings = lyricParser.d(count);

                for(int w = 0; w < lineStrings.size(); w++) {
                    // Each entry's strings are joined with a newline after every one, including
                    // the last. The builder is reset and the list cleared after each entry.
                    tempLyrics += (String)lineStrings.get(w) + "\n";
                }

                lyricLines[count].setText(tempLyrics);

                lyricLines[count].setTextColor(Color.WHITE);
                lyricLines[count].setTextSize(lyricTextSize);
                tempLyrics = "";
                lineStrings.clear();
            }

            lyricLines[lineCount] = new TextView(this);
            lyricLines[lineCount].setGravity(Gravity.CENTER);

            lyricLines[lineCount].setText(" ");

            lyricLines[lineCount].setTextColor(Color.WHITE);
            lyricLines[lineCount].setTextSize(lyricTextSize);

            lyricLines[lineCount + 1] = new TextView(this);
            lyricLines[lineCount + 1].setGravity(Gravity.CENTER);

            // The credit is a fixed literal, not a string resource, so it is never translated.
            lyricLines[lineCount + 1].setText("Provided By Alsong");

            lyricLines[lineCount + 1].setTextColor(Color.WHITE);
            lyricLines[lineCount + 1].setTextSize(lyricTextSize);
        } else
        {
            // Two rows hold the no-info message and the credit, keeping the at-least-two-rows
            // rule.
            lyricLines = new TextView[2];
            String noLyrics =
                this.getResources().getString(R.string.lyric_noinfo);
            lyricLines[0] = new TextView(this);
            lyricLines[0].setGravity(Gravity.CENTER);
            lyricLines[0].setText(noLyrics);
            lyricLines[0].setTextColor(Color.WHITE);
            lyricLines[0].setTextSize(lyricTextSize);

            lyricLines[1] = new TextView(this);
            lyricLines[1].setGravity(Gravity.CENTER);
            lyricLines[1].setText("Provided By Alsong");
            lyricLines[1].setTextColor(Color.WHITE);
            lyricLines[1].setTextSize(lyricTextSize);

            // With no lyrics, the full-list view is forced on whatever lyricMode is set, so the
            // no-info message and the credit are shown.
            oneLineLyricLayout.setVisibility(View.GONE);

            threeLineLyricLayout.setVisibility(View.GONE);

            lyricListView.setVisibility(View.VISIBLE);
        }
        // The adapter is rebuilt only when the list is visible. In the one-line and three-line
        // modes, lyricLines is refreshed but the list keeps its old adapter.
        if(lyricListView.getVisibility() == View.VISIBLE) {

            lyricAdapter = new LyricAdapter(this, this, lyricLines);
            lyricListView.setAdapter(lyricAdapter);
            lyricListView.setDividerHeight(0);
            // A colour with zero alpha makes the list background fully transparent.
            lyricListView.setBackgroundColor(0x00FFFFFF);
        }
    }

    /**
     * onResume applies the skin only when currentSkin differs from lastSkin. lastSkin starts null,
     * so the first resume always applies it.
     */
    private String currentSkin = null;
    private String lastSkin = null;
    /**
     * Set by applySkin. Once it is true, every icon choice reads the skin drawable fields instead
     * of the built-in resources.
     */
    boolean hasCustomSkin = false;

    /**
     * The most recently started loader. AlbumArtAsyncThread compares itself with it to drop stale
     * results.
     */
    AlbumArtAsyncThread albumArtLoader;
    /**
     * Bound to the static bitmap during field initialisation, so every instance draws into the
     * same pixels.
     */
    Canvas albumArtCanvas = new Canvas(albumArtBitmap);

    boolean skipNextUpdate = false;

    /**
     * listSelect holds the list type last passed on. onResume compares it with listSelectNew, read
     * fresh from preferences, to detect a change.
     */
    private String listSelect = null, listSelectNew = null, screenOrientation = null;

    /**
     * Kept from onCreate. onResume checks this intent for VIEW, while intents delivered later are
     * handled in onNewIntent.
     */
    Intent launchIntent = null;

    /**
     * The get*ByName helpers read it, so loadSkinResources or applySkin must set it before any
     * lookup.
     */
    private Resources skinResources;

    /**
     * Loads only the default album art from the skin. When the skin has none, the current art is
     * kept.
     */
    private void loadSkinResources()
    {
        Context skinContext;
        try
        {
            // If the skin package cannot be opened, this activity's own resources are used. Later
            // lookups still pass skinPackageName, so they resolve only when that name is this
            // package; otherwise they return 0 or null and defaults stay.
            skinContext = createPackageContext(skinPackageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            skinContext = this;
        }

        skinResources = skinContext.getResources();

        Drawable albumArtDrawable =
            getDrawableByName("albumart_mp_unknown");
        if(albumArtDrawable != null)
        {
            // The skin art becomes the view's background, beneath any image the album art loader
            // sets.
            albumArtView.setBackgroundDrawable(albumArtDrawable);
            reverseAlbumArtView.setImageDrawable(null);
        }
    }

    /**
     * Applies the skin package the user selected.
     */
    private void applySkin()
    {
        Context skinContext;
        try
        {
            // Same fallback as loadSkinResources: if the skin cannot be opened, this activity's
            // own resources are used.
            skinContext = createPackageContext(skinPackageName, Context.CONTEXT_IGNORE_SECURITY);
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
            skinContext = this;
        }

        // From here on, every icon choice reads the drawable fields loaded below. A name the skin
        // does not define leaves its field at its earlier value, which is null on the first apply.
        hasCustomSkin = true;

        skinResources = skinContext.getResources();

        // Text colors
        int t = getColorByName("text_color_main_songname");
        if (t != 0)
        {
            songNameText.setTextColor(t);
            // The effect label shares the song name colour.
            currentEffectText.setTextColor(t);
        }

        t = getColorByName("text_color_main_albumname");
        if (t != 0)
        {
            albumNameText.setTextColor(t);
        }

        t = getColorByName("text_color_song_time");
        if (t != 0)
        {
            nowTimeText.setTextColor(t);
            durationText.setTextColor(t);
        }

        //Background pattern.
        Drawable drawableTemp = getDrawableByName("bg_pattern");
        if(drawableTemp != null)
        {
            controlWindowLayout.setBackgroundDrawable(drawableTemp);
        }


        // previous button
        drawableTemp = getDrawableByName("selector_main_control_prev");
        if (drawableTemp != null)
        {
            prevButton.setImageDrawable(drawableTemp);
        }

        // next button
        drawableTemp = getDrawableByName("selector_main_control_next");
        if (drawableTemp != null)
        {
            nextButton.setImageDrawable(drawableTemp);
        }

        // library button
        drawableTemp = getDrawableByName("selector_main_library");

        // nowPlaying button: its image shows on the library button of a skin without one
        if (drawableTemp == null)
            drawableTemp = getDrawableByName("selector_main_nowplaying");
        if (drawableTemp != null)
        {
            // The library button keeps its current image when the skin defines neither name.
            libraryButton.setImageDrawable(drawableTemp);
        }

        // EffectButton button
        drawableTemp = getDrawableByName("selector_main_effect");
        if (drawableTemp != null)
        {
            effectButton.setImageDrawable(drawableTemp);
        }

        // volume button
        drawableTemp = getDrawableByName("selector_main_volume");
        if (drawableTemp != null)
        {
            volumeButton.setImageDrawable(drawableTemp);
        }

        // speed button
        drawableTemp = getDrawableByName("selector_main_speed");
        if(drawableTemp != null)
        {
            speedButton.setImageDrawable(drawableTemp);
        }

        //overlay button.
        drawableTemp = getDrawableByName("selector_main_overlay");
        if (drawableTemp != null)
        {
            overlayButton.setImageDrawable(drawableTemp);
        }

        // Album Art Texture.
        drawableTemp = getDrawableByName("albumart_mp_unknown");
        if(drawableTemp != null)
        {
            // Also kept for AlbumArtAsyncThread, which draws it for songs without art.
            albumArtDefaultDrawable = drawableTemp;
            // The buffer is cleared to transparent before the skin's default art is drawn.
            // Otherwise a partly transparent skin image would blend over whatever art was drawn
            // last.
            albumArtBitmap.eraseColor(0);
            albumArtDefaultDrawable.setBounds(0, 0, 400, 400);
            albumArtDefaultDrawable.draw(albumArtCanvas);
        }

        //Play and pause Texture
        drawableTemp = getDrawableByName("selector_main_control_play");
        if (drawableTemp != null)
        {
            // Read by updatePlayButton and updateNowPlaying whenever they choose the play or pause
            // icon.
            playDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("selector_main_control_pause");
        if (drawableTemp != null)
        {
            pauseDrawable = drawableTemp;
        }

        // repeat mode icons
        drawableTemp = getDrawableByName("main_loop_all");
        if (drawableTemp != null)
        {
            // The loop and shuffle icons are placed by the switch and if below, and again in
            // onResume after a pause.
            loopAllDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("main_loop_none");
        if (drawableTemp != null)
        {
            loopNoneDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("main_loop_none_list");
        if (drawableTemp != null)
        {
            loopNoneListDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("main_loop_one");
        if (drawableTemp != null)
        {
            loopOneDrawable = drawableTemp;
        }
        // shuffle icons
        drawableTemp = getDrawableByName("main_shuffle_on");
        if (drawableTemp != null)
        {
            shuffleOnDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("main_shuffle_off");
        if (drawableTemp != null)
        {
            shuffleOffDrawable = drawableTemp;
        }
        // The top bar.
        drawableTemp = getDrawableByName("main_bg_top");
        if(drawableTemp != null)
        {
            topBackgroundLayout.setBackgroundDrawable(drawableTemp);
        }
        // menu icons: settings
        drawableTemp = getDrawableByName("menu_ic_setting");
        if(drawableTemp != null)
        {
            // The menu icons are read by buildMenu, which onResume calls after applySkin, so a new
            // skin's icons appear in the rebuilt menu.
            menuSettingDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_setting_selection");
        if(drawableTemp != null)
        {
            menuSettingSelectedDrawable = drawableTemp;
        }
        // sleep timer
        drawableTemp = getDrawableByName("menu_ic_timer");
        if(drawableTemp != null)
        {
            menuTimerDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_timer_selection");
        if(drawableTemp != null)
        {
            menuTimerSelectedDrawable = drawableTemp;
        }
        // company info
        drawableTemp = getDrawableByName("menu_ic_info");
        if(drawableTemp != null)
        {
            menuInfoDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_info_selection");
        if(drawableTemp != null)
        {
            menuInfoSelectedDrawable = drawableTemp;
        }
        // song information
        drawableTemp = getDrawableByName("menu_ic_songinfo");
        if(drawableTemp != null)
        {
            menuSongInfoDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_songinfo_selection");
        if(drawableTemp != null)
        {
            menuSongInfoSelectedDrawable = drawableTemp;
        }
        // ringtone
        drawableTemp = getDrawableByName("menu_ic_ringtone");
        if(drawableTemp != null)
        {
            menuRingtoneDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_ringtone_selection");
        if(drawableTemp != null)
        {
            menuRingtoneSelectedDrawable = drawableTemp;
        }
        // exit
        drawableTemp = getDrawableByName("menu_ic_exit");
        if(drawableTemp != null)
        {
            menuExitDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_exit_selection");
        if(drawableTemp != null)
        {
            menuExitSelectedDrawable = drawableTemp;
        }
        // lyric on
        drawableTemp = getDrawableByName("menu_ic_lyrics_on");
        if(drawableTemp != null)
        {
            menuLyricsOnDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_lyrics_on_selection");
        if(drawableTemp != null)
        {
            menuLyricsOnSelectedDrawable = drawableTemp;
        }
        // lyric off
        drawableTemp = getDrawableByName("menu_ic_lyrics_off");
        if(drawableTemp != null)
        {
            menuLyricsOffDrawable = drawableTemp;
        }
        // help
        drawableTemp = getDrawableByName("menu_ic_help");
        if(drawableTemp != null)
        {
            menuHelpDrawable = drawableTemp;
        }
        drawableTemp = getDrawableByName("menu_ic_help_selection");
        if(drawableTemp != null)
        {
            menuHelpSelectedDrawable = drawableTemp;
        }
        String skinMenuBgColor = getStringByName("menu_bg_color");
        if(skinMenuBgColor != null)
        {
            // If no skin ever defines the colour, menuBgColor stays null. MenuManager then fails
            // to parse it and keeps its default.
            menuBgColor = skinMenuBgColor;
        }
        drawableTemp = getDrawableByName("progress_horizontal");
        if(drawableTemp != null)
        {
            // The replacement drawable takes the bounds of the current progress drawable. This
            // lets it draw at the same size straight away, without waiting for the seek bar to lay
            // out again.
            drawableTemp.setBounds(positionSeekBar.getProgressDrawable().getBounds());
            positionSeekBar.setProgressDrawable(drawableTemp);
        }
        drawableTemp = getDrawableByName("more_dot");
        if(drawableTemp != null)
        {
            menuButton.setImageDrawable(drawableTemp);
        }
        // These run after the play and pause drawables above are loaded, because both pick their
        // icon from those fields.
        updatePlayButton();
        updateNowPlaying();
        // The shuffle icon comes from the activity's shuffleEnabled field, which is refreshed from
        // the service only in onResume after a pause.
        if(shuffleEnabled)
        {
            if(hasCustomSkin)
            {
                shuffleButton.setImageDrawable(shuffleOnDrawable);
            } else
            {
                shuffleButton.setImageResource(R.drawable.main_shuffle_on);
            }
        } else
        {
            if(hasCustomSkin)
            {
                shuffleButton.setImageDrawable(shuffleOffDrawable);
            } else
            {
                shuffleButton.setImageResource(R.drawable.main_shuffle_off);
            }
        }
        // Repeat modes 0 to 3 map to none, one, all and none-list. Any other value leaves the
        // current icon unchanged. The same mapping is repeated in onResume.
        switch(repeatMode)
        {
            case 0:
                if(hasCustomSkin)
                {
                    playModeButton.setImageDrawable(loopNoneDrawable);
                } else
                {
                    playModeButton.setImageResource(
                        R.drawable.main_loop_none);
                }
                break;
            case 1:
                if(hasCustomSkin)
                {
                    playModeButton.setImageDrawable(loopOneDrawable);
                } else
                {
                    playModeButton.setImageResource(
                        R.drawable.main_loop_one);
                }
                break;
            case 2:
                if(hasCustomSkin)
                {
                    playModeButton.setImageDrawable(loopAllDrawable);
                } else
                {
                    playModeButton.setImageResource(
                        R.drawable.main_loop_all);
                }
                break;
            case 3:
                if(hasCustomSkin)
                {
                    playModeButton.setImageDrawable(loopNoneListDrawable);
                } else
                {
                    playModeButton.setImageResource(
                        R.drawable.main_loop_none_list);
                }
                break;
        }
        drawableTemp = getDrawableByName("main_bookmark");
        if (drawableTemp != null)
        {
            bookmarkDrawable = drawableTemp;
            // The button shows the unselected icon at once. setBookmarkIcon chooses the correct
            // state once a song's favourite status is known.
            favoriteButton.setImageDrawable(bookmarkDrawable);
        }
        drawableTemp = getDrawableByName("main_bookmark_selection");
        if (drawableTemp != null) {
            // The selected icon alone does not change the button, and setBookmarkIcon uses skin
            // icons only when both exist.
            bookmarkSelectedDrawable = drawableTemp;
        }
    }

    // Builds the option menu, using the skin's icons when a skin is applied
    final void buildMenu()
    {
        // A new manager on every call, attached to the layout with id root_main_xml. It starts
        // with no items until setItems below.
        menuManager = new MenuManager(this, this, getLayoutInflater(), R.id.root_main_xml);
        // A raw list that holds MenuEntry objects only.
        ArrayList menuItems = new ArrayList();
        Resources res = getResources();
        if(hasCustomSkin)
        {
            // The colour may be null here, and then the manager keeps its default background.
            menuManager.setBackgroundColor(menuBgColor);
            // Ids 1 to 7 must match the menu*Id constants handled in onMenuItemSelected.
            menuItems.add(new MenuEntry(res.getString(R.string.menu_settings),
                    menuSettingDrawable, menuSettingSelectedDrawable, 1));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_sleeptimer),
                    menuTimerDrawable, menuTimerSelectedDrawable, 2));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_company_info),
                    menuInfoDrawable, menuInfoSelectedDrawable, 3));
            menuItems.add(new MenuEntry(res.getString(R.string.song_information),
                    menuSongInfoDrawable, menuSongInfoSelectedDrawable, 4));
            menuItems.add(new MenuEntry(res.getString(R.string.ringtone_menu),
                    menuRingtoneDrawable, menuRingtoneSelectedDrawable, 5));
            // This entry has no pressed icon in the skin branch, so MenuManager shows the normal
            // icon for every state.
            menuItems.add(new MenuEntry(res.getString(R.string.menu_lyrics_on),
                    menuLyricsOnDrawable, null, 6));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_exit),
                    menuExitDrawable, menuExitSelectedDrawable, 7));
        } else
        {
            // The built-in branch passes resource ids. toggleMenu shows them with false, so
            // MenuManager resolves them through this activity's resources.
            menuItems.add(new MenuEntry(res.getString(R.string.menu_settings),
                    R.drawable.menu_ic_setting,
                    R.drawable.menu_ic_setting_selection, 1));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_sleeptimer),
                    R.drawable.menu_ic_timer, R.drawable.menu_ic_timer_selection, 2));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_company_info),
                    R.drawable.menu_ic_info, R.drawable.menu_ic_info_selection, 3));
            menuItems.add(new MenuEntry(res.getString(R.string.song_information),
                    R.drawable.menu_ic_songinfo,
                    R.drawable.menu_ic_songinfo_selection, 4));
            menuItems.add(new MenuEntry(res.getString(R.string.ringtone_menu),
                    R.drawable.menu_ic_ringtone,
                    R.drawable.menu_ic_ringtone_selection, 5));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_lyrics_on),
                    R.drawable.menu_ic_lyrics_on,
                    R.drawable.menu_ic_lyrics_on_selection, 6));
            menuItems.add(new MenuEntry(res.getString(R.string.menu_exit),
                    R.drawable.menu_ic_exit, R.drawable.menu_ic_exit_selection, 7));
        }
        if(!menuManager.isShowing())
        {
            try
            {
                menuManager.setItems(menuItems);
            } catch(Exception ex)
            {
                // The error dialog shows only the exception's message.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error");
                builder.setMessage(ex.getMessage());
                builder.show();
            }
        }
    }

    // Refreshes song info, progress and lyrics from the playback service
    final void updateNowPlaying()
    {
        // Without a bound service nothing runs, including the rescheduling at the end, so the
        // two-second cycle stops until something calls this again.
        if(playbackService != null)
        {
            try
            {
                long duration = playbackService.getDuration();
                // A negative duration posts (-1, -1) to the time handler and skips the song text
                // and lyrics. The total time and progress below are still read.
                if(duration < 0L)
                {
                    timeHandler.removeMessages(PROGRESS_TIME_UPDATE);
                    timeHandler.obtainMessage(PROGRESS_TIME_UPDATE,
                            new ProgressInfo(-1L, -1L)).sendToTarget();
                } else
                {
                    String albumName = playbackService.getAlbumName();
                    long position = (long)(playbackService.getCurrentPosition() * 1000.0F);
                    albumNameText.setText(albumName);
                    songNameText.setText(playbackService.getTrackName());
                    // Pending progress messages are removed first, so at most one update from this
                    // call is queued.
                    timeHandler.removeMessages(PROGRESS_TIME_UPDATE);
                    timeHandler.obtainMessage(PROGRESS_TIME_UPDATE,
                            new ProgressInfo(position, duration)).sendToTarget();
                    // Lyrics are a full-version feature; the free version never reads the song
                    // path or loads lyrics.
                    if(AppConfig.isFullVersion)
                    {
                        // Refreshed on each cycle, so the search button and the lyric settings
                        // result use the song now playing.
                        currentSongPath = playbackService.getSongPath();
                        // While the lyric area is visible, the lyrics are reloaded and every row
                        // rebuilt on each two-second refresh. A song change therefore shows its
                        // lyrics within one cycle.
                        if(lyricScrollLayout.getVisibility() == View.VISIBLE)
                        {
                            if(useAlsongLyrics)
                            {
                                loadAlsongLyrics(currentSongPath);
                                // Both small layouts are emptied before the shared TextViews are
                                // added back. A view already inside a parent cannot be added
                                // again.
                                oneLineLyricLayout.removeAllViews();
                                oneLineLyricText.setTextColor(Color.WHITE);
                                oneLineLyricText.setVisibility(View.VISIBLE);
                                oneLineLyricLayout.setGravity(Gravity.BOTTOM);
                                oneLineLyricText.setTextSize(lyricTextSize);
                                // lyricLines has at least two entries after loadAlsongLyrics, so
                                // indexes 0 and 1 are valid here.
                                oneLineLyricText.setText(lyricLines[0].getText());
                                oneLineLyricLayout.addView(oneLineLyricText);
                                threeLineLyricLayout.removeAllViews();
                                text2View.setTextColor(Color.WHITE);
                                text2View.setTextSize(lyricTextSize);
                                // The three-line layout shows only rows 0 and 1, through text2View
                                // and text3View.
                                text2View.setText(lyricLines[0].getText());
                                threeLineLyricLayout.addView(text2View);
                                text3View.setTextColor(Color.WHITE);
                                text3View.setTextSize(lyricTextSize);
                                text3View.setText(lyricLines[1].getText());
                                threeLineLyricLayout.addView(text3View);
                            } else
                            {
                                loadLyricsFromFile(currentSongPath);
                            }
                        }
                    }
                }
                // The same duration read again as an int. It sets the seek bar maximum whether or
                // not the branch above ran.
                int totalTime = playbackService.getDuration();
                durationText.setText(Decoder.formatTime(totalTime));
                // The position is in the service's seconds times 1000, for example 83.5 becomes
                // 83500. It is compared against getTotalTime() as the seek bar maximum, so both
                // must use the same unit.
                positionSeekBar.setMax(totalTime);
                subSeekBar.setMax(totalTime);
                positionSeekBar.setProgress((int)(playbackService.getCurrentPosition() * 1000.0F));
                subSeekBar.setProgress((int)(playbackService.getCurrentPosition() * 1000.0F));
            } catch(RemoteException ex)
            {
                // A failed remote call finishes the activity, but the button updates below still
                // run in this call.
                finish();
            }
            // Restoring the buttons here ends the disabled period that playPrevious and playNext
            // begin.
            prevButton.setClickable(true);
            nextButton.setClickable(true);
            playButton.setClickable(true);
            playButton.setEnabled(true);
            subSeekBar.setEnabled(true);
            if(playbackService != null)
            {
                try
                {
                    // The same icon rule as updatePlayButton, except that a missing built-in
                    // drawable is also ignored here.
                    if(!playbackService.isPlaying())
                    {
                        if(hasCustomSkin)
                        {
                            playButton.setImageDrawable(playDrawable);
                        }else
                        {
                            playButton.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.selector_main_control_play));
                        }
                    }else if(hasCustomSkin)
                    {
                        playButton.setImageDrawable(pauseDrawable);
                    }else
                    {
                        playButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.selector_main_control_pause));
                    }
                }catch(RemoteException ex){}catch(Resources.NotFoundException ex){}
            }
            // Every call schedules the next refresh 2000 ms later, replacing a pending one.
            delayedRefreshHandler.removeMessages(0);
            delayedRefreshHandler.sendEmptyMessageDelayed(0, 2000L);
        }
    }

    // Loads the playing song's album art and shows whether it is a favourite
    final void showSongExtras()
    {
        try
        {
            // albumArtLoader is replaced before the thread starts, so any earlier loader's result
            // is dropped when it arrives.
            albumArtLoader = new AlbumArtAsyncThread(this, playbackService.getSongId(),
                    playbackService.getAlbumId());
            albumArtLoader.start();
            // favoriteList holds Long ids, so the id is boxed for contains. The same boxed form is
            // stored by FavoriteClickListener.
            setBookmarkIcon(favoriteList.contains(Long.valueOf(playbackService.getSongId())));
        }catch(RemoteException ex){}
    }

    // Shows the lyrics as the list (0), one line (1) or three lines (other) and saves the mode
    final void setLyricMode(int mode)
    {
        lyricMode = mode;
        // The mode is saved before the views change, so onResume restores it next time.
        prefs.edit().putInt("LyricMode", mode).commit();
        lyricListView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        oneLineLyricLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        threeLineLyricLayout.setVisibility(mode != 0 && mode != 1 ? View.VISIBLE : View.GONE);
        // The refresh loads the lyrics into the layout that has just become visible.
        updateNowPlaying();
    }

    final void updatePlayButton()
    {
        try
        {
            // With no service bound, the player counts as stopped and the play icon is shown.
            if(playbackService != null && playbackService.isPlaying())
            {
                if(hasCustomSkin)
                {
                    playButton.setImageDrawable(pauseDrawable);
                }else
                {
                    playButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.selector_main_control_pause));
                }
            }else
            {
                if(hasCustomSkin)
                {
                    playButton.setImageDrawable(playDrawable);
                }else
                {
                    playButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.selector_main_control_play));
                }
            }
        }catch(RemoteException ex){}
    }

    /**
     * Shows the current EQ preset; a user preset is also applied to the service.
     */
    void updateEqPreset()
    {
        try
        {
            int index = playbackService.getEQIndex();
            // An index at or past the built-in count names a user preset at index minus that
            // count. For example, with 10 built-in names, index 12 selects user preset 2. Its
            // bands are also re-applied to the service.
            if(index >= eqPresetNames.length)
            {
                String[] userEqList = playbackService.getEqUsersetList();
                eqPresetText.setText(userEqList[index - eqPresetNames.length]);
                int[] bands = playbackService.getEqUsersetParams(userEqList[index - eqPresetNames.length]);
                playbackService.setEqualizerBands(bands);
            }else
            {
                eqPresetText.setText(eqPresetNames[index]);
            }

        }catch(RemoteException ex)
        {

        }
    }

    int speed;

    private boolean needsStateRefresh = false;

    @Override
    protected void onCreate(Bundle icicle) {
        if(MediaUtils.getAllSongs(this) == null)
        {
            Intent i = new Intent(this, MusicBrowserActivity.class);
            finish();
            startActivity(i);
        }// endif
        super.onCreate(icicle);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // prefs must be set before the settings and favourites reads below.
        prefs = PreferenceManager.getDefaultSharedPreferences(
           this);

        // Read again in every onResume, so a change in settings takes effect on return.
        reversingEnabled = prefs.getBoolean("use_reversing", false);

        // get the package name
        packageName = getPackageName();

        launchIntent = getIntent();
        // getLongArrayExtra returns null when the intent has no songList, so songList may be null.
        songList = launchIntent.getLongArrayExtra("songList");
        // The list index defaults to 0 when the launch intent has none.
        currentIndex = launchIntent.getIntExtra("index", 0);
        // The default matches the one onResume uses, so an unset preference never counts as a
        // changed list type.
        listSelect = prefs.getString("list_select", "TAG Name");

        // The playback speed preference defaults to 5.
        speed = prefs.getInt("speed", 5);

        // setContentView must come before every findViewById below.
        setContentView(R.layout.main);
        // the lyric parser looks for a song's timed lyrics in the lyrics cache folder
        lyricParser = new com.estsoft.alsongmodule.maven.lyric.c();
        lyricParser.a(LYRICS_CACHE_DIR);
        // One toast is kept and reused for every paid-only notice.
        paidOnlyToast = Toast.makeText(this,
                getResources().getString(R.string.paid_only),
                Toast.LENGTH_SHORT);

        // restore the saved favorites list
        try {
            // Favorites are stored as one serialized string. The default is an empty list
            // serialized the same way, so a first run yields an empty list. On IOException,
            // favoriteList stays null.
            favoriteList =
                (ArrayList)MediaUtils.deserialize(
                        prefs.getString("favorite",
                            MediaUtils.serialize(new ArrayList())));

        } catch (IOException e) {
            e.printStackTrace();
        }

        // ads and media button receiver for the free version
        if(!AppConfig.isFullVersion) {
            ImageView adImgView =
                (ImageView)findViewById(R.id.ivDefaultAd);

            // The ad view exists only in the free version. onPause and onResume touch it only
            // under the same flag.
            adView = new AdView(
                    this, AdSize.BANNER, AD_PUBLISHER_ID);

            adView.setAdListener(new AdViewListener(this, adImgView));

            audioManager =
                (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            mediaButtonComponent =
                new ComponentName(
                        getPackageName(), MediaButtonReceiver.class.getName());

            // The media button receiver is registered here and again in every onResume.
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

            LinearLayout adLayout = (LinearLayout)findViewById(
                R.id.adLayout);

            // adMode 0 adds the banner to the layout. Any other value hides the default ad image
            // instead.
            if(AppConfig.adMode != 0) {
                adImgView.setVisibility(View.GONE);
            } else {
                adLayout.addView(adView);
            }

            adLayout.setVisibility(View.VISIBLE);
        }

        // The preset names are loaded before anything that shows the EQ label.
        eqPresetNames = getResources().getStringArray(R.array.EQList);
        songNameText = (TextView)findViewById(R.id.tvSongName);
        // A TextView's marquee runs only while the view is selected or focused.
        songNameText.setSelected(true);
        albumNameText = (TextView)findViewById(R.id.tvAlbumName);
        speedButtonLayout =
            (LinearLayout)findViewById(R.id.ll_speed_btn);

        favoriteButton = (ImageView)findViewById(R.id.btnFavoriteAdd);
        favoriteButton.setOnClickListener(
                new FavoriteClickListener(this));

        View.OnClickListener speedOnClickListener =
            new SpeedClickListener(this);
        // The speed row and the speed button use different listeners: SpeedClickListener here and
        // SpeedButtonClickListener below.
        speedButtonLayout.setOnClickListener(speedOnClickListener);
        durationText = (TextView)findViewById(R.id.tvSongDuration);
        nowTimeText = (TextView)findViewById(R.id.tvNowTime);
        positionSeekBar = (SeekBar)findViewById(R.id.sbMusicPosition);
        subSeekBar = (SeekBar)findViewById(R.id.sbMusicPositionSub);
        alsongSearchLayout = (LinearLayout)findViewById(R.id.llAlsongSearch);
        lyricScrollLayout = (RelativeLayout)findViewById(R.id.rlLyricScroll);
        oneLineLyricLayout = (LinearLayout)findViewById(R.id.llOneLineLyric);
        threeLineLyricLayout = (LinearLayout)findViewById(R.id.llThreeLineLyric);
        lyricListView = (ListView)findViewById(R.id.lvAlbumArtLyrics);
        alsongSearchIcon = (ImageView)findViewById(R.id.ivAlsongSearch);
        alsongSearchIcon.setOnClickListener(new AlsongSearchClickListener(this));
        lyricOneLineIcon = (ImageView)findViewById(R.id.ivLyricOneLine);
        lyricThreeLineIcon = (ImageView)findViewById(R.id.ivLyricThreeLine);
        lyricFullLineIcon = (ImageView)findViewById(R.id.ivLyricFullLine);
        lyricOneLineIcon.setOnClickListener(
                new LyricOneLineClickListener(this));
        lyricThreeLineIcon.setOnClickListener(
                new LyricThreeLineClickListener(this));
        lyricFullLineIcon.setOnClickListener(
                new LyricFullLineClickListener(this));

        oneLineLyricText = (TextView)findViewById(R.id.tvOneLyrics);
        text1View = (TextView)findViewById(R.id.text1);
        text2View = (TextView)findViewById(R.id.text2);
        text3View = (TextView)findViewById(R.id.text3);

        albumArtView = (ImageView)findViewById(R.id.ivAlbumArt);
        View.OnTouchListener artTouchListener =
            new AlbumArtTouchListener(this);
        // A touch listener, not a click listener, so AlbumArtTouchListener sees the raw events and
        // acts only on their release.
        albumArtView.setOnTouchListener(artTouchListener);
        reverseAlbumArtView = (ReverseImageView)findViewById(R.id.rivAlbumArt);

        // A skin package that is no longer installed falls back to this app's own package.
        // onResume repeats this check.
        skinPackageName = prefs.getString(
                "skin_select", getPackageName());

        if(!isPackageInstalled(skinPackageName)){
            skinPackageName = getPackageName();
        }// endif

        // lastSkin is still null here, so the first onResume applies this skin.
        currentSkin = skinPackageName;
        playButton = (ImageView)findViewById(R.id.btnPlay);

        prevButton = (ImageView)findViewById(R.id.btnPrev);
        nextButton = (ImageView)findViewById(R.id.btnNext);
        shuffleButton = (ImageView)findViewById(R.id.btnShuffleMode);
        shuffleButton.setOnClickListener(new ShuffleClickListener(this));
        playModeButton = (ImageView)findViewById(R.id.btnPlayMode);
        playModeButton.setOnClickListener(new PlayModeClickListener(this));

        // Each seek bar gets its own listener instance.
        subSeekBar.setOnSeekBarChangeListener(new PositionSeekBarListener(this));
        positionSeekBar.setOnSeekBarChangeListener(
            new PositionSeekBarListener(this));

        effectButton = (ImageView)findViewById(R.id.btnEffectActivity);
        // The effect button and the effect label below share one listener class, with different
        // request codes.
        effectButton.setOnClickListener(new EffectClickListener(this, requestCodeEffect));

        libraryButton = (ImageView)findViewById(R.id.btnListGo);
        libraryButton.setOnClickListener(new ListGoClickListener(this));

        overlayButton = (ImageView)findViewById(R.id.ivGoOverlay);
        overlayButton.setOnClickListener(new OverlayClickListener(this));
        playButton.setOnClickListener(new PlayClickListener(this));
        prevButton.setOnClickListener(new PrevClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));

        eqPresetText = (TextView)findViewById(R.id.tvEQPreset);

        volumeButton = (ImageView)findViewById(R.id.btnVolumeActivity);
        volumeButton.setOnClickListener(new VolumeClickListener(this));

        currentIndex = getIntent().getIntExtra("index", 0);

        // Nothing in onCreate sets playbackService, so code that runs before the connection
        // reports the service must cope with null.
        serviceHelper = MediaUtils.bindToService(this, serviceConnection);
        isFromNotification = launchIntent.getBooleanExtra(
                "isFromNotification", false);
        // Each receiver is unregistered before it is registered, so it is never registered twice.
        // The exception thrown when it was not registered is ignored.
        try {
            unregisterReceiver(playbackReceiver);
        } catch (Exception nrex) {

        }

        // The four actions that PlaybackReceiver is registered for.
        IntentFilter f = new IntentFilter();
        f.addAction("com.maven.player3.metachanged");
        f.addAction("com.maven.player3.stopplaying");
        f.addAction("com.maven.player3.musicservicecommand.togglepause");
        f.addAction("com.maven.player3.playstatechanged");

        try {
            // The filter is copied, so later changes to f do not affect the registered receiver.
            registerReceiver(playbackReceiver, new IntentFilter(f));
        } catch (Exception nrex) {

        }

        try {
            unregisterReceiver(mediaReceiver);
        } catch (Exception nrex) {

        }
        // overlay controller receiver
        IntentFilter f2 = new IntentFilter();
        f2.addAction("com.maven.player3.overlaycontroller");
        // The overlay receiver is registered without the unregister-first step that the other
        // receivers use.
        registerReceiver(overlayReceiver, f2);

        // SDCard status receiver setting
        IntentFilter iF = new IntentFilter();
        iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iF.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and unmount broadcasts carry a file URI. Without this scheme the filter
        // would not match them.
        iF.addDataScheme("file");


        try {
            registerReceiver(mediaReceiver, iF);
        } catch (Exception nrex) {

        }

        try {
            unregisterReceiver(exitReceiver);
        } catch (Exception nrex) {

        }

        // exit broadcast receiver
        IntentFilter f3 = new IntentFilter("com.maven.player3.exit");

        try {
            registerReceiver(exitReceiver, f3);
        } catch (Exception nrex) {

        }

        currentEffectText = (TextView)findViewById(R.id.tvCurrentEffect);
        // The effect label opens the same screen under requestCodeEqualizer, and its result is
        // handled like the effect button's.
        currentEffectText.setOnClickListener(new EffectClickListener(this, requestCodeEqualizer));
        topBackgroundLayout =
            (LinearLayout)findViewById(R.id.llMain_bg_top);
        controlWindowLayout =
            (LinearLayout)findViewById(R.id.llControlWindow);
        speedButton = (ImageView)findViewById(R.id.btnSpeedActivity);
        speedButton.setOnClickListener(new SpeedButtonClickListener(this));
        menuButton = (ImageView)findViewById(R.id.iv_menu);
        menuButton.setOnClickListener(menuClickListener);

        // the new function notice dialog, once a run, unless "Don't show again" is saved ticked
        if(!NewFunctionNoticeDialogActivity.isNoticeShown && AppConfig.isFullVersion
            && !getSharedPreferences(NewFunctionNoticeDialogActivity.PREFS_NAME, MODE_PRIVATE)
                .getBoolean(NewFunctionNoticeDialogActivity.KEY_NEVER_SHOW, false))
        {

            startActivity(new Intent(this, NewFunctionNoticeDialogActivity.class));
        }
    }

    @Override
    protected void onDestroy() {

        // The receivers are released first, so no broadcast reaches the activity while the service
        // is being released.
        MediaUtils.unregisterReceiverSafely(
            this, playbackReceiver);
        MediaUtils.unregisterReceiverSafely(this, exitReceiver);
        MediaUtils.unregisterReceiverSafely(
            this, overlayReceiver);
        MediaUtils.unregisterReceiverSafely(
            this, mediaReceiver);

        if(playbackService != null) {
            try {
                // Checked while the service is still bound, because the reference is dropped a few
                // lines below.
                if(!playbackService.isPlaying() &&
                        playbackService.isPause())
                    shouldRestartApp = true;
            } catch(RemoteException ignored) {

            }
            if(serviceConnection != null)
            {
                // The callback is removed before unbinding. playbackService is then cleared so
                // later code sees no service.
                try{playbackService.unregisterCallback(serviceCallback);}catch(RemoteException ignored){}
            }
            playbackService = null;
        }
        // A binding that has not connected yet is undone too.
        MediaUtils.unbindFromService(serviceHelper);
        // On exit, or when the player closes over a paused song, the package is restarted through
        // ActivityManager after the service is released.
        if(shouldRestartApp || isExiting) {
            ActivityManager activityManager =
                (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
            activityManager.
                restartPackage(getPackageName());
        }
        // The superclass call comes last, after the service and receivers are released.
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // True means the key is consumed; the Back-with-menu case and the Menu key keep this
        // value.
        boolean result = true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back closes an open menu first and only otherwise goes to the default handling.
                if(isMenuShowing())
                {
                    toggleMenu();
                }else
                {
                    try
                    {
                        if(playbackService != null)
                            playbackService.isPlaying();
                    }catch(RemoteException ex)
                    {
                        ex.printStackTrace();
                    }
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The Menu key always toggles the popup and is consumed.
                toggleMenu();
                break;
            // Volume keys go to the default handling, so the system adjusts the volume.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                result = super.onKeyDown(keyCode, event);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        // An intent with no action is ignored and leaves viewDataPath as it was.
        if(data.getAction() != null) {

            // a VIEW intent carries the path of the file to play
            if(data.getAction().equals("android.intent.action.VIEW")) {
                // A VIEW intent carries the file to play as the path of its data URI.
                viewDataPath = data.getData().getPath();
            } else {
                // any other action plays no file, not the one of an earlier VIEW intent
                viewDataPath = null;
            }

            // When no service is bound yet, the file is not opened here and viewIntentHandled
            // stays false.
            if(playbackService != null &&
                    viewDataPath != null) {
                MediaUtils.openFile(this, viewDataPath);
                // Marking the intent handled stops onResume from opening the same file again.
                viewIntentHandled = true;
            }
        }
    }

    @Override
    protected void onPause()
    {
        // adView exists only in the free version, so it is touched only under the same flag used
        // in onCreate.
        if(!AppConfig.isFullVersion) {
            adView.b();
        }
        // An open menu is closed when the activity leaves the foreground.
        if(isMenuShowing())
        {
            toggleMenu();
        }
        // Makes onResume re-read shuffle and repeat from the service, since they may have changed
        // while paused.
        needsStateRefresh = true;
        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    private boolean isOverlayEnabled = true;

    @Override
    protected void onResume() {
        super.onResume();

        // Three values matter: "AlSong" selects searched lyrics, "Off" hides the lyric area in
        // onActivityResult, and any other value reads the lyrics from the file's tag.
        alsongSetting = prefs.getString("use_alsong", "Off");

        if(alsongSetting.equals("AlSong")) {
            useAlsongLyrics = true;
            alsongSearchLayout.setVisibility(View.VISIBLE);
        } else {
            useAlsongLyrics = false;
            alsongSearchLayout.setVisibility(View.GONE);
        }

        boolean useImmersive = prefs.getBoolean("use_immersive", false);

        // The immersive flags exist only from API level 19, so older versions skip this.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            View mainView = getWindow().getDecorView();
            if(useImmersive)
            {
                MediaUtils.enterImmersiveMode(mainView);
            }else
            {
                MediaUtils.exitImmersiveMode(mainView);
            }
        }

        reversingEnabled = prefs.getBoolean("use_reversing", false);

        MediaUtils.updateWidgets(this);

        if(!AppConfig.isFullVersion)
        {
            // A new ad request is made on every resume of the free version.
            adView.loadAd(new AdRequest());
        }

        // Update SaveModule
        moduleSettings =
            new SaveModule(
                    getSharedPreferences("SaveModule", MODE_PRIVATE));
        String saveModuleName = "";

        // Module indexes 0 to 5 map to the labels below. Any other value leaves the label empty.
        switch(moduleSettings.getCurrentEffectIndex()) {
            case 0:
                saveModuleName = "XOME-i";
                break;
            case 1:
                saveModuleName = "MEX";
                break;
            case 2:
                saveModuleName = "LIVE";
                break;
            case 3:
                saveModuleName = "eVS";
                break;
            case 4:
                saveModuleName =
                    moduleSettings.getUserModuleName();
                break;
            case 5:
                saveModuleName = "NORMAL";
                break;
        }

        // The effect label is rewritten on every resume from the saved module index.
        currentEffectText.setText(saveModuleName);

        skinPackageName = prefs.getString(
                "skin_select", getPackageName());

        if(!isPackageInstalled(skinPackageName)) {
            skinPackageName = getPackageName();
        }

        currentSkin = skinPackageName;

        // reapply the skin only when it changed
        if(!currentSkin.equals(lastSkin)) {
            applySkin();
        }

        lastSkin = currentSkin;

        // The menu is rebuilt on every resume so it picks up the current skin's icons. buildMenu
        // leaves the items alone while the menu is showing.
        buildMenu();

        listSelectNew = prefs.getString("list_select", "TAG Name");
        // A changed list type is passed to the service before the display is refreshed.
        if(!this.listSelect.equals(listSelectNew))
        {
            try
            {
                playbackService.setListFormat(listSelectNew);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
            updateNowPlaying();
        }
        this.listSelect =
            listSelectNew;

        // The overlay service is stopped while this activity is in the foreground.
        stopService(
            new Intent(
                getBaseContext(), OverlayControl.class));

        // An unset preference defaults to "Portrait" and locks portrait.
        screenOrientation = prefs.getString(
                "screen_orientation", "Portrait");

        // "Automatic" lets the system choose and "Portrait" locks portrait. Any other value locks
        // landscape.
        if(this.screenOrientation.equals("Automatic")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if(this.screenOrientation.equals("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if(AppConfig.isFullVersion) {
            // The stored mode is used only in the full version, and only with "AlSong" lyrics.
            lyricMode = prefs.getInt("LyricMode", 0);
            // 0: full list, 1: one line, other: three lines
            if(alsongSetting.equals("AlSong")) {

                if(lyricMode == 0) {
                    lyricListView.setVisibility(View.VISIBLE);
                    oneLineLyricLayout.setVisibility(View.GONE);
                    threeLineLyricLayout.setVisibility(View.GONE);

                } else if(lyricMode == 1) {
                    lyricListView.setVisibility(View.GONE);
                    oneLineLyricLayout.setVisibility(View.VISIBLE);
                    threeLineLyricLayout.setVisibility(View.GONE);

                } else {
                    lyricListView.setVisibility(View.GONE);
                    oneLineLyricLayout.setVisibility(View.GONE);
                    threeLineLyricLayout.setVisibility(View.VISIBLE);
                }

            } else {
                // Without "AlSong", only the list is shown whatever mode is stored, because tag
                // lyrics are a single row.
                lyricListView.setVisibility(View.VISIBLE);
                oneLineLyricLayout.setVisibility(View.GONE);
                threeLineLyricLayout.setVisibility(View.GONE);
            }

        }
        // sync shuffle and repeat state after returning from pause
        if(needsStateRefresh) {
            try {
                if(playbackService != null) {
                    // Both values need a bound service. Without one, the icons below are redrawn
                    // from the fields' current values.
                    shuffleEnabled = playbackService.getIsShuffle();
                    repeatMode = playbackService.getPlayMode();
                }
            } catch(RemoteException e) {
                e.printStackTrace();
            }

            if(shuffleEnabled) {
                if(hasCustomSkin) {
                    shuffleButton.setImageDrawable(shuffleOnDrawable);
                } else {
                    shuffleButton.setImageResource(R.drawable.main_shuffle_on);
                }
            } else {
                if(hasCustomSkin) {
                    shuffleButton.setImageDrawable(shuffleOffDrawable);
                } else {
                    shuffleButton.setImageResource(R.drawable.main_shuffle_off);
                }
            }
            switch(repeatMode) {
                case 0:
                    if(hasCustomSkin) {
                        playModeButton.setImageDrawable(loopNoneDrawable);
                    } else {
                        playModeButton.setImageResource(
                            R.drawable.main_loop_none);
                    }
                    break;
                case 1:
                    if(hasCustomSkin) {
                        playModeButton.setImageDrawable(loopOneDrawable);
                    } else {
                        playModeButton.setImageResource(
                            R.drawable.main_loop_one);
                    }
                    break;
                case 2:
                    if(hasCustomSkin) {
                        playModeButton.setImageDrawable(loopAllDrawable);
                    } else {
                        playModeButton.setImageResource(
                            R.drawable.main_loop_all);
                    }
                    break;
                case 3:
                    if(hasCustomSkin){
                        playModeButton.setImageDrawable(loopNoneListDrawable);
                    } else {
                        playModeButton.setImageResource(
                                R.drawable.main_loop_none_list);
                    }
                    break;
            }
            // The flag is cleared even when the service was not bound, so the next sync waits for
            // another pause.
            needsStateRefresh = false;
        }
        // open the file of the launching VIEW intent once
        if(!viewIntentHandled &&
                launchIntent.getAction() != null &&
                launchIntent.getAction()
                    .equals("android.intent.action.VIEW")) {

            // If no service is bound, viewIntentHandled stays false and the next resume tries to
            // open the file again.
            viewDataPath =
                launchIntent.getData().getPath();

            if(playbackService != null
                    && viewDataPath != null) {
                MediaUtils.openFile(this, viewDataPath);
                viewIntentHandled = true;
            }
        }

        // lyric text size
        lyricTextSize = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 9.0F, this.getResources().getDisplayMetrics());

        // Text size applied to every lyric view built in this class.
        lyricTextSize = 15;

        // The audio manager and the receiver component are fetched again on every resume.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        mediaButtonComponent = new ComponentName(getPackageName(),
                MediaButtonReceiver.class.getName());

        // The media button receiver is registered on every resume, in addition to the registration
        // in onCreate for the free version.
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onMenuItemSelected(MenuEntry m)
    {
        Intent intent;
        // The case labels are the menu*Id constants, which match the ids 1 to 7 given to the
        // entries in buildMenu.
        switch(m.getId())
        {
        case menuSettingsId:
            intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            break;
        case menuSleepTimerId:
            intent = new Intent();
            intent.setClass(this, SleepTimerActivity.class);
            startActivity(intent);
            break;
        case menuCompanyInfoId:
            Intent i = new Intent(this, CompanyInfoActivity.class);
            startActivity(i);
            break;
        case menuSongInfoId:
            try {
                MediaUtils.showSongInfo(this,
                        playbackService.getSongId());
            }
            catch(RemoteException ignored) {}

            break;
        case menuRingtoneId:
            try
            {
                MediaUtils.setRingtone(this, playbackService.getSongId());
            }
            catch(RemoteException ignored){}
            break;
        // The lyric settings screen returns through onActivityResult under
        // requestCodeLyricSetting.
        case menuLyricsId:
            if(AppConfig.isFullVersion)
            {
                Intent j = new Intent(this, LyricSettingActivity.class);
                startActivityForResult(j, requestCodeLyricSetting);
            }else
            {
                paidOnlyToast.show();
            }
            break;
        // The exit order is: clear the notification, broadcast exit to other components, shut
        // the service down, finish, then end the process. The service's onDestroy ends the
        // process itself, so the broadcast goes out before it.
        case menuExitId:
            MediaUtils.clearNotification(this);
            Intent exitIntent = new Intent("com.maven.player3.exit");
            sendBroadcast(exitIntent);

            try {
                playbackService.doDestroy();
            } catch(RemoteException e) {

                e.printStackTrace();
            }
            this.moveTaskToBack(true);
            this.finish();
            // System.exit does not return, so nothing after it runs, including the break.
            System.exit(0);
            break;
        default:
            break;
        }
    }

    public boolean isMenuShowing()
    {
        // menuManager is created in buildMenu, which onResume calls, so this needs onResume to
        // have run.
        return menuManager.isShowing();
    }

    public void toggleMenu()
    {
        if(menuManager.isShowing())
        {
            menuManager.hide();
        }else
        {
            // The skin flag tells the menu which kind of icons its items hold: skin drawables or
            // built-in resource ids.
            menuManager.show(hasCustomSkin);
        }
    }

    /**
     * A LayoutInflater accepts a factory only once, so this must run before any other factory is
     * set on it.
     */
    protected void setLayoutFactory()
    {
        getLayoutInflater().setFactory(new CustomLayoutFactory(getLayoutInflater()));
    }

    @Override
    public void onActivityResult
    (int requestCode, int resultCode, Intent data)  {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // The effect and equalizer screens both refresh the EQ label, whatever their result
            // code.
            case requestCodeEffect:
            case requestCodeEqualizer:
                try
                {
                    // A built-in preset shows its name. Any user preset shows the fixed USERSET
                    // label through showUserEq, not the name that updateEqPreset would show.
                    if(playbackService.getEQIndex() < eqPresetNames.length)
                    {
                        this.updateEqPreset();
                    }else
                    {
                        this.showUserEq();
                    }
                }catch(RemoteException ex)
                {

                }
                break;
            case requestCodeLyricSetting:
                // apply the lyric settings chosen by the user
                if(resultCode != RESULT_CANCELED) {

                    alsongSetting =
                        prefs.getString("use_alsong", "Off");

                    if(alsongSetting.equals("Off")) {
                        // The area is hidden only if it is showing, so the service is told about
                        // lyrics mode only on a real change.
                        if(lyricScrollLayout.getVisibility() == View.VISIBLE) {
                            lyricScrollLayout.setVisibility(View.GONE);

                            if(playbackService != null) {
                                try
                                {
                                    playbackService.setLyricsMode(false);
                                } catch(RemoteException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if(lyricScrollLayout.getVisibility() != View.VISIBLE) {
                            lyricScrollLayout.setVisibility(View.VISIBLE);
                        }

                        if(playbackService != null)
                        {
                            try
                            {
                                playbackService.setLyricsMode(true);
                                // The path is refreshed before loading, so the lyrics match the
                                // song now playing. If the call fails, the last known path is
                                // used.
                                currentSongPath = playbackService.getSongPath();
                            } catch(RemoteException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if(alsongSetting.equals("AlSong")) {
                            useAlsongLyrics = true;
                            loadAlsongLyrics(currentSongPath);

                        } else {
                            useAlsongLyrics = false;
                            loadLyricsFromFile(currentSongPath);
                        }
                    }
                    try
                    {
                        // The service's lyric cursor is reset after every accepted settings
                        // change, even when lyrics were just turned off.
                        playbackService.resetCursor();
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case requestCodeLyricSearch:
                // Only RESULT_OK replaces the parser. A cancelled search keeps the current lyrics
                // and parser.
                if(resultCode
                        == Activity.RESULT_OK) {

                    // path of the lyric file picked in the search
                    String selectedLyricPath =
                        data.getStringExtra("selLyricPath");

                    // Each search result gets a new parser instance. The cache directory is set
                    // before the file is loaded.
                    lyricParser =
                        new com.estsoft.alsongmodule.maven.lyric.c();

                    lyricParser.a(LYRICS_CACHE_DIR);
                    lyricParser.c(selectedLyricPath);
                    loadAlsongLyrics(selectedLyricPath);

                }
                break;
        }

    }


    // Reads the user EQ bands and shows the user preset label
    void showUserEq()
    {
        // Nine bands are read, and the service numbers them 1 to 9.
        int[] settingValues = new int[9];
        int i = 0;
        try
        {
            // A failed read stops the loop at that band, leaving the later values at 0. The label
            // is set either way.
            for(; i < settingValues.length; i++)
            {
                settingValues[i] = playbackService.getEqBand(i + 1);
            }
        }catch(RemoteException e)
        {

        }

        // The label is the fixed text USERSET, not the user preset's own name.
        eqPresetText.setText("USERSET");
    }

    /**
     * Toggled by AlbumArtTouchListener. AlbumArtAsyncThread also reads it to decide whether the
     * reflection is visible.
     */
    boolean isAlbumArtVisible = true;

    // time of the first and the latest logged action
    long firstActionTime = 0L;
    long lastActionTime = 0L;

    long[] songList;

    ImageView albumArtView, albumArtThumbView;

    /**
     * Reset to 0 by loadAlsongLyrics for each new song.
     */
    int lyricCursor = 0;

    /**
     * Besides showing the controls, each button's clickable flag serves as the busy marker that
     * playPrevious and playNext test.
     */
    ImageView playButton, prevButton, nextButton;
    /**
     * Starts from the launch intent's index extra and afterwards follows the service after each
     * skip.
     */
    int currentIndex;

    private boolean isFromNotification = false;

    boolean isPlaying = false;

    boolean userSeeking = false;

    /**
     * Repeat mode starts at 2, which is the loop-all icon in the mapping in applySkin.
     */
    int repeatMode = 2;
    /**
     * Read by applySkin and onResume to pick the shuffle icon. onResume refreshes it from the
     * service only after a pause.
     */
    boolean shuffleEnabled = false;

    protected boolean isTimerRunning;
    protected Timer timer;

    /**
     * Rebuilt in every onResume from the SaveModule preferences file, then used to label the
     * current effect.
     */
    SaveModule moduleSettings;

    /**
     * Does the same as playPrevious and playNext, keyed by button id. Any other id does nothing.
     */
    private void handleTransportClick(int action) {

        switch(action) {
            case R.id.btnPrev:
                synchronized(lock) {
                    if(prevButton.isClickable()) {
                        setPlaybackControls(true, false);

                        if(playbackService != null) {
                            try {
                                playbackService.prev();
                                currentIndex = playbackService.getSongIndex();
                            } catch(RemoteException ignored) {

                            }
                        } else {
                            setPlaybackControls(false, false);
                        }
                        controlsEnabled = true;
                    }
                }
                break;
            case R.id.btnNext:
                synchronized(lock) {
                    if(nextButton.isClickable()) {
                        setPlaybackControls(true, false);

                        if(playbackService != null) {
                            try {
                                playbackService.next();
                                currentIndex = playbackService.getSongIndex();
                            } catch(RemoteException ignored) {

                            }
                        } else {
                            setPlaybackControls(false, false);
                        }
                        controlsEnabled = true;
                    }
                }
                break;
        }
    }

    void logAction(String action) {
        // The first timestamp is set once. The last timestamp is updated on every call.
        if(firstActionTime == 0L) {
            firstActionTime = System.currentTimeMillis();
        }
        if(lastActionTime == 0L) {
            lastActionTime = System.currentTimeMillis();
        }
        lastActionTime = System.currentTimeMillis();
    }

    void setBookmarkIcon(boolean enabled) {
        // Skin bookmark icons are used only when both states are present. Otherwise the built-in
        // pair is used.
        if(bookmarkDrawable != null && bookmarkSelectedDrawable != null) {
            if(enabled) {
                favoriteButton.setImageDrawable(bookmarkSelectedDrawable);

            } else {
                favoriteButton.setImageDrawable(bookmarkDrawable);

            }
        } else {
            if(enabled) {
                favoriteButton.setImageResource(
                    R.drawable.main_bookmark_selection);
            } else {
                favoriteButton.setImageResource(
                    R.drawable.main_bookmark);
            }
        }
    }

    /**
     * Installed means the package manager can return its application info.
     */
    private boolean isPackageInstalled(String strPackage) {

        boolean found = false;

        try {
            getPackageManager().getApplicationInfo(strPackage, 0);
            found = true;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return found;
    }

    /**
     * Set in onCreate to this application's own package name.
     */
    public String packageName;

    /**
     * 0 selects the full list, 1 one line, and anything else three lines. It is saved under
     * "LyricMode".
     */
    private int lyricMode = 0;

    LyricAdapter lyricAdapter = null;

    /**
     * Set in onResume and after the lyric settings screen returns. It starts null, so it is read
     * only after onResume.
     */
    String alsongSetting = null;

    int lyricTextSize = 0;
    /**
     * Set to 300 for tag lyrics, and taken from the parser for searched lyrics.
     */
    int lyricDelay;

    /**
     * Cleared when the controls are disabled and set again after every skip request.
     */
    private boolean controlsEnabled = true;
    private AudioManager audioManager = null;
    private ComponentName mediaButtonComponent = null;
    boolean reversingEnabled = false;
    boolean useAlsongLyrics = false;

    private AdView adView;
    /**
     * The receivers are created during field initialisation, so onCreate can register them and
     * onDestroy can release them.
     */
    BroadcastReceiver exitReceiver = new com.maven.list.ExitReceiver(this);

    boolean shouldRestartApp = false;

    BroadcastReceiver overlayReceiver = new OverlayReceiver(this);

    SharedPreferences prefs;

    BroadcastReceiver mediaReceiver = new MediaReceiver(this);

    private BroadcastReceiver playbackReceiver =
        new PlaybackReceiver(this);

    /**
     * Passed to bindToService in onCreate.
     */
    private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);

    /**
     * Removed from the service in onDestroy, before unbinding.
     */
    IRemoteServiceCallback serviceCallback = new ServiceCallback(this);

    /**
     * These handlers are created with the activity, so they run on the main thread's looper.
     */
    Handler lyricHandler = new LyricHandler(this);

    Handler refreshHandler = new RefreshHandler(this);

    Handler delayedRefreshHandler = new DelayedRefreshHandler(this);

    /**
     * Receives PROGRESS_TIME_UPDATE messages carrying a ProgressInfo, or (-1, -1) when the service
     * reports a negative duration.
     */
    final Handler timeHandler = new TimeHandler(this);

    /**
     * Holds the Long ids of favourite songs. It stays null if reading the saved string failed in
     * onCreate.
     */
    ArrayList favoriteList;

    LinearLayout alsongSearchLayout;
    RelativeLayout lyricScrollLayout;
    LinearLayout oneLineLyricLayout, threeLineLyricLayout;
    ListView lyricListView;
    ImageView alsongSearchIcon, lyricOneLineIcon, lyricThreeLineIcon, lyricFullLineIcon;
    /**
     * updateNowPlaying moves oneLineLyricText, text2View and text3View into the one-line and
     * three-line layouts.
     */
    TextView oneLineLyricText, text1View, text2View, text3View;
    ReverseImageView reverseAlbumArtView;

    // lines of the parsed lyrics
    TextView[] lyricLines;
}
