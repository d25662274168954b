/*
 * Shows the device's music artists in a grid and lets the user browse, play, queue, add to
 * playlists or delete each artist's songs. queryArtists builds a MediaStore query that groups
 * audio rows by artist id with distinct album and song counts, narrowed by the search word and
 * optionally by folders chosen in preferences. The result reaches the grid through the adapter's
 * query handler and onCursorLoaded, which also restores a saved scroll position. onResume reloads
 * the skin, rebuilds the custom menu, applies orientation and immersive settings and registers
 * receivers that onPause and onDestroy remove again. The grid scroll position, search word and
 * adapter are carried between instances through preferences, static fields and the retained
 * non-configuration instance.
 */
package com.maven.list;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.maven.InfoClass.CompanyInfoActivity;
import com.maven.InfoClass.SettingsActivity;
import com.maven.menu.MenuActionListener;
import com.maven.menu.MenuEntry;
import com.maven.menu.MenuManager;
import com.maven.etc.AppConfig;
import com.maven.etc.NewFunctionNoticeDialogActivity;
import com.maven.player3.MediaButtonReceiver;
import com.maven.player3.PlaybackService;
import com.maven.player3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Acts as its own service connection, grid click and context menu listener, and menu callback; the
 * helper listeners, receivers and handlers are given this instance so they can call back into it.
 */
public class ArtistAlbumBrowserActivity extends Activity implements ServiceConnection, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, MenuActionListener, ActivityCallbacks
{
	// List定数
	private static final int maxResults = 15;
	/**
	 * Grid position to restore when the next cursor arrives, or -1 when none is pending; being
	 * static it outlives the instance, is set from preferences in onCreate and is reset to -1 by
	 * onCursorLoaded after use.
	 */
	private static int savedFirstPosition = -1;
	/**
	 * Top offset of the first visible grid child, recorded in onDestroy.
	 */
	private static int savedScrollTop = -1;
	/**
	 * Starts as the external storage root and is replaced in onResume by the selectFolderPath
	 * preference.
	 */
	public static String selectFolderPath = "" + Environment.getExternalStorageDirectory();
	/**
	 * Package whose resources supply the skin; onResume sets it from the skin_select preference
	 * and falls back to this app's own package when the chosen one is not installed.
	 */
	public static String skinPackage;
	
	private ArrayList recentItems;
	
	EditText searchEdit;
	ImageView searchCancelButton;
	InputMethodManager inputMethodManager;
	ImageView menuButton;
	
	//プレイリスト追加ダイアログへの子の受け渡しに使う変数
	private String selectedArtistId;
	/**
	 * Both values come from the long-pressed grid item in onCreateContextMenu and are read later
	 * by the context menu actions and the playlist result; the id is also saved under the key
	 * selectedalbum.
	 */
	private String selectedArtistName;
	
	private String lastArtistName;
	Cursor cursor;
	private String artistName;
	
	/**
	 * Set by onRetainNonConfigurationInstance so that onDestroy leaves the cursor open for the
	 * next instance, which takes over the adapter.
	 */
	private boolean isRetainingConfig;
	public ArtistAlbumAdapter adapter;
	/**
	 * Column read as the row id when an item is tapped in multi-select mode.
	 */
	int idColumn;
	/**
	 * Screen width divided by columnCount, worked out in onCreate.
	 */
	int itemWidth;
	
	private ServiceToken serviceBinder;
	private Display display;
	private SharedPreferences preferences;
	private final BroadcastReceiver rescanReceiver;
	
	View.OnClickListener nowPlayingListener;
	private ImageView nowPlayButton;
	private ImageView nowPlayAlbumArt;
	ImageView nowPlayingIcon;
	
	LinearLayout nowPlayingLayout;
	private BitmapDrawable defaultAlbumArt;
	private int albumArtWidth;
	private int albumArtHeight;
	
	public MenuManager menuManager;
	Menu contextMenu;
	private float listItemWidth;
	private float listItemHeight;
	int lineHeightDiff;
	
	// UI関係
	TextView songTab;
	TextView albumTab;
	TextView folderTab;
	TextView artistTab;
	TextView playlistTab;
	TextView artistText;
	TextView titleText;
	
	LinearLayout rootLayout;
	/**
	 * These ids are final fields with constant initializers, which makes them compile-time
	 * constants that onMenuItemSelected can use as switch labels.
	 */
	public final int settingsMenuId = 1;
	public final int multiSelectMenuId = 2;
	public final int rescanMenuId = 3;
	public final int infoMenuId = 4;
	public final int exitMenuId = 5;
	public final int menuItemSix = 6;
	boolean serviceStarted;
	private boolean firstRun;
	boolean artistNone;
	boolean isUnknownArtist;
	private LinearLayout searchLayout;
	private LinearLayout nowPlayLayout;
	private TextView mainTitleView;
	private ImageView openSearchButton;
	boolean searchMode;
	private LinearLayout mainTitleLayout;
	private boolean selectFolderEnabled;
	int columnCount;
	
	// Skin関係変数
	private String currentSkin;
	private String previousSkin;
	boolean skinLoaded;
	private Resources skinResources;
	
	// Skinが指定する色情報
	private LinearLayout artistTabStrip;
	int line1Color;
	int line2Color;
	private TabWidget buttonBar;
	private String menuBgColor;
	
	// Skinが指定するメニュー関係Drawable
	private Drawable settingIcon;
	private Drawable settingIconSelected;
	private Drawable multiIcon;
	private Drawable multiIconSelected;
	private Drawable rescanIcon;
	private Drawable rescanIconSelected;
	private Drawable searchIcon;
	private Drawable searchIconSelected;
	private Drawable infoIcon;
	private Drawable infoIconSelected;
	private Drawable exitIcon;
	private Drawable exitIconSelected;
	// Skinが指定する曲一覧関係Drawable
	private Drawable unknownAlbumArt;
	private Drawable unknownAlbumArtList;
	Drawable playingIndicator;
	private Drawable playButtonIcon;
	private Drawable pauseButtonIcon;
	Drawable expanderIcon;
	Drawable fallbackAlbumArt;
	private String orientationPref;
	
	// 変化検知系
	private String listSelectValue;
	private String listSelectPref;
	SharedPreferences defaultPrefs;
	
	int pendingPosition;
	public int selectedPosition;
	public int firstVisibleItem;
	public int visibleItemCount;
	public boolean isScrolling;
	public boolean isFlinging;
	boolean playing;
	private PlaybackPoller pollerThread;

	boolean isForeground;
	Stack backStack;
	Stack forwardStack;
	
	// 複数選択に関わる変数
	public HashMap selectedItems;
	GridView artistGridView;
	private GridView albumGridView;
	private boolean[] checkedItems;
	TabWidget multiselectBar;
	private boolean multiselectMode;
	public boolean hasSelection;
	public int selectionCount;
	Drawable libraryCheckIcon;
	
	private TextView multiselectTab;
	private TextView multiplayTab;
	private TextView multiaddTab;
	private TextView multideleteTab;
	private TextView multishareTab;
	
	// 検索ワードの状態を記憶するために使う変数
	String searchWord;
	
	private ArrayList queuedItems;
	private AudioManager audioManager;
	private ComponentName mediaButtonComponent;
	Stack navStack;
	
	private SharedPreferences newFeaturePrefs;           //保存用のSharedPreferencesオブジェクト
	private final String newFeaturePrefsName = "SPF_NewFunctionNoticeDialogActivity"; //プリファレンスの名前定義
	private final int noticeMode = 0;                    //プリファレンスの読み書きモード
	private final String neverShowKey = "SPF_NewFunctionNoticeDialogActivity_keyNeverShow01";
	                                                     //「次回以降、表示しない」チェックボックス状態格納用の変数
	private boolean neverShowNotice;
	protected Object lock;

