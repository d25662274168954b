/*
 * Draws a one-row music widget as RemoteViews: background colour, track and artist text, album
 * art, a play or pause image, repeat and shuffle icons, and click targets for the controls.
 * updateUI rebuilds everything from stored state (the "widgetSP" preference file, plus colour
 * values in the default preferences), and every redraw that onReceive starts goes through it.
 * performUpdate(PlaybackService) builds the same views from the live service and is reached
 * through notifyChange. The settings-activity overload pushes a colour first and then calls
 * updateUI. Each path overwrites the shared colour fields or saveModule before using them.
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

public class MediaAppWidgetProvider_5x1 extends AppWidgetProvider {
	
	private SaveModule saveModule;
	
	/**
	 * Background channels fed to Color.argb; updateUI reloads them from the default preferences on
	 * every call, so values set by setWidgetBackgroundColor last only until the next updateUI.
	 */
	private int red, green, blue;
	private int alpha;
	
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate_5x1";

	private static MediaAppWidgetProvider_5x1 sInstance;

	/**
	 * Creates one shared instance on the first call; synchronized so two threads calling at once
	 * cannot create two. Any other instance of this class, such as one created to receive a
	 * broadcast, has its own fields.
	 */
	public static synchronized MediaAppWidgetProvider_5x1 getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider_5x1();
		}
		return sInstance;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	// context : 이벤트가 발생한 어플리케이션 컨텍스트입니다.
	// intent  : 이벤트 종류에 따른, 해당 이벤트의 동작을 제어하기 위한 상태정보를 담고 있습니다.
	@Override
	public void onReceive(Context context, Intent intent) {

		// Get the action for the current intent
		final String action = intent.getAction();
		// Each handled action except shutdown leads to the same full redraw from stored state;
		// shutdown only changes stored state.
		Log.d("actions", "   " + action);
		
		// 위젯 갱신 또는 크기 변경 시 위젯을 리프레쉬 합니다.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
			// Resizing redraws the same way as a regular update; the nulls are harmless because
			// onUpdate ignores its manager and id arguments.
			onUpdate(context, null, null);
			
		} else if(action.equals(Intent.ACTION_SHUTDOWN)){		
			// 전원이 오프 될 때
			SharedPreferences saveSP = context.getSharedPreferences("widgetSP",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = saveSP.edit();
			// With the flag cleared, the next updateUI shows the play image whatever the stored
			// "playing" value says, because updateUI only trusts that value when "init" is true.
			// commit() writes before returning, unlike apply().
			ed.putBoolean("init", false);
			ed.commit();
			
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {			
			// Storage changes can remove the saved song from MediaStore; redrawing lets updateUI's
			// lookup notice this and fall back to the unknown-art layout.
			onUpdate(context, null, null);
			
		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {			
			onUpdate(context, null, null);
		} else if ( action.equals("com.maven.player3.playstatechanged")
				|| action.equals("com.maven.player3.shuffle_and_repeat_changed")) {
			onUpdate(context, null, null);
			
		} else {
			// Other actions, such as deletion or enabling, go to AppWidgetProvider's own dispatch.
			super.onReceive(context, intent);
		}
	}

	// context : 이벤트가 발생한 어플리케이션 컨텍스트입니다.
	// appWidgetIds : 삭제된 위젯들의 id 값입니다.
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	// context : 이벤트가 발생한 어플리케이션 컨텍스트입니다.
	// 저장된 상태 정보로 위젯을 리프레쉬 합니다.
	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Rebuilds every placed widget from stored state, whatever ids are passed; onReceive
		// relies on this when it passes null for both arguments.
		updateUI(context);
	}

	private void pushUpdate(Context context, int[] appWidgetIds,
			RemoteViews views) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// With null ids, every widget of this provider class is updated through its ComponentName;
		// otherwise only the given ids are updated.
		if (appWidgetIds != null)
			gm.updateAppWidget(appWidgetIds, views);
		else
			gm.updateAppWidget(new ComponentName(context, getClass()), views);
	}

	private boolean hasInstances(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// An empty array means no widget of this provider class is placed, so callers skip
		// building views.
		int[] mAppWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context, getClass()));
		return (mAppWidgetIds.length > 0);
	}

	/**
	 * Only meta changes and play-state changes cause a redraw; any other value of what is ignored.
	 * Both pass null ids, so every placed widget gets the live-service views.
	 */
	public void notifyChange(final PlaybackService service, final String what) {
		if (hasInstances(service)) {
			if ("com.maven.player3.metachanged".equals(what)) {
				performUpdate(service, null);
			} else if ("com.maven.player3.playstatechanged".equals(what)) {
				performUpdate(service, null);
			}
		}
	}
	/**
	 * Stores the channels and, if a widget is placed, redraws it; Color.argb expects each channel
	 * in 0..255.
	 */
	public void setWidgetBackgroundColor(final WidgetBGSettingActivity activity, int r, int g, int b, int a) {		
		red = r;
		green = g;
		blue = b;
		alpha = a;
		
		if (hasInstances(activity)) {
			performUpdate(activity, null);
		}
	}

	/**
	 * The colour pushed here comes from the fields, but updateUI then reloads those fields from
	 * the default preferences, so the colour left on screen is the stored one.
	 */
	public void performUpdate(final WidgetBGSettingActivity activity,
			final int[] appWidgetIds) {		
		saveModule = new SaveModule(
				activity.getSharedPreferences("SaveModule", Context.MODE_PRIVATE));
		
		RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.album_appwidget_5x1);
		// Example: alpha 128, red 255, green 0, blue 0 gives 0x80FF0000, a half-transparent red,
		// applied by calling setBackgroundColor on the title container.
		views.setInt(R.id.title_appwidget_5x1, "setBackgroundColor", Color.argb(alpha, red, green, blue));
		
		pushUpdate(activity, appWidgetIds, views);
		// Those views held only the colour: the rest is drawn again from the saved state.
		updateUI(activity);
	}

	/**
	 * Builds a complete view from stored state without asking the service and sends it to all
	 * placed widgets. The saved song id is checked against MediaStore. If that song no longer
	 * exists (count 0), the title is hidden, the unknown art and the play image are shown, and the
	 * controls open MainActivity.
	 */
	public void updateUI(final Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.album_appwidget_5x1);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		saveModule = new SaveModule(pref);
		
		red = saveModule.getWidgetBackground("widgetBGred");
		green = saveModule.getWidgetBackground("widgetBGgreen");
		blue = saveModule.getWidgetBackground("widgetBGblue");
		alpha = saveModule.getWidgetBackground("widgetBGalpha");
		
		views.setInt(R.id.title_appwidget_5x1, "setBackgroundColor", Color.argb(alpha, red, green, blue));	
		
		Bitmap bm = null;
	
		SharedPreferences saveSP = context.getSharedPreferences("widgetSP",
				Context.MODE_PRIVATE);

		// Defaults mark missing data: -1 for the ids and the play mode, null for text, and false
		// for the flags, so an empty file reads as nothing loaded and not playing.
		long song_id = saveSP.getLong("id", -1);
		CharSequence artist = saveSP.getString("artist", null);
		CharSequence track = saveSP.getString("track", null);
		long album_id = saveSP.getLong("albumId", -1);
		int playmode = saveSP.getInt("playmode", -1);
		boolean shufflemode = saveSP.getBoolean("shuffleMode", false);
		boolean isplaying = saveSP.getBoolean("playing", false);
		boolean isinitialized = saveSP.getBoolean("init", false);

		int count = 0;
		
		// count becomes the number of MediaStore rows with this _id, so 0 means the song is gone
		// or no cursor came back; an id of -1 skips the query and leaves count at 0.
		if (song_id != -1) {
			Cursor prfCursor = MediaUtils.query(context,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { "_id" },
					MediaStore.Audio.Media._ID + "=" + song_id, null, null);
			if (prfCursor != null) {
				count = prfCursor.getCount();
				prfCursor.close();
			}
		}

		CharSequence errorState = null;
		Resources res = context.getResources();
		
		// 앨범아트를 가져오지 못하면 리소스의 그림(unKnown Art)을 사용하도록 합니다.
		// bm는 위에서 선언과 동시에 null로 초기화 됬으므로 따로 할당하거나 하지는 않았습니다.
		if ((album_id != -1) && (count > 0))
			bm = MediaUtils.getArtwork(context, album_id, 180, 180);
		
		// Starting from null, errorState stays null unless storage is busy or missing, or no track
		// name is stored.
		errorState = getErrorState(res, track, errorState);

		// 현재 재생중인 곡이 없거나, 에러가 있을경우는 앨범아트도 기본 유니크 그림으로 치환합니다.
		if ((errorState != null) || (count == 0)) {
			// Also reached when storage and track name are fine but count is 0, for example when
			// the saved song was later removed from MediaStore.
			views.setViewVisibility(R.id.title_5x1, View.GONE);
			views.setImageViewResource(R.id.albumart_5x1,
					R.drawable.albumart_mp_unknown);
		} else {
			// 가수, 트랙명은 뷰 ID로 텍스트만 업데이트 해주면 되고, 앨범 아트는 이미지 뷰 ID와 함께 비트맵을 업데이트 해 주면됩니다.
			// 비트맵이 null이 아니면(디비에서 가져온 비트맵이다.) 정상적으로 이미지 뷰에 비트맵을 업데이트 하고, 비트맵이 널(null)이면
			// 준비된 기본 그림을 삽입합니다.
			views.setViewVisibility(R.id.title_5x1, View.VISIBLE);

			// fromHtml turns the two font tags into colour spans, so track and artist get
			// different text colours within one view.
			views.setTextViewText(R.id.title_5x1, Html
					.fromHtml("<font color=#ffffff>" + track
							+ "</font>"
							+ " - "
							+ "<font color=#00d5cf>" + artist + "</font>"));
			
			if (bm != null)
				views.setImageViewBitmap(R.id.albumart_5x1, bm);
			else
				views.setImageViewResource(R.id.albumart_5x1,
						R.drawable.albumart_mp_unknown);
		}

		// 재생버튼을 먼저 리프레쉬 해 줍니다.
		views.setImageViewResource(R.id.control_play_5x1,
				R.drawable.selector_lockscreen_pause);

		// Play modes 0 to 3 each choose a repeat icon; the default -1 or any other value matches
		// no case, so the button keeps the image from the freshly inflated layout.
		switch (playmode) {
		case 0:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_none);
			break;
		case 1:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_one);
			break;
		case 2:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_all);
			break;
		case 3:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_none_list);
			break;
		}

		// A missing preference reads as false and shows the off icon.
		if (shufflemode)
			views.setImageViewResource(R.id.btnWidgetShuffleMode_5x1,
					R.drawable.main_shuffle_on);
		else
			views.setImageViewResource(R.id.btnWidgetShuffleMode_5x1,
					R.drawable.main_shuffle_off);

		// Every branch here replaces the pause image set above, so this check alone decides the
		// button: pause needs init true, playing true and count > 0. Example: init true, playing
		// true, count 0 shows play.
		if (isinitialized) {
			if (isplaying && count > 0)
				views.setImageViewResource(R.id.control_play_5x1,
						R.drawable.selector_lockscreen_pause);
			else
				views.setImageViewResource(R.id.control_play_5x1,
						R.drawable.selector_lockscreen_play);
		} else
			views.setImageViewResource(R.id.control_play_5x1,
					R.drawable.selector_lockscreen_play);
		
		// With no existing song, unLinkButtons points every control at MainActivity instead of a
		// service command; the background-colour button keeps its service intent in both cases.
		if (count > 0)
			linkButtons(context, views, isplaying);
		else
			unLinkButtons(context, views, isplaying);
		// 만들어진 리모트 뷰에 적용된 ui를 위젯 매니저를 통해 갱신시켜 줍니다.
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// Sends to every placed widget of this class, like pushUpdate with null ids.
		gm
				.updateAppWidget(gm.getAppWidgetIds(new ComponentName(context,
						getClass())), views);
	}

	/**
	 * This is the live path. The background colour comes from the preferences, as in updateUI,
	 * and the art is set only when the service returns a bitmap.
	 */
	public void performUpdate(final PlaybackService service,
			final int[] appWidgetIds) {
		Resources res = service.getResources();
		RemoteViews views = new RemoteViews(service.getPackageName(),
				R.layout.album_appwidget_5x1);
		saveModule = new SaveModule(PreferenceManager.getDefaultSharedPreferences(service));
		// This path reads the colours straight from the preferences and leaves the red, green,
		// blue and alpha fields untouched.
		views.setInt(R.id.title_appwidget_5x1, "setBackgroundColor", Color.argb(saveModule.getWidgetBackground("widgetBGalpha"),
				saveModule.getWidgetBackground("widgetBGred"), saveModule.getWidgetBackground("widgetBGgreen"), saveModule.getWidgetBackground("widgetBGblue")));
		CharSequence track = null;
		CharSequence artist = null;
		Bitmap bm = null;

		track = service.getTrackName();
		artist = service.getArtistName();
		bm = service.getAlbumArt();

		CharSequence errorState = null;

		errorState = getErrorState(res, track, errorState);

		// 에러가 있을경우 제목을 숨깁니다.
		if (errorState != null) {			
			// The art view is left alone here. Unlike updateUI, there is no MediaStore check, so
			// any non-null track name with usable storage shows the title.
			views.setViewVisibility(R.id.title_5x1, View.GONE);
		} else {
			// 가수, 트랙명은 뷰 ID로 텍스트만 업데이트 해주면 되고, 앨범 아트는 이미지 뷰 ID와 함께 비트맵을 업데이트 해 주면됩니다.
			// 비트맵이 null이 아닐 때만 이미지 뷰에 비트맵을 업데이트 합니다.
			views.setViewVisibility(R.id.title_5x1, View.VISIBLE);

			views.setTextViewText(R.id.title_5x1,
					Html.fromHtml("<font color=#ffffff>" + track + "</font>"
							+ " - " + "<font color=#00d5cf>" + artist + "</font>")); 

			if (bm != null) {
				views.setImageViewBitmap(R.id.albumart_5x1, bm);
			}
		}

		boolean isplaying = service.isPlaying();
		boolean isinitialized = service.isInitialized();

		// Pause shows only when the service reports both initialized and playing.
		if (isinitialized) {
			if (isplaying)
				views.setImageViewResource(R.id.control_play_5x1,
						R.drawable.selector_lockscreen_pause);
			else
				views.setImageViewResource(R.id.control_play_5x1,
						R.drawable.selector_lockscreen_play);
		} else
			views.setImageViewResource(R.id.control_play_5x1,
					R.drawable.selector_lockscreen_play);

		int playmode = service.getPlayMode();
		boolean shufflemode = service.getShuffleMode();

		switch (playmode) {
		case 0:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_none);
			break;
		case 1:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_one);
			break;
		case 2:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_all);
			break;
		case 3:
			views.setImageViewResource(R.id.btnWidgetPlayMode_5x1,
					R.drawable.main_loop_none_list);
			break;
		}

		if (shufflemode)
			views.setImageViewResource(R.id.btnWidgetShuffleMode_5x1,
					R.drawable.main_shuffle_on);
		else
			views.setImageViewResource(R.id.btnWidgetShuffleMode_5x1,
					R.drawable.main_shuffle_off);

		// Buttons are always wired to service commands on this path, even when errorState is set.
		linkButtons(service, views, isplaying);
		// 만들어진 리모트 뷰에 적용된 ui를 위젯 매니저를 통해 갱신시켜 줍니다.
		pushUpdate(service, appWidgetIds, views);
	}

	// 외부 저장소 상태와 트랙 유무를 확인하여 에러 메세지를 반환합니다. 
	private CharSequence getErrorState(Resources res, CharSequence track,
			CharSequence errorState) {
		// Storage state is checked before the track. Shared or unmounted gives the busy message,
		// and removed gives the missing message. Only in any other storage state does a null track
		// give the empty-playlist message; otherwise the passed-in value is returned unchanged.
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			errorState = res.getText(R.string.sdcard_busy_title_nosdcard);
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			errorState = res.getText(R.string.sdcard_missing_title_nosdcard);
		} else if (track == null) {
			errorState = res.getText(R.string.emptyplaylist);
		}
		return errorState;
	}

	private void linkButtons(Context context, RemoteViews views,
			boolean isPlaying) {
		PendingIntent pendingIntent;
		Intent intent;
		// Each service intent below names PlaybackService explicitly and uses its own action.
		// PendingIntent identity compares action and component but not extras, so all of them can
		// share request code 0 and still stay separate.
		ComponentName myService = new ComponentName(context,
				PlaybackService.class);

		intent = new Intent(context, MainActivity.class);
		// Both the text area and the album area open MainActivity through this one PendingIntent.
		pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, 0 /* no flags */);

		// 텍스트와 앨범아트 레이아웃 영역 선택시 런쳐 실행
		views.setOnClickPendingIntent(R.id.title_widget_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.album_widget_5x1, pendingIntent);
		
		// 위젯 배경색 변경 설정
		intent = new Intent("com.maven.player3.musicservicecommand.widget");
		intent.setComponent(myService);
		intent.putExtra("what", "widget_action_back_change");
		// The view id serves as the request code. With no flags, an existing matching
		// PendingIntent is reused and keeps its original extras.
		pendingIntent = PendingIntent.getService(context, R.id.back_change_5x1,
				intent, 0 /* no flags */) ;
		views.setOnClickPendingIntent(R.id.back_change_5x1, pendingIntent);

		// 재생, 일시정지 토글 버튼
		intent = new Intent("com.maven.player3.musicservicecommand.togglepause");
		intent.setComponent(myService);
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
				intent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.control_play_5x1, pendingIntent);
		
		// 다음 곡 버튼
		intent = new Intent("com.maven.player3.musicservicecommand.next");
		intent.setComponent(myService);
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
				intent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.control_next_5x1, pendingIntent);
		
		// 이전 곡 버튼
		intent = new Intent("com.maven.player3.musicservicecommand.prev");
		intent.setComponent(myService);
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
				intent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.control_prev_5x1, pendingIntent);
		
		// 플레이 모드 설정 버튼
		intent = new Intent("com.maven.player3.musicservicecommand.playmode");
		intent.setComponent(myService);
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
				intent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.btnWidgetPlayMode_5x1, pendingIntent);
		
		// 셔플 모드 설정 버튼
		intent = new Intent("com.maven.player3.musicservicecommand.shufflemode");
		intent.setComponent(myService);
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
				intent, 0 /* no flags */);
		views.setOnClickPendingIntent(R.id.btnWidgetShuffleMode_5x1, pendingIntent);
	}

	/**
	 * Used when the saved song is missing. The text, the art and every playback control open
	 * MainActivity rather than sending a command.
	 */
	private void unLinkButtons(Context context, RemoteViews views,
			boolean isPlaying) {
		PendingIntent pendingIntent;
		ComponentName someService = new ComponentName(context,
				PlaybackService.class);
		
		Intent intent = new Intent(context, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, 0 /* no flags */);

		views.setOnClickPendingIntent(R.id.title_widget_5x1 , pendingIntent);
		views.setOnClickPendingIntent(R.id.album_widget_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.control_play_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.control_next_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.control_prev_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.btnWidgetPlayMode_5x1, pendingIntent);
		views.setOnClickPendingIntent(R.id.btnWidgetShuffleMode_5x1, pendingIntent);
		
		intent = new Intent("com.maven.player3.musicservicecommand.widget");
		intent.setComponent(someService);
		intent.putExtra("what", "widget_action_back_change");
		// Same action, component and request code as in linkButtons, so both methods yield the
		// same PendingIntent for the colour button.
		pendingIntent = PendingIntent.getService(context, R.id.back_change_5x1,
				intent, 0 /* no flags */) ;
		views.setOnClickPendingIntent(R.id.back_change_5x1, pendingIntent);
	}
}
