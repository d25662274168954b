/*
 * Draws and refreshes a 4x1 home-screen player widget with title, artist, album art, play, next,
 * previous, repeat and shuffle controls. There are two drawing paths. updateUI rebuilds the widget
 * from values saved in the "widgetSP" preferences and checks in MediaStore that the saved track
 * still exists; broadcasts handled by onReceive use this path. performUpdate(PlaybackService)
 * reads live state straight from the service; notifyChange uses this path. Both paths read the
 * background colour through SaveModule over the default shared preferences and finish by pushing
 * one RemoteViews to every instance of this provider.
 */
package com.maven.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.maven.InfoClass.SaveModule;
import com.maven.etc.WidgetBGSettingActivity;
import com.maven.list.MediaUtils;
import com.maven.player3.MainActivity;
import com.maven.player3.PlaybackService;
import com.maven.player3.R;

public class MediaAppWidgetProvider_4x1 extends AppWidgetProvider {
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate_4x1";

    // Shared static instance
    private static MediaAppWidgetProvider_4x1 sInstance;

    /**
     * Background colour channels last set by setWidgetBackgroundColor or loaded in updateUI; they
     * are combined with Color.argb, so each is expected in 0..255.
     */
    private int red, green, blue, alpha;

    private SaveModule saveModule;

    /**
     * Synchronized so two first callers cannot each create a separate instance.
     */
    public static synchronized MediaAppWidgetProvider_4x1 getInstance() {
	if (sInstance == null) {
	    sInstance = new MediaAppWidgetProvider_4x1();
	}
	return sInstance;
    }

    @Override
    public void onEnabled(Context context) {
	super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	// Every handled branch except shutdown redraws from saved preferences through onUpdate, so
	// saved state is the source whenever no service call is involved.
	String action = intent.getAction();
	Log.d("actions", "   "+ action);

	if (action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")
		|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

	    // Passing null manager and ids is fine because onUpdate ignores both and redraws every
	    // instance.
	    onUpdate(context, null, null);

	} else if (action.equals(Intent.ACTION_SHUTDOWN)) {

	    SharedPreferences widgetSP = context.getSharedPreferences(
		    "widgetSP", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = widgetSP.edit();
	    // Clearing "init" makes the next updateUI show the play icon rather than pause, whatever
	    // "playing" still holds.
	    editor.putBoolean("init", false);
	    editor.commit();

	} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
	    // A finished scan or an unmounted card can change whether the saved track id still
	    // resolves, which updateUI checks.
	    onUpdate(context, null, null);

	}else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	    onUpdate(context, null, null);
	}