	View.OnClickListener menuClickListener;
	private BroadcastReceiver playStateReceiver;
	
	// TextWatcher 検索イベントクラス
	private TextWatcher searchTextWatcher;
	
	// 検索キャンセルボタン
	private View.OnClickListener cancelSearchListener;
	
	Handler scanStateHandler;
	MediaScannerConnection.MediaScannerConnectionClient scanConnectionClient;
	MediaScannerConnection mediaScanner;
	
	// 複数選択タブ
	private View.OnClickListener multiselectTabListener;
	Handler scanHandler;
	private BroadcastReceiver metaChangedReceiver;
	private BroadcastReceiver scanReceiver;
	private BroadcastReceiver exitReceiver;

	Handler delayedRefreshHandler;
	/**
	 * Starts true and is cleared when a delete result comes back cancelled.
	 */
	private boolean refreshPending;
	ArtistAlbumBrowserActivity browserInstance;
	/**
	 * Set when a delete is cancelled so that the next onResume skips refreshNowPlaying; onResume
	 * clears it again straight after, so only one refresh is skipped.
	 */
	boolean skipRefresh;
	
	/**
	 * Creates the listeners, receivers and handlers before onCreate registers them. scanHandler
	 * and delayedRefreshHandler are separate ScanHandler objects, and scanReceiver and
	 * rescanReceiver separate ScanReceiver objects, so registering or unregistering one of a pair
	 * leaves the other alone.
	 */
	public ArtistAlbumBrowserActivity()
	{
		firstRun = true;
		selectFolderEnabled = false;
		// Skin関係変数
		currentSkin = null;
		previousSkin = null;
		skinLoaded = false;
		orientationPref = null;
		
		// 変化検知系
		listSelectValue = null;
		listSelectPref = null;
		
		pendingPosition = 0;
		searchWord = "";
		
		audioManager = null;
		mediaButtonComponent = null;
		navStack = new Stack();
		
		this.newFeaturePrefs = null;
		this.neverShowNotice = false;
		this.lock = new Object();
		
		nowPlayingListener = new NowPlayClickListener(this);
		menuClickListener = new MenuButtonListener(this);
		playStateReceiver = new PlayStateReceiver(this);
		searchTextWatcher = new SearchTextWatcher(this);
		cancelSearchListener = new CancelSearchClickListener(this);
		scanStateHandler = new ScanStateHandler(this);
		scanConnectionClient = new MediaScannerClient(this);
		multiselectTabListener = new MultiSelectClickListener(this);
		
		scanHandler = new ScanHandler(this);
		metaChangedReceiver = new MetaChangedReceiver(this);
		scanReceiver = new ScanReceiver(this);
		exitReceiver = new ExitReceiver(this);
		
		delayedRefreshHandler = new ScanHandler(this);
		refreshPending = true;
		rescanReceiver = new ScanReceiver(this);
		queuedItems = new ArrayList();
		browserInstance = null;
		skipRefresh = false;
	}
	
	/**
	 * Builds the artist query over the audio table: one row per artist id carrying the distinct
	 * album and song counts. With a query handler it starts an asynchronous query and returns
	 * null, and the rows come back through that handler; with a null handler it queries
	 * synchronously and returns the cursor. A non-empty artistIdForArtist is added to the URI as
	 * the encoded filter parameter.
	 */
	final Cursor queryArtists(AsyncQueryHandler async, String artistIdForArtist, String searchFilter)
	{
		Uri artistMedia;
		Cursor ret = null;
		// 重複回避したAlbum数カウントのため、GROUP BYとCOUNT-clauseを使っている
		String[] ccols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ARTIST, "COUNT(DISTINCT(album)) AS count", "COUNT(DISTINCT(_id)) AS count_song" };
		
		// The artist rows are built from the media table rather than an artist table so the where
		// clause can test file paths and the counts can be computed per artist.
		artistMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		if (!TextUtils.isEmpty(artistIdForArtist))
		{
			artistMedia = artistMedia.buildUpon().appendQueryParameter("filter", Uri.encode(artistIdForArtist)).build();
		}
		
		// 検索ワード中の引用符はエスケープする
		String escapedFilter = searchFilter != null ? searchFilter.replace("\"", "\"\"") : null;
		
		// Rows with an empty artist are dropped. With the empty search word the LIKE pattern is
		// %%, which keeps every remaining artist, while a null filter would become the text null.
		StringBuilder where = new StringBuilder();
		where.append("artist != \"\"");
		where.append(" AND artist LIKE \"%" + escapedFilter + "%\"");
		
		// The folder restriction is read from default preferences on every query: isSelectFolder
		// switches it on and countSelect gives how many selectPathN keys follow, starting at
		// selectPath0.
		selectFolderEnabled = defaultPrefs.getBoolean("isSelectFolder", false);
		int selectFolderCount = defaultPrefs.getInt("countSelect", 0);

		if (selectFolderEnabled)
		{
			if (selectFolderEnabled && selectFolderCount != 0)
			{
				// Each folder adds a pair: the path must occur in _data, and it must equal
				// rtrim(_data,_display_name). SQLite's rtrim strips trailing characters that
				// appear anywhere in the file name, stopping at the last slash because file names
				// hold none, so the stored path must match the file's directory including that
				// slash and files in subfolders are left out.
				String path0 = defaultPrefs.getString("selectPath0", null);
				String quotedPath0 = "\"" + path0 + "\"";
				
				where.append(" AND ( _data LIKE \"%" + path0 + "%\"");
				where.append(" AND " + quotedPath0 + " = " + "rtrim(_data,_display_name)");
				
				// SQL binds AND tighter than OR, so with countSelect 2 the clause reads ( like0
				// AND dir0 OR like1 AND dir1 ), which keeps files directly inside either folder.
				for (int i = 1; i < selectFolderCount; i++)
				{
					String selectPath = defaultPrefs.getString("selectPath" + i, null);
					String quotedPath = "\"" + selectPath + "\"";
					
					where.append(" OR _data LIKE \"%" + selectPath + "%\"");
					where.append(" AND " + quotedPath + " = " + "rtrim(_data,_display_name)");
				}
				
				where.append(" ) ");
			}
		}

		if (async != null)
		{
			// 選択句を閉じてGROUP BYを付け足す
			String whereclause = where.append(") GROUP BY (artist_id").toString();
			// Token 0 with no cookie, sorted by artist name.
			async.startQuery(0, null, artistMedia, ccols, whereclause, null, "artist");
			
		} else
		{
			// The synchronous path sends the selection without the GROUP BY suffix.
			ret = MediaUtils.query(this, artistMedia, ccols, where.toString(), null, "artist");
		}
		return ret;
	}

	/**
	 * Asks for confirmation before deleting. In multi-select mode the message is a fixed string
	 * and the listeners get null items. Otherwise the bundle must carry items, the song ids, and
	 * description, as the delete case of onContextItemSelected builds it.
	 */
	final void showDeleteDialog(Bundle bundle, boolean isMultiSelect)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		String desc;
		long[] items = null;
		
		if (isMultiSelect)
		{
			desc = getString(R.string.multiselect_delete_notify);
			
		} else
		{
			items = bundle.getLongArray("items");
			desc = bundle.getString("description");
		}
		b.setMessage(desc);
		b.setPositiveButton(R.string.delete_confirm_button_text, new DeleteConfirmListener(this, isMultiSelect, items));
		
		b.setNegativeButton(R.string.cancel, new DeleteCancelListener(this, isMultiSelect));

		b.show();
	}

	// アダプタをリストにセットする
	private void setListAdapter(ArtistAlbumAdapter gridAdapter)
	{
		artistGridView.setAdapter(gridAdapter);
	}

	/**
	 * Initialize the adapter and start the asynchronous query
	 * @param filterstring filter word
	 */
	public void search(CharSequence filterstring)
	{
		// Each search replaces the adapter with a new one that has no cursor; the grid stays empty
		// until the query started below returns.
		adapter = new ArtistAlbumAdapter(this, getApplication(), this, R.layout.track_gridview_list_item, null, new String[]
		{}
		, new int[]
		{});

		setListAdapter(adapter);

		// The concatenation turns a null filter into the text null.
		queryArtists(adapter.getQueryHandler(), null, "" + filterstring);
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		// Saved state wins over the launching intent, so after recreation the artist name and
		// selected id come from the keys written in onSaveInstanceState.
		if (icicle != null)
		{
			selectedArtistId = icicle.getString("selectedalbum");
			artistName = icicle.getString("artist");
		} else
		{
			artistName = getIntent().getStringExtra("artist");
		}
		
		super.onCreate(icicle);
		
		searchWord = MediaUtils.getSearchWord();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Holds the scroll position and last search word that onDestroy writes.
		preferences = getSharedPreferences("SAVED_FIRST_VISIBLE_POSITION", MODE_PRIVATE);
		String lastSearch = preferences.getString("ArtistAlbumBrowserActivity_lastInputedSearchWord", "");
    
		// On a fresh start the position is restored only when both the current and the last search
		// word are empty. Otherwise it is restored when the last stored word equals the current
		// one; for example "ab" against "ab" restores, "ab" against "a" does not.
		if (MediaUtils.freshStart)
		{
			if (searchWord.length() == 0 && lastSearch.length() == 0)
			{
				savedFirstPosition = preferences.getInt("ArtistAlbumBrowserActivity_firstVisiblePosition", 0);
			}

		} else
		{
			if (lastSearch.equals(searchWord))
			{
				savedFirstPosition = preferences.getInt("ArtistAlbumBrowserActivity_firstVisiblePosition", 0);
			}
		}
		
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Window features must be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// The returned token is handed back to MediaUtils.unbindFromService in onDestroy.
		serviceBinder = MediaUtils.bindToService(this, this);
        
		if (!getIntent().getBooleanExtra("license_success", true))
		{
			Toast.makeText(this, "Please check your authentication", Toast.LENGTH_SHORT).show();
		}
		
		// The scanner and unmount broadcasts carry file: data, so the filter needs the file scheme
		// or they would not match.
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addDataScheme("file");
		registerReceiver(scanReceiver, f);
		
		IntentFilter f2 = new IntentFilter("com.maven.player3.exit");
		registerReceiver(exitReceiver, f2);
		
		// メイン画面のUI構築部分
		setContentView(R.layout.media_picker_activity_gridview);
		
		findViews();
		
		boolean isSearched = false;
		
		// 検索機能
		if (searchWord.equals("") || searchWord.length() <= 0)
		{
			isSearched = false;
			
		} else
		{
			isSearched = true;
		}

		setSearchMode(isSearched);

		openSearchButton.setOnClickListener(new OpenSearchClickListener(this));
		
		artistTabStrip.setVisibility(View.VISIBLE);
		
		MediaUtils.updateButtonBar(this, R.id.artisttab);

		// 「アーティスト」のリスト部分
		Resources res = getResources();
		// The grid layout maths below uses the standard item width and height dimensions.
		listItemWidth = res.getDimension(R.dimen.albumtab_list_item_size_standard);
		
		// デバイスに合わせてwidthを読み込む
		int windowWidth = display.getWidth();
		
		listItemHeight = res.getDimension(R.dimen.albumtab_list_item_height);
		
		// 端末のdpiに合わせて項目幅を決める（2倍まで）
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The item width grows with screen density up to twice its size: at density 1.5 a width of
		// 100 becomes 150, while density 3 is capped and gives 200.
		if (metrics.density < 2.0f){
		    listItemWidth = listItemWidth * metrics.density;
		}else{
		    listItemWidth = listItemWidth * 2;
		}

		// Integer division drops the remainder: a 720-pixel window with 150-pixel items gives 4
		// columns, and itemWidth below becomes 720 / 4 = 180.
		columnCount = (int) (windowWidth / listItemWidth);
		
		// textViewの縦幅を求める際に使う
		lineHeightDiff = (int) (res.getDimension(R.dimen.albumtab_list_item_height) - res.getDimension(R.dimen.albumtab_list_line_container_height));
		
		// This division needs columnCount of at least 1, meaning the window must be at least one
		// scaled item wide.
		itemWidth = display.getWidth() / columnCount;
		
		artistGridView.setOnCreateContextMenuListener(this);
		artistGridView.setTextFilterEnabled(true);
		artistGridView.setOnItemClickListener(this);
		artistGridView.setNumColumns(columnCount);
		artistGridView.setOnScrollListener(new ScrollListener(this, artistGridView));
		
		// After a configuration change the previous instance's adapter, returned by
		// onRetainNonConfigurationInstance, is picked up here.
		adapter = (ArtistAlbumAdapter)getLastNonConfigurationInstance();
		
		if (adapter == null)
		{
			// No adapter was retained: a new one is built and the asynchronous query is started
			// with the current search word.
			adapter = new ArtistAlbumAdapter(this, getApplication(), this, R.layout.track_gridview_list_item, cursor, new String[]{ }, new int[] { });
			
			setListAdapter(adapter);
			
			setTitle(R.string.working_albums);
			
			queryArtists(adapter.getQueryHandler(), null, "" + searchWord);
			
		} else
		{
			// A retained adapter is pointed at this activity and its existing cursor is reused
			// when there is one, so no new query is needed.
			adapter.setActivity(this);
			setListAdapter(adapter);
			cursor = adapter.getCursor();
			
			if (cursor != null)
			{
				onCursorLoaded(cursor);
			} else
			{
				queryArtists(adapter.getQueryHandler(), null, "" + searchWord);
			}
		}
		
		MediaUtils.setupTabs(this);
		
		setupMenu();

		findMultiselectTabs();

		// Baseline for the list format that onResume compares against to spot a change.
		listSelectPref = defaultPrefs.getString("list_select", "TAG Name");
		searchEdit.addTextChangedListener(searchTextWatcher);
		
		// 検索結果を保持させる
		if (!searchWord.equals(""))
		{
			searchEdit.setText(searchWord);
			search(searchWord);
		}
		
		//プリファレンスの取得
		newFeaturePrefs = getSharedPreferences( newFeaturePrefsName, noticeMode );
		//設定値の読み込み
		neverShowNotice = newFeaturePrefs.getBoolean( neverShowKey, false );
		
		// The notice opens only when the feature flag is on, the user has not opted out, and the
		// notice is not already showing.
		if (AppConfig.newFunctionNoticeEnabled && !neverShowNotice && !NewFunctionNoticeDialogActivity.isShowing)
		{
			startActivity(new Intent(this, NewFunctionNoticeDialogActivity.class));
		}
		
		// Play state and folder selection changes come through this receiver, which onDestroy
		// unregisters.
		IntentFilter aF = new IntentFilter();
		aF.addAction("com.maven.player3.playstatechanged");
		aF.addAction("CHANGE_FOLDER_SELECT");
		registerReceiver(playStateReceiver, aF);
		
		menuButton.setOnClickListener(menuClickListener);
		nowPlayButton.setOnClickListener(nowPlayingListener);
		
		Resources res2 = getResources();
		
		// Builds the fallback album art for the now playing bar with filtering and dithering off.
		Bitmap b = BitmapFactory.decodeResource(res2, R.drawable.albumart_mp_unknown_list);
		defaultAlbumArt = new BitmapDrawable(res2, b);
		defaultAlbumArt.setFilterBitmap(false);
		defaultAlbumArt.setDither(false);

		// loadSkin redraws skin art at this width and height, so it relies on these values being
		// set, which holds because onResume runs after onCreate.
		albumArtWidth = MediaUtils.getBitmapWidth(defaultAlbumArt);
		albumArtHeight = MediaUtils.getBitmapHeight(defaultAlbumArt);
	}
	
	/**
	 * Starts PlaybackService with the given action the first time it is called and sets
	 * serviceStarted, so later calls do nothing; a DelayedServiceStopRunnable is posted to run 600
	 * ms after the start.
	 */
	void sendPlaybackAction(String action)
	{
		if (!serviceStarted)
		{
			Intent i = new Intent();
			i.setComponent(new ComponentName(this, PlaybackService.class));
			i.setAction(action);
			startService(i);
			serviceStarted = true;
			
			new Handler().postDelayed(new DelayedServiceStopRunnable(this), 600);
		}
	}

	/**
	 * Switches the header between the title with its open-search button and the search field with
	 * its cancel button, then records the mode in searchMode.
	 */
	public void setSearchMode(boolean search)
	{
		if (search)
		{
			openSearchButton.setVisibility(View.GONE);
			mainTitleView.setVisibility(View.GONE);
			
			searchCancelButton.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.VISIBLE);
			
		} else
		{
			openSearchButton.setVisibility(View.VISIBLE);
			mainTitleView.setVisibility(View.VISIBLE);
			
			searchCancelButton.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}
		
		searchMode = search;
	}

	// Skinから指定文字列読み込み
	private String getSkinString(String resID)
	{
		String returnString = null;
		int skinTagId = skinResources.getIdentifier(resID, "string", skinPackage);

		if (skinTagId != 0)
		{
			returnString = skinResources.getString(skinTagId);
		}
		return returnString;
	}

	// Skinから指定画像読み込み
	private Drawable getSkinDrawable(String resID)
	{
		Drawable returnDrawable = null;
		int skinTagId = skinResources.getIdentifier(resID, "drawable", skinPackage);

		if (skinTagId != 0)
		{
			returnDrawable = skinResources.getDrawable(skinTagId);
		}
		return returnDrawable;
	}

	// Skinから指定色を読み込み
	private int getSkinColor(String resId)
	{
		int color = 0;
		int skinTagId = skinResources.getIdentifier(resId, "color", skinPackage);

		if (skinTagId != 0)
		{
			color = skinResources.getColor(skinTagId);
		}
		return color;
	}

	/**
	 * Returns null when the skin has no color resource of that name.
	 */
	private ColorStateList getSkinColorStateList(String resId)
	{
		ColorStateList colors = null;
		int skinTagId = skinResources.getIdentifier(resId, "color", skinPackage);

		if (skinTagId != 0)
		{
			colors = skinResources.getColorStateList(skinTagId);
		}
		return colors;
	}

	/**
	 * Refreshes the play/pause icon and album art of the now playing bar. With the service bound
	 * it asks the service; a RemoteException leaves the defaults, not playing with album id -1.
	 */
	public final void updateNowPlaying()
	{
		long albumId = -1;
		boolean playingNow = false;
		
		if (MediaUtils.service != null)
		{
			try
			{
				playingNow = MediaUtils.service.isPlaying();
				albumId = MediaUtils.service.getAlbumId();
				
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		} else
		{
			// Without a bound service the last state stored in the widgetSP preferences is used.
			SharedPreferences sharedPrefs = getSharedPreferences("widgetSP", MODE_PRIVATE);
			playingNow = sharedPrefs.getBoolean("playing", false);
			albumId = sharedPrefs.getLong("albumId", -1);
		}
		
		// The button icon is swapped only once both skin icons have been loaded.
		if (pauseButtonIcon != null && playButtonIcon != null)
		{
			// Skinによる音楽再生状態に合わせたアイコン変更
			if (playingNow)
			{
				nowPlayButton.setImageDrawable(pauseButtonIcon);
			} else
			{
				nowPlayButton.setImageDrawable(playButtonIcon);
			}
		}
		Bitmap bitmap = null;
		// An album id of -1 means no album, so the default art is shown without a lookup; a 150 by
		// 150 artwork request that returns null falls back to the default as well.
		if (albumId != -1)
		{
			bitmap = MediaUtils.getArtwork(this, albumId, 150, 150);
		}
		if (bitmap != null)
		{
			nowPlayAlbumArt.setImageBitmap(bitmap);
		} else
		{
			nowPlayAlbumArt.setImageDrawable(defaultAlbumArt);
		}
	}

	final GridView getGridView()
	{
		return artistGridView;
	}

	/**
	 * Check if the given package name is installed in this device.
	 */
	private boolean isPackageInstalled(String packageName)
	{
		try
		{
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;

		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Applies the skin named by skinPackage to this screen's views and stores its icons and colors
	 * for the menu and the list. Each lookup below overrides the current value only when the skin
	 * defines it, so anything the skin omits keeps what was set before, including values left from
	 * a previously loaded skin.
	 */
	private void loadSkin()
	{
		Context skinContext = this;
		try
		{
			// When the package context cannot be created the exception is printed and this
			// activity's own resources are used for the lookups.
			skinContext = createPackageContext(skinPackage, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		skinResources = skinContext.getResources();

		// setupMenu checks this flag to choose the skin icons over the built-in drawables.
		skinLoaded = true;

		int selectBackgroundColor = getSkinColor("blue_skin_indicator_color");
		if (selectBackgroundColor != 0)
		{
			artistTabStrip.setBackgroundColor(selectBackgroundColor);
		}
  
		Drawable buttonbarBackground = getSkinDrawable("buttonbar_bground_unselected_line");
		if (buttonbarBackground != null)
		{
			ViewGroup tablayout = (ViewGroup)albumTab.getParent();
			tablayout.setBackgroundDrawable(buttonbarBackground);
			
			ViewGroup tablayout2 = (ViewGroup)artistTab.getParent();
			tablayout2.setBackgroundDrawable(buttonbarBackground);
		}
    	
		Drawable mainTitleBackground = getSkinDrawable("main_title_bg");
		if (mainTitleBackground != null)
		{
			mainTitleLayout.setBackgroundDrawable(mainTitleBackground);
		}
		
		Drawable buttonbarUnselectedBackground = getSkinDrawable("buttonbar_bground_unselected");
		if (buttonbarUnselectedBackground != null)
		{
			buttonBar.setBackgroundDrawable(buttonbarUnselectedBackground);
		}
		
		int tabTextColor = getSkinColor("tab_text_color");
		if (tabTextColor != 0)
		{
			songTab.setTextColor(tabTextColor);
			albumTab.setTextColor(tabTextColor);
			folderTab.setTextColor(tabTextColor);
			artistTab.setTextColor(tabTextColor);
			playlistTab.setTextColor(tabTextColor);
		}
		
		Drawable nowPlayingBackground = getSkinDrawable("maven_now_play");
		if (nowPlayingBackground != null)
		{
			nowPlayingLayout.setBackgroundDrawable(nowPlayingBackground);
		}

		getSkinDrawable("indicator_ic_mp_playing_large");
		int nowPlayArtistColor = getSkinColor("list_nowplay_artistname");
		if (nowPlayArtistColor != 0)
		{
			artistText.setTextColor(nowPlayArtistColor);
		}
		int nowPlaySongColor = getSkinColor("list_nowplay_songname");
		if (nowPlaySongColor != 0)
		{
			titleText.setTextColor(nowPlaySongColor);
		}

		Drawable playingIndicatorTmp = getSkinDrawable("indicator_ic_mp_playing_list");
		if (playingIndicatorTmp != null)
		{
			playingIndicator = playingIndicatorTmp;
		}
		
		int multibarTextColor = getSkinColor("multibar_text_color");
		if (multibarTextColor != 0)
		{
			multiselectTab.setTextColor(multibarTextColor);
			multiplayTab.setTextColor(multibarTextColor);
			multiaddTab.setTextColor(multibarTextColor);
			multideleteTab.setTextColor(multibarTextColor);
		}
        
		Drawable settingIc = getSkinDrawable("menu_ic_setting");
		if (settingIc != null)
		{
			settingIcon = settingIc;
		}
		Drawable settingSelectedIc = getSkinDrawable("menu_ic_setting_selection");
		if (settingSelectedIc != null)
		{
			settingIconSelected = settingSelectedIc;
		}
		Drawable multiIc = getSkinDrawable("menu_ic_multi");
		if (multiIc != null)
		{
			multiIcon = multiIc;
		}
		Drawable multiSelectedIc = getSkinDrawable("menu_ic_multi_selection");
		if (multiSelectedIc != null)
		{
			multiIconSelected = multiSelectedIc;
		}
		Drawable rescanIc = getSkinDrawable("menu_ic_rescan");
		if (rescanIc != null)
		{
			rescanIcon = rescanIc;
		}
		Drawable rescanSelectedIc = getSkinDrawable("menu_ic_rescan_selection");
		if (rescanSelectedIc != null)
		{
			rescanIconSelected = rescanSelectedIc;
		}
		Drawable searchIc = getSkinDrawable("menu_ic_search");
		if (searchIc != null)
		{
			searchIcon = searchIc;
		}
		Drawable searchSelectedIc = getSkinDrawable("menu_ic_search_selection");
		if (searchSelectedIc != null)
		{
			searchIconSelected = searchSelectedIc;
		}
		Drawable infoIc = getSkinDrawable("menu_ic_info");
		if (infoIc != null)
		{
			infoIcon = infoIc;
		}
		Drawable infoSelectedIc = getSkinDrawable("menu_ic_info_selection");
		if (infoSelectedIc != null)
		{
			infoIconSelected = infoSelectedIc;
		}
		Drawable exitIc = getSkinDrawable("menu_ic_exit");
		if (exitIc != null)
		{
			exitIcon = exitIc;
		}
		Drawable exitSelectedIc = getSkinDrawable("menu_ic_exit_selection");
		if (exitSelectedIc != null)
		{
			exitIconSelected = exitSelectedIc;
		}
		Drawable unknownAlbumArtIc = getSkinDrawable("albumart_mp_unknown");
		if (unknownAlbumArtIc != null)
		{
			unknownAlbumArt = unknownAlbumArtIc;
		}
		String menuBgColorTmp = getSkinString("menu_bg_color");
		if (menuBgColorTmp != null)
		{
			menuBgColor = menuBgColorTmp;
		}
		Drawable multibarBackground = getSkinDrawable("tab_multibarbackground");
		if (multibarBackground != null)
		{
			multiselectTab.setBackgroundDrawable(multibarBackground);
			multiplayTab.setBackgroundDrawable(multibarBackground);
			multiaddTab.setBackgroundDrawable(multibarBackground);
			multideleteTab.setBackgroundDrawable(multibarBackground);
		}
		int skinLine1Color = getSkinColor("list_line1_songname");
		if (skinLine1Color != 0)
		{
			line1Color = skinLine1Color;
		}
		int skinLine2Color = getSkinColor("list_line2_songname");
		if (skinLine2Color != 0)
		{
			line2Color = skinLine2Color;
		}
		Drawable libraryCheckIconTmp = getSkinDrawable("library_ic_right_check");
		if (libraryCheckIconTmp != null)
		{
			libraryCheckIcon = libraryCheckIconTmp;
		}
		Drawable tabMultiselect = getSkinDrawable("ic_tab_multiselect");
		if (tabMultiselect != null)
		{
			multiselectTab.setCompoundDrawablesWithIntrinsicBounds(null, tabMultiselect, null, null);
		}
		Drawable tabMultiplay = getSkinDrawable("ic_tab_multiplay");
		if (tabMultiplay != null)
		{
			multiplayTab.setCompoundDrawablesWithIntrinsicBounds(null, tabMultiplay, null, null);
		}
		Drawable tabMultiAdd = getSkinDrawable("ic_tab_multiadd");
		if (tabMultiAdd != null)
		{
			multiaddTab.setCompoundDrawablesWithIntrinsicBounds(null, tabMultiAdd, null, null);
		}
		Drawable tabMultiDelete = getSkinDrawable("ic_tab_multidelete");
		if (tabMultiDelete != null)
		{
			multideleteTab.setCompoundDrawablesWithIntrinsicBounds(null, tabMultiDelete, null, null);
		}
		int listBgColor = getSkinColor("list_bg_color");
		if (listBgColor != 0)
		{
			rootLayout.setBackgroundColor(listBgColor);
		}
		getSkinColor("list_divider_color");
		Drawable expanderIconTmp = getSkinDrawable("expander_group");
		if (expanderIconTmp != null)
		{
			expanderIcon = expanderIconTmp;
		}
		Drawable unknownAlbumArtDrawable = getSkinDrawable("albumart_mp_unknown_list");
		if (unknownAlbumArtDrawable != null)
		{
			// The skin's unknown-art image is drawn into a bitmap of the size measured in
			// onCreate, so a skin image of any size replaces the default at the same dimensions.
			unknownAlbumArtList = unknownAlbumArtDrawable;
			// デフォルトのアルバムアートと同じサイズに描き直す
			Bitmap b = Bitmap.createBitmap(albumArtWidth, albumArtHeight, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(b);
			unknownAlbumArtList.setBounds(0, 0, albumArtWidth, albumArtHeight);
			
			unknownAlbumArtList.draw(canvas);
			defaultAlbumArt = new BitmapDrawable(skinResources, b);
			defaultAlbumArt.setFilterBitmap(false);
			defaultAlbumArt.setDither(false);
		}
		
		Drawable playButtonIconTmp = getSkinDrawable("selector_main_control_play");
		if (playButtonIconTmp != null)
		{
			playButtonIcon = playButtonIconTmp;
		}
		Drawable pauseButtonIconTmp = getSkinDrawable("selector_main_control_pause");
		if (pauseButtonIconTmp != null)
		{
			pauseButtonIcon = pauseButtonIconTmp;
		}
	}
	
	/**
	 * Must run after setContentView. It caches the views the rest of the class uses and wires the
	 * search cancel button.
	 */
	private void findViews()
	{
		nowPlayLayout = (LinearLayout)findViewById(R.id.ll_nowPlay);
		mainTitleView = (TextView)findViewById(R.id.tv_mainTitle);
		searchLayout = (LinearLayout)findViewById(R.id.ll_search);
		openSearchButton = (ImageView)findViewById(R.id.iv_openSearch);
		
		mainTitleLayout = (LinearLayout)findViewById(R.id.ll_main_title);
		artistTabStrip = (LinearLayout)findViewById(R.id.strip_artisttab);
		buttonBar = (TabWidget)findViewById(R.id.buttonbar);
		
		songTab = (TextView)findViewById(R.id.songtab);
		albumTab = (TextView)findViewById(R.id.albumtab);
		folderTab = (TextView)findViewById(R.id.foldertab);
		artistTab = (TextView)findViewById(R.id.artisttab);
		playlistTab = (TextView)findViewById(R.id.playlisttab);

		artistText = (TextView)findViewById(R.id.artist);
		titleText = (TextView)findViewById(R.id.title);
		
		rootLayout = (LinearLayout)findViewById(R.id.root_media_picker_activity_xml);
		searchEdit = (EditText)findViewById(R.id.etSearch);
		searchCancelButton = (ImageView)findViewById(R.id.SearchCancel);
		
		searchCancelButton.setOnClickListener(cancelSearchListener);
		
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		menuButton = (ImageView)findViewById(R.id.ll_menu);
		artistGridView = (GridView)findViewById(R.id.gl);
		
		nowPlayButton = (ImageView)findViewById(R.id.ivNWplay);
		nowPlayAlbumArt = (ImageView)findViewById(R.id.ivNWalbum);
		
		nowPlayingLayout = (LinearLayout)findViewById(R.id.nowplaying);
		
		multiselectBar = (TabWidget)findViewById(R.id.multiselect_bar);
	}
	
	/**
	 * The five multi-select tabs share one listener.
	 */
	private void findMultiselectTabs()
	{
		multiselectTab = (TextView)findViewById(R.id.multiselect_tab);
		multiplayTab = (TextView)findViewById(R.id.multiplay_tab);
		multiaddTab = (TextView)findViewById(R.id.multiadd_tab);
		multideleteTab = (TextView)findViewById(R.id.multidelete_tab);
		
		multishareTab = (TextView)findViewById(R.id.multishare_tab);
		
		multiselectTab.setOnClickListener(multiselectTabListener);
		multiplayTab.setOnClickListener(multiselectTabListener);
		multiaddTab.setOnClickListener(multiselectTabListener);
		multideleteTab.setOnClickListener(multiselectTabListener);
		multishareTab.setOnClickListener(multiselectTabListener);
	}
	
	/**
	 * Rebuilds the custom menu from scratch; called in onCreate before any skin is loaded and
	 * again in onResume, so the skin icons appear once loadSkin has run.
	 */
	private void setupMenu()
	{
		menuManager = new MenuManager(this, this, getLayoutInflater(), R.id.root_media_picker_activity_xml);
		final ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
		final Resources resources = getResources();
		
		if (skinLoaded)
		{
			// Skinが設定されている場合
			menuManager.setBackgroundColor(menuBgColor);
			
			items.add(new MenuEntry(resources.getString(R.string.menu_settings), settingIcon, settingIconSelected, settingsMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_multi_select), multiIcon, multiIconSelected, multiSelectMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_rescan), rescanIcon, rescanIconSelected, rescanMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_company_info), infoIcon, infoIconSelected, infoMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_exit), exitIcon, exitIconSelected, exitMenuId));
			
		} else
		{
			// Skinが設定されていない場合
			items.add(new MenuEntry(resources.getString(R.string.menu_settings), R.drawable.menu_ic_setting, R.drawable.menu_ic_setting_selection, settingsMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_multi_select), R.drawable.menu_ic_multi, R.drawable.menu_ic_multi_selection, multiSelectMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_rescan), R.drawable.menu_ic_rescan, R.drawable.menu_ic_rescan_selection, rescanMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_company_info), R.drawable.menu_ic_info, R.drawable.menu_ic_info_selection, infoMenuId));
			items.add(new MenuEntry(resources.getString(R.string.menu_exit), R.drawable.menu_ic_exit, R.drawable.menu_ic_exit_selection, exitMenuId));
		}
		
		// Items are replaced only while the menu is hidden, and a failure from setItems is shown
		// to the user in a dialog with its message.
		if (!menuManager.isShowing())
		{
			try
			{
				menuManager.setItems(items);
				
			} catch (Exception e)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Error");
				builder.setMessage(e.getMessage());
				
				builder.show();
			}
		}
	}
    
	/**
	 * Uses the artist of the first row as the title. When no artist name was passed in, or the
	 * first row has no artist, the generic albums title is shown; the cursor is left on its first
	 * row.
	 */
	private void updateTitle()
	{
		if (cursor != null && !cursor.isClosed())
		{
			String title = "";
			int count = cursor.getCount();
			
			if (count > 0)
			{
				cursor.moveToFirst();
				title = cursor.getString(cursor.getColumnIndex("artist"));
			}
			
			if (artistName == null || title == null)
			{
				setTitle(R.string.albums_title);
			} else
			{
				setTitle(title);
			}
		}
	}
	
	/**
	 * Clears this activity's selection counters; it is called on pause and after a confirmed
	 * delete and does not change the adapter's multi-select mode.
	 */
	private void resetState()
	{
		multiselectMode = false;
		hasSelection = false;
		selectionCount = 0;
	}

	/**
	 * This is called when the music data cursor is ready
	 * @param c a cursor pointing to the music data
	 */
	public void onCursorLoaded(Cursor c)
	{
		if (adapter != null)
		{
			adapter.changeCursor(c);
			
			if (cursor == null)
			{
				MediaUtils.displayDatabaseError(this);
				closeContextMenu();
				
				// Retries after one second through delayedRefreshHandler; onPause removes any such
				// pending message.
				delayedRefreshHandler.sendEmptyMessageDelayed(0, 1000);
				
			} else
			{
				// The saved position is applied once and then reset to -1, so later reloads do not
				// jump back to it.
				if (savedFirstPosition >= 0)
				{
					getGridView().setSelection(savedFirstPosition);
					savedFirstPosition = -1;
				}
				MediaUtils.hideDatabaseError(this);
				MediaUtils.updateButtonBar(this, R.id.artisttab);
				updateTitle();
			}
		}
	}
	
	/**
	 * Handles taps on the custom menu built in setupMenu, switching on the ids given there.
	 */
	@Override
	public void onMenuItemSelected(MenuEntry item)
	{
		Intent intent;
		boolean enableSelectMode;
		
		switch (item.getId())
		{
			case settingsMenuId:
			{
				intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				
				selectFolderEnabled = true;
				
				startActivity(intent);
				break;
			}
			case multiSelectMenuId:
			{
				// Toggles the adapter's multi-select mode.
				enableSelectMode = !adapter.isMultiSelectMode();
				adapter.setMultiSelectMode(enableSelectMode);
				break;
			}
			case rescanMenuId:
			{
				IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
				f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				f.addDataScheme("file");
				// rescanReceiver is registered on every rescan and unregistered in onDestroy.
				registerReceiver(rescanReceiver, f);
				
				// KitKat以降は、スキャンによる変化をリストに反映する
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					ArtistAlbumAdapter gridViewAdapter = ((ArtistAlbumAdapter)artistGridView.getAdapter());

					gridViewAdapter.notifyDataSetInvalidated();
					scanStateHandler.sendEmptyMessage(0);
					scanStateHandler.sendEmptyMessage(2);
				} else
				{
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
				break;
			}
			case infoMenuId:
			{
				startActivity(new Intent(this, CompanyInfoActivity.class));

				break;
			}
			case exitMenuId:
			{
				// Asks the playback service to shut down, then closes this screen even if that
				// call fails.
				try
				{
					MediaUtils.service.doDestroy();
					
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
				finish();
				
				break;
			}
		}
	}
	
	public boolean isMenuShowing()
	{
		return menuManager.isShowing();
	}
	
	public void toggleMenu()
	{
		if (menuManager.isShowing())
		{
			// 表示されている場合は閉じる
			menuManager.hide();
			
		} else
		{
			menuManager.show(skinLoaded);
		}
	}
	
	/**
	 * Goes straight to the framework's back handling, bypassing the menu and multi-select checks
	 * in onKeyDown.
	 */
	public void handleBackPress()
	{
		super.onBackPressed();
	}
	
	public long[] getSelectedIds()
	{
		// Turns the adapter's selected items into row ids.
		return MediaUtils.getSelectedIdList(this, adapter.getSelectedItems());
	}
	
	/**
	 * Request 4 comes from the create-playlist context menu case; the result's data URI ends in
	 * the new playlist id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Uri uri;

		switch (requestCode)
		{
			case 4:
			{
				if (resultCode == RESULT_OK)
				{
					uri = intent.getData();
					if (uri != null)
					{
						if (adapter.isMultiSelectMode())
						{
							// The last path segment is read as a number, so a segment that is not
							// a number throws NumberFormatException; in multi-select mode the
							// selection is added and the mode ends.
							MediaUtils.addToPlaylist(this, getSelectedIds(), Integer.valueOf(uri.getLastPathSegment()).intValue());
							adapter.setMultiSelectMode(false);
							
						} else
						{
							// Without multi-select, all songs of the artist chosen in the context
							// menu are added, so selectedArtistId must be set.
							MediaUtils.addToPlaylist(this, MediaUtils.getSongListForArtist(this, Long.parseLong(selectedArtistId)), Long.parseLong(uri.getLastPathSegment()));
						}
					}
				}
				break;
			}
			
			case 11:
			{
				// A cancelled result closes this screen; any other result reruns the artist query
				// with the current search word.
				if (resultCode == RESULT_CANCELED)
				{
					finish();
				} else
				{
					queryArtists(adapter.getQueryHandler(), null, "" + searchWord);
				}
				
				break;
			}
			case 19:
			{
				// On OK the selected songs are deleted, the selection counters reset and the grid
				// refreshed. On cancel the deletion is cancelled and the next onResume is told to
				// skip its now playing refresh.
				if (resultCode == RESULT_OK)
				{
					MediaUtils.deleteTracks(this, getSelectedIds());
					resetState();
					adapter.notifyDataSetChanged();
					
					MediaUtils.finishDelete(browserInstance);
					skipRefresh = false;
					
				} else
				{
					MediaUtils.cancelDelete(browserInstance);
					
					refreshPending = false;
					skipRefresh = true;
				}

				break;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Acts on the item chosen from the long-press menu, mostly for the artist stored by
	 * onCreateContextMenu; ids not handled here go to the framework, and its return value is
	 * passed back.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		
		switch (item.getItemId())
		{
			case 20:
			{
				// Opens the album list for the selected artist, passing its id as text and its
				// name.
				long id = Long.parseLong(selectedArtistId);
				
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.putExtra("isSearchWordIgnoreCase", true);
				intent.setClass(this, AlbumBrowserActivity.class);
				intent.putExtra("artist", String.valueOf(id));
				intent.putExtra("artistName", selectedArtistName);
				
				startActivity(intent);
				break;
			}
			case 5:
				// play the artist
				long[] artistList = MediaUtils.getSongListForArtist(this, Long.parseLong(selectedArtistId));
				MediaUtils.playAll(this, artistList, 0);
				break;
			
			case 10:
			{
				// Collects the artist's song ids and a message naming the artist for the
				// confirmation dialog.
				long[] songIds = MediaUtils.getSongListForArtist(this, Long.parseLong(selectedArtistId));

				String description = String.format(getString(R.string.delete_artist_desc_nosdcard), selectedArtistName);

				Bundle b = new Bundle();
				b.putString("description", description);
				b.putLongArray("items", songIds);
				
				showDeleteDialog(b, false);

				break;
			}
			// [複数選択]
			case 14:
			{
				// Same toggle as the multi-select entry of the custom menu.
				boolean isMultiSelect = !adapter.isMultiSelectMode();
				adapter.setMultiSelectMode(isMultiSelect);

				break;
			}
			// 新しいプレイリストを作成して追加
			case 4:
			{
				Intent intent = new Intent();
				intent.setClass(this, CreatePlaylist.class);
				// Result arrives in onActivityResult with request code 4.
				startActivityForResult(intent, 4);
				
				break;
			}
			// [プレイリスト名]タップ時
			case 3:
			{
				// The playlist id is read from the chosen item's intent extra, 0 when absent; in
				// multi-select mode the selection is added and the mode ends.
				if (adapter.isMultiSelectMode())
				{
					MediaUtils.addToPlaylist(this, getSelectedIds(), item.getIntent().getLongExtra("playlist", 0));
					adapter.setMultiSelectMode(false);
					
				} else
				{
					MediaUtils.addToPlaylist(this, MediaUtils.getSongListForArtist(this, Long.parseLong(selectedArtistId)), item.getIntent().getLongExtra("playlist", 0));
				}
				returnValue = true;
				
				break;
			}
			// Appends to the current play queue, either the selection or all songs of the chosen
			// artist.
			case 12:
			{
				if (adapter.isMultiSelectMode())
				{
					MediaUtils.addToCurrentPlaylist(this, getSelectedIds());
					adapter.setMultiSelectMode(false);
					
				} else
				{
					MediaUtils.addToCurrentPlaylist(this, MediaUtils.getSongListForArtist(this, Long.parseLong(selectedArtistId)));
				}
				
				break;
			}
			default:
			{
				returnValue = super.onContextItemSelected(item);
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Builds the long-press menu and records which artist it is for. The artist id and name are
	 * read from the cursor row under the pressed item, so the cursor must be loaded and cover that
	 * position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
	{
		menu.add(0, 5, 0, R.string.play_selection);
		SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
		MediaUtils.makePlaylistMenu(this, sub);
		menu.add(0, 10, 0, R.string.delete_item);
		
		menu.add(0, 20, 0, R.string.sort_show_albums);
		
		menu.add(0, 14, 0, R.string.menu_multi_select);
		
		if (info != null)
		{
			AdapterView.AdapterContextMenuInfo artistinfo = (AdapterView.AdapterContextMenuInfo)info;
			// Moving the shared cursor also changes its position for the other code that reads it.
			cursor.moveToPosition(artistinfo.position);
			
			selectedArtistId = cursor.getString(cursor.getColumnIndexOrThrow("artist_id"));
			selectedArtistName = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
			
			// An unknown artist gets the generic unknown name as header in place of its stored
			// name.
			if (isUnknownArtist)
			{
				menu.setHeaderTitle(getString(R.string.unknown_album_name));
			} else
			{
				menu.setHeaderTitle(selectedArtistName);
			}
		}
		
		contextMenu = menu;
	}
    
	@Override
	public void onDestroy()
	{
		// Before teardown, the first visible position and the current search word are stored.
		// onCreate uses them to decide whether to restore the scroll position. A retained
		// adapter's cursor stays open for the next instance.
		if (cursor != null && !isRetainingConfig)
		{
			cursor.close();
		}
		
		// The position and search word saved here are what onCreate compares against next time.
		GridView v = getGridView();
		
		if (v != null)
		{
			searchWord = MediaUtils.getSearchWord();
			SharedPreferences.Editor ed = preferences.edit();
			ed.putInt("ArtistAlbumBrowserActivity_firstVisiblePosition", v.getFirstVisiblePosition());
			ed.putString("ArtistAlbumBrowserActivity_lastInputedSearchWord", searchWord);
			Log.d("exSearch Length", searchWord.length() + "");
			ed.commit();
			
			// The top offset of the first child is kept in a static field, so it survives the
			// instance.
			View topView = v.getChildAt(0);
			
			if (topView != null)
			{
				savedScrollTop = topView.getTop();
			}
		}
    	
		// After the first teardown, onCreate uses the search word comparison rather than the
		// fresh-start rule.
		MediaUtils.freshStart = false;
		
		try
		{
			if (MediaUtils.service != null)
			{
				// When the service reports no running notification, the whole package is stopped
				// along with this screen.
				if (!MediaUtils.service.isNotificationRunning())
				{
					// アプリを終了する時にプロセスも一緒に終わらせる
					((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).restartPackage(getPackageName());
				}
			}
			
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}

		MediaUtils.unbindFromService(serviceBinder);

		// A retained adapter keeps its cursor for the next instance; otherwise the cursor is
		// detached from it.
		if (!isRetainingConfig)
		{
			if (adapter != null)
			{
				adapter.changeCursor(null);
			}
		}
		
		// The adapter is detached and dropped whichever branch ran above.
		setListAdapter(null);
		adapter = null;
		
		// The receivers registered in onCreate and on rescan are removed through
		// MediaUtils.unregisterReceiverSafely.
		MediaUtils.unregisterReceiverSafely(this, scanReceiver);
		MediaUtils.unregisterReceiverSafely(this, exitReceiver);
		MediaUtils.unregisterReceiverSafely(this, playStateReceiver);
		MediaUtils.unregisterReceiverSafely(this, rescanReceiver);
		
		super.onDestroy();
	}

	/**
	 * In multi-select mode a tap toggles the item's check mark; otherwise it opens the track list
	 * of the tapped artist.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (adapter.isMultiSelectMode())
		{
			if (cursor != null && cursor.getCount() >= 1)
			{
				cursor.moveToPosition(position);
				long current_id = cursor.getLong(idColumn);

				View chkView = view.findViewById(R.id.ivMultiCheck_Image);

				// Whether the item is already checked is decided by its row id, and the entry is
				// added or removed under its grid position.
				if (!selectedItems.containsValue(current_id))
				{
					selectedItems.put(position, current_id);
					chkView.setVisibility(View.VISIBLE);
				} else
				{
					selectedItems.remove(position);
					chkView.setVisibility(View.GONE);
				}
			}
		} else
		{
			// The artist id and name come from the ArtistTag stored on the item's line2 view, not
			// from the cursor.
			View line2 = view.findViewById(R.id.line2);
			ArtistTag artistTag = (ArtistTag)line2.getTag();
			long artistId = artistTag.artistId;
	        
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClass(this, TrackBrowserActivity.class);
			intent.putExtra("isSearchWordIgnoreCase", true);
			intent.putExtra("artist", String.valueOf(artistId));
			intent.putExtra("artistName", artistTag.artistName);
			startActivity(intent);
		}
	}
	
	/**
	 * The menu key toggles the custom menu; the volume keys and all other keys go to the
	 * framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean r;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
			{
				toggleMenu();
				
				r = true;
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				r = super.onKeyDown(keyCode, event);
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				r = super.onKeyDown(keyCode, event);
				break;
			}
			// Back first closes the custom menu, then leaves multi-select mode, and only then
			// performs the default back action.
			case KeyEvent.KEYCODE_BACK:
			{
				if (isMenuShowing())
				{
					toggleMenu();
					r = true;
				} else if (adapter.isMultiSelectMode())
				{
					adapter.setMultiSelectMode(false);
					r = true;
				} else
				{
					r = super.onKeyDown(keyCode, event);
				}
				break;
			}
			default:
			{
				r = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return r;
	}
	
	/**
	 * Undoes the foreground work of onResume and clears the selection counters.
	 */
	@Override
	public void onPause()
	{
		// Pairs with the registration in onResume, so pause and resume must stay balanced.
		unregisterReceiver(metaChangedReceiver);
		delayedRefreshHandler.removeCallbacksAndMessages(null);
		
		MediaUtils.onActivityPaused(this);
		
		if (menuManager.isShowing())
		{
			menuManager.hide();
		}
		isForeground = false;
		resetState();
		
		super.onPause();
	}
	
	/**
	 * Reapplies user settings every time the screen returns to the foreground, then starts a new
	 * PlaybackPoller thread.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		MediaUtils.onActivityResumed(this);
		
		//  この設定を変更した時ステータスバーの表示/非表示が切り替わる
		boolean useImmersiveValue = defaultPrefs.getBoolean("use_immersive", false);
		
		//  ステータスバーの表示を非表示、表示に切り替える
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			View v = getWindow().getDecorView();
			
			if (useImmersiveValue)
			{
				MediaUtils.enterImmersiveMode(v);
			} else
			{
				MediaUtils.exitImmersiveMode(v);
			}
		}
		
		IntentFilter f = new IntentFilter();
		f.addAction("com.maven.player3.metachanged");
		registerReceiver(metaChangedReceiver, f);
		
		MediaUtils.updateNowPlayingBar(this);
		MediaUtils.setCurrentActivity(this);

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		// Media buttons are routed to MediaButtonReceiver while this screen is in front.
		audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
		
		selectFolderPath = defaultPrefs.getString("selectFolderPath", "" + Environment.getExternalStorageDirectory());
		
		// Clears the flag that choosing settings set in onMenuItemSelected.
		if (selectFolderEnabled)
		{
			selectFolderEnabled = false;
		}

		skinPackage = defaultPrefs.getString("skin_select", getPackageName());

		if (!isPackageInstalled(skinPackage))
		{
			skinPackage = getPackageName();
		}

		currentSkin = skinPackage;
		
		// previousSkin starts null, so the first resume always loads the skin; later resumes
		// reload it only when the selected package has changed.
		if (!currentSkin.equals(previousSkin))
		{
			loadSkin();
			updateNowPlaying();
		}
		previousSkin = currentSkin;
		
		// Runs after loadSkin so the menu picks up any new skin icons.
		setupMenu();

		listSelectValue = defaultPrefs.getString("list_select", "TAG Name");
		// When the list_select preference differs from the last seen value, the new format is sent
		// to the service; the value is remembered either way.
		if (!listSelectPref.equals(listSelectValue))
		{
			try
			{
				MediaUtils.service.setListFormat(listSelectValue);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		listSelectPref = listSelectValue;
		
		if (!skipRefresh)
		{
			MediaUtils.refreshNowPlaying(this, null);
		}
		// A cancelled delete skips only this one refresh.
		skipRefresh = false;
		
		// Automatic lets the device choose, Portrait locks portrait, and any other value locks
		// landscape.
		orientationPref = defaultPrefs.getString("screen_orientation", "Portrait");

		if (orientationPref.equals("Automatic"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
		} else if (orientationPref.equals("Portrait"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		isForeground = true;
		
		pollerThread = new PlaybackPoller(this);
		
		pollerThread.start();
	}
	
	/**
	 * Marks the adapter as handed over so onDestroy keeps its cursor open; onCreate of the next
	 * instance retrieves it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		isRetainingConfig = true;
		return adapter;
	}
	
	/**
	 * Writes the keys that onCreate reads back when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outcicle)
	{
		outcicle.putString("selectedalbum", selectedArtistId);
		outcicle.putString("artist", artistName);
		super.onSaveInstanceState(outcicle);
	}
	
	/**
	 * Sets up the now playing bar once the playback service is bound.
	 */
	@Override
	public void onServiceConnected(ComponentName classname, IBinder obj)
	{
		MediaUtils.setupNowPlaying(this, null);
	}
	
	/**
	 * Losing the playback service closes this screen.
	 */
	@Override
	public void onServiceDisconnected(ComponentName classname)
	{
		finish();
	}
}