	else if (action.equals("com.maven.player3.playstatechanged") ||
		action.equals("com.maven.player3.shuffle_and_repeat_changed")) {
	    onUpdate(context, null, null);// widget update
	} else {
	    // Other actions, such as deletion or enabling, fall through to the base class dispatch.
	    super.onReceive(context, intent);
	}
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
	super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	    int[] appWidgetIds) {
	// The system-supplied ids are ignored; updateUI looks up all ids for this provider itself.
	updateUI(context);

    }

    private void pushUpdate(Context context, int[] appWidgetIds,
	    RemoteViews views) {
	// Update specific list of appWidgetIds if given, otherwise default to
	// all
	final AppWidgetManager gm = AppWidgetManager.getInstance(context);
	// With null ids, the ComponentName overload updates every instance of this provider class, the
	// case both performUpdate callers use.
	if (appWidgetIds != null) {
	    gm.updateAppWidget(appWidgetIds, views);
	} else {
	    gm.updateAppWidget(new ComponentName(context, this.getClass()),
		    views);
	}
    }

    private boolean hasInstances(Context context) {
	AppWidgetManager appWidgetManager = AppWidgetManager
		.getInstance(context);
	ComponentName provider = new ComponentName(context, getClass());
	// An empty array means no widget is placed, so callers skip building views.
	int[] mWidgets = appWidgetManager.getAppWidgetIds(provider); // if no
	// widget,
	// no data!
	return (mWidgets.length > 0);
    }

    /*
     * Refresh the widgets when the track metadata or play state changes.
     */
    public void notifyChange(PlaybackService service, String what) {

	// Other notifications, such as repeat or shuffle changes from the service, do not redraw here;
	// those come through onReceive instead.
	if (hasInstances(service)) {
	    if ("com.maven.player3.metachanged".equals(what)
		    || "com.maven.player3.playstatechanged".equals(what)) {
		performUpdate(service, null);
	    }
	}

    }

    public void setWidgetBackgroundColor(WidgetBGSettingActivity activity,
	    int mRed, int mGreen, int mBlue, int mAlpha) {
	// The four values are kept in fields only so performUpdate can build the colour preview below.
	red = mRed;
	green = mGreen;
	blue = mBlue;
	alpha = mAlpha;

	if (hasInstances(activity)) {
	    performUpdate(activity, null);
	}

    }

    public void performUpdate(WidgetBGSettingActivity activity, int[] appWidgetIds) {
	// The SaveModule built here is over the "SaveModule" preferences file, not the default
	// preferences read by updateUI.
	saveModule = new SaveModule(activity.getSharedPreferences(
		"SaveModule", Context.MODE_PRIVATE));
	RemoteViews views = new RemoteViews(activity.getPackageName(),
		R.layout.album_appwidget_4x1);
	// Only the background colour is set on these views, so the first push carries the colour
	// alone.
	views.setInt(R.id.title_appwidget_4x1, "setBackgroundColor",
		Color.argb(alpha, red, green, blue));

	pushUpdate(activity, appWidgetIds, views);
	// Those views held only the colour: the rest is drawn again from the saved state.
	updateUI(activity);

    }

    /*
     * Rebuild the widget from the state saved in preferences.
     */
    public void updateUI(Context context) {
	RemoteViews views = new RemoteViews(context.getPackageName(),
		R.layout.album_appwidget_4x1);

	// Background color
	SharedPreferences sp = PreferenceManager
		.getDefaultSharedPreferences(context);
	saveModule = new SaveModule(sp);

	// These reads replace whatever setWidgetBackgroundColor stored, so the drawn colour is always
	// the saved one.
	red = saveModule.getWidgetBackground("widgetBGred");
	green = saveModule.getWidgetBackground("widgetBGgreen");
	blue = saveModule.getWidgetBackground("widgetBGblue");
	alpha = saveModule.getWidgetBackground("widgetBGalpha");

	views.setInt(
		R.id.title_appwidget_4x1,
		"setBackgroundColor",
		Color.argb(alpha, red, green, blue));

	SharedPreferences widgetSP = context.getSharedPreferences("widgetSP", Context.MODE_PRIVATE);

	// A value of -1, whether stored or the default when nothing was saved, means no track, which
	// skips the MediaStore lookup and leaves recordCount at 0.
	long id = widgetSP.getLong("id", -1);
	CharSequence artistName = widgetSP.getString("artist", null);
	CharSequence titleName = widgetSP.getString("track", null);
	long albumId = widgetSP.getLong("albumId", -1);
	int playMode = widgetSP.getInt("playmode", -1);
	boolean shuffleMode = widgetSP.getBoolean("shuffleMode", false);
	boolean playing = widgetSP.getBoolean("playing", false);
	boolean init = widgetSP.getBoolean("init", false);

	Cursor cursor = null;
	int recordCount = 0;
	if (id != -1) {
	    // Selects only the _ID column for the saved id. A count of 0 means the file is gone from
	    // the media library, for example after the card was removed, and the widget then behaves
	    // as if nothing is loaded.
	    cursor = MediaUtils.query(context,
		    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		    new String[] { MediaStore.Audio.Media._ID },
		    MediaStore.Audio.Media._ID + "=" + id, null, null);
	    if (cursor != null) {
		recordCount = cursor.getCount();
		cursor.close();
	    }
	}
	CharSequence errorState = null;
	Resources res = context.getResources();

	Bitmap bm = null;
	// Artwork is only fetched at 150 by 150 when both an album id is known and the track still
	// exists.
	if (albumId != -1 && recordCount > 0) {
	    bm = MediaUtils.getArtwork(context, albumId, 150, 150);
	}
	
	// Callers pass null, so a non-null result always means a storage problem or a missing title.
	errorState = getErrorState(res, titleName, errorState);
	
	// Either an error or a missing track hides the title and shows the unknown-album image, even
	// when storage is fine.
	if (errorState != null || recordCount == 0) {
	    views.setViewVisibility(R.id.title_4x1, View.GONE);
	    views.setImageViewResource(R.id.albumart_4x1,
		    R.drawable.albumart_mp_unknown);
	} else {

	views.setViewVisibility(R.id.title_4x1, View.VISIBLE);
	    // Title in white and artist in a second colour, joined by " - "; for example "Song" and
	    // "Band" render as Song - Band.
	    views.setTextViewText(R.id.title_4x1,
		    Html.fromHtml("<font color=#ffffff>" + titleName + 
			                  "</font>" +
			                  " - "  + 
			                  "<font color=#00d5cf>" +
			                  artistName + "</font>"));
	    

	    if (bm != null) {
		views.setImageViewBitmap(R.id.albumart_4x1, bm);
	    } else {
		views.setImageViewResource(R.id.albumart_4x1,
			R.drawable.albumart_mp_unknown);
	    }
	}
	
	views.setImageViewResource(R.id.control_play_4x1,
		R.drawable.selector_lockscreen_pause);

	// Values 0 to 3 pick an icon; any other value, including the -1 default when nothing was
	// saved, leaves the layout's own icon.
	switch (playMode) {
	case 1:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_one);
	    break;
	case 2:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_all);
	    break;
	case 0:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_none);
	    break;
	case 3:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_none_list);
	    break;
	}
	    
	if (shuffleMode) {
	    views.setImageViewResource(R.id.btnWidgetShuffleMode_4x1,
		    R.drawable.main_shuffle_on);
	} else {
	    views.setImageViewResource(R.id.btnWidgetShuffleMode_4x1,
		    R.drawable.main_shuffle_off);
	}

	// Pause is shown only when the player was initialized, reports playing, and the track still
	// exists; every other combination shows play.
	if (init) {
	    // Check if playing
	    if (playing && recordCount > 0)
		views.setImageViewResource(R.id.control_play_4x1,
			R.drawable.selector_lockscreen_pause);
	    else
		views.setImageViewResource(R.id.control_play_4x1,
			R.drawable.selector_lockscreen_play);

	} else {
	    views.setImageViewResource(R.id.control_play_4x1,
		    R.drawable.selector_lockscreen_play);
	}

	// With no existing track, the controls open MainActivity instead of sending service commands,
	// since there is nothing to play.
	if (recordCount > 0) {
	    linkButtons(context, views, playing);
	} else {
	    unLinkButtons(context, views, playing);
	}

	final AppWidgetManager gm = AppWidgetManager.getInstance(context);
	// Pushes to the ids found for this class rather than the ids the system passed to onUpdate.
	final int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(
		context, this.getClass()));
	gm.updateAppWidget(appWidgetIds, views);

    }

    /**
     * Update all active widget instances by pushing changes for music service
     */
    public void performUpdate(PlaybackService service, int[] appWidgetIds) {
	Resources res = service.getResources();
	RemoteViews views = new RemoteViews(service.getPackageName(),
		R.layout.album_appwidget_4x1);
	saveModule = new SaveModule(PreferenceManager.getDefaultSharedPreferences(service));
	// Colour is read from the same default preferences as updateUI, so a service-driven redraw
	// keeps the saved colour.
	views.setInt(R.id.title_appwidget_4x1, "setBackgroundColor", Color.argb(saveModule.getWidgetBackground("widgetBGalpha"),
		saveModule.getWidgetBackground("widgetBGred"), saveModule.getWidgetBackground("widgetBGgreen"), saveModule.getWidgetBackground("widgetBGblue")));
	CharSequence titleName = service.getTrackName();
	CharSequence artistName = service.getArtistName();

	CharSequence errorState = null;
	Bitmap bm = service.getAlbumArt();
	
	// Storage state is checked here too, but only the title is hidden on error; album art and
	// buttons are still set from the service.
	errorState = getErrorState(res, titleName, errorState);
	
	
	if (errorState != null) {
	    views.setViewVisibility(R.id.title_4x1, View.GONE);
	} else {

	    views.setViewVisibility(R.id.title_4x1, View.VISIBLE);
	    views.setTextViewText(R.id.title_4x1,
		    Html.fromHtml("<font color=#ffffff>" + titleName + 
			                  "</font>" +
			                  " - "  + 
			                  "<font color=#00d5cf>" +
			                  artistName + "</font>"));
	    // When the service has no bitmap, no art image is set in this branch.
	    if (bm != null) {
		views.setImageViewBitmap(R.id.albumart_4x1, bm);
	    }
	}

	// Check if playing
	boolean playing = service.isPlaying();
	boolean init = service.isInitialized();
	// Unlike updateUI, no MediaStore check is made; the service's own initialized and playing
	// flags decide the icon.
	if (init) {
	    // Check if playing
	    if (playing)
		views.setImageViewResource(R.id.control_play_4x1,
			R.drawable.selector_lockscreen_pause);
	    else
		views.setImageViewResource(R.id.control_play_4x1,
			R.drawable.selector_lockscreen_play);

	} else {
	    views.setImageViewResource(R.id.control_play_4x1,
		    R.drawable.selector_lockscreen_play);
	}

	// Set play mode image
	int playMode = service.getPlayMode();
	boolean shuffleMode = service.getShuffleMode();

	switch (playMode) {
	case 1:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_one);
	    break;
	case 2:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_all);
	    break;
	case 0:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_none);
	    break;
	case 3:
	    views.setImageViewResource(
		    R.id.btnWidgetPlayMode_4x1,
		    R.drawable.main_loop_none_list);
	    break;
	}

	if (shuffleMode) {
	    views.setImageViewResource(R.id.btnWidgetShuffleMode_4x1,
		    R.drawable.main_shuffle_on);
	} else {
	    views.setImageViewResource(R.id.btnWidgetShuffleMode_4x1,
		    R.drawable.main_shuffle_off);
	}

	// Link actions buttons to intents
	linkButtons(service, views, playing);
	// Null ids make pushUpdate update every instance of this provider.
	pushUpdate(service, appWidgetIds, views);
    }

    // Method to check external state
    private CharSequence getErrorState(Resources res,
	    CharSequence titleName, CharSequence errorState) {
	// MEDIA_SHARED and MEDIA_UNMOUNTED give the busy text, MEDIA_REMOVED the missing-card text;
	// any other state, such as mounted, falls through to the playlist check.
	String status = Environment.getExternalStorageState();
	// 외부 저장소가 Busy 상태 또는 USB 연결 상태인지 체크
	if (status.equals(Environment.MEDIA_SHARED)
		|| status.equals(Environment.MEDIA_UNMOUNTED)) {
	    errorState = res.getText(R.string.sdcard_busy_title_nosdcard);

	} else if (status.equals(Environment.MEDIA_REMOVED)) {
	    // 외부 저장소 없음
	    errorState = res.getText(R.string.sdcard_missing_title_nosdcard);
	} else {
	    // 일반적인 상태
	    // 재생 목록이 없는 경우
	    if (titleName == null) {
		errorState = res.getText(R.string.emptyplaylist);
	    }
	}
	// If no branch assigned, the errorState argument is returned unchanged.
	return errorState;
    }

    /**
     * Link up the widget buttons to the playback service using PendingIntents.
     */
    private void linkButtons(Context context, RemoteViews views,
	    boolean playerActive) {
	// Connect up various buttons and touch events
	Intent intent;
	PendingIntent pendingIntent;

	final ComponentName serviceName = new ComponentName(context,
		PlaybackService.class);

	// Tapping the title or album area opens MainActivity.
	intent = new Intent(context, MainActivity.class);
	pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.title_widget_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.album_widget_4x1, pendingIntent);
	    
	//for back change button
	intent = new Intent("com.maven.player3.musicservicecommand.widget");
	intent.setComponent(serviceName);
	intent.putExtra("what", "widget_action_back_change");
	// The view id is used as the request code. With flags 0, an existing matching PendingIntent is
	// reused with the extras it was first created with.
	pendingIntent = PendingIntent.getService(context, R.id.back_change_4x1, intent, 0);
	views.setOnClickPendingIntent(R.id.back_change_4x1, pendingIntent);

	// Each service command is an explicit intent to PlaybackService told apart by its action
	// string, so request code 0 can be shared without the intents matching each other.
	intent = new Intent("com.maven.player3.musicservicecommand.togglepause");
	intent.setComponent(serviceName);
	pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.control_play_4x1, pendingIntent);

	intent = new Intent("com.maven.player3.musicservicecommand.next");
	intent.setComponent(serviceName);
	pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.control_next_4x1, pendingIntent);

	intent = new Intent("com.maven.player3.musicservicecommand.prev");
	intent.setComponent(serviceName);
	pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.control_prev_4x1, pendingIntent);

	// Play Modes
	intent = new Intent("com.maven.player3.musicservicecommand.playmode");
	intent.setComponent(serviceName);
	pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.btnWidgetPlayMode_4x1, pendingIntent);

	intent = new Intent(
		"com.maven.player3.musicservicecommand.shufflemode");
	intent.setComponent(serviceName);
	pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.btnWidgetShuffleMode_4x1,
		pendingIntent);

    }

    private void unLinkButtons(Context context, RemoteViews views,
	    boolean playerActive) {
	// Connect up various buttons and touch events
	Intent intent;
	PendingIntent pendingIntent;

	ComponentName serviceName = new ComponentName(context,
		PlaybackService.class);

	// One activity PendingIntent is reused for every control, so with no track any tap opens
	// MainActivity.
	intent = new Intent(context, MainActivity.class);
	pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	views.setOnClickPendingIntent(R.id.title_widget_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.album_widget_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.control_play_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.control_next_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.control_prev_4x1, pendingIntent);
	// play mode button
	views.setOnClickPendingIntent(R.id.btnWidgetPlayMode_4x1, pendingIntent);
	views.setOnClickPendingIntent(R.id.btnWidgetShuffleMode_4x1, pendingIntent);
	
	//for back change button
	intent = new Intent("com.maven.player3.musicservicecommand.widget");
	intent.setComponent(serviceName);
	intent.putExtra("what", "widget_action_back_change");
	pendingIntent = PendingIntent.getService(context, R.id.back_change_4x1, intent, 0);
	views.setOnClickPendingIntent(R.id.back_change_4x1, pendingIntent);
    }
}
