/*
 * Shows the device's music grouped by parent folder and lets the user open a folder's tracks,
 * filter folders by path, multi-select folders, add them to playlists, delete them and rescan
 * storage. onCreate binds the playback service and registers broadcast receivers. It then either
 * reuses the adapter retained across a configuration change or creates one and starts an
 * asynchronous folder query through queryMedia, while updateCursor installs a cursor on the
 * adapter and restores a saved scroll row. onResume reloads the skin when the chosen skin package
 * changed, rebuilds the popup menu, applies preferences and queries again; onPause and onDestroy
 * undo the registrations. The scroll row and search word are written to preferences in onDestroy
 * and read back in onCreate, and the static firstVisiblePosition and firstVisibleOffset carry them
 * to updateCursor.
 */
package com.maven.list;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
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
import android.graphics.drawable.ColorDrawable;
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
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.maven.InfoClass.CompanyInfoActivity;
import com.maven.InfoClass.SettingsActivity;
import com.maven.menu.MenuActionListener;
import com.maven.menu.MenuEntry;
import com.maven.menu.MenuManager;
import com.maven.etc.AppConfig;
import com.maven.etc.CustomLayoutFactory;
import com.maven.etc.NewFunctionNoticeDialogActivity;
import com.maven.player3.MediaButtonReceiver;
import com.maven.player3.PlaybackService;
import com.maven.player3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FolderBrowserActivity extends ListActivity implements ServiceConnection, View.OnCreateContextMenuListener, MenuActionListener, ActivityCallbacks {
	/**
	 * Ids of the popup menu entries that setupMenu builds and onMenuItemSelected dispatches on.
	 */
	public final int settingsMenuId = 1;
	public final int multiSelectMenuId = 2;
	public final int rescanMenuId = 3;
	public final int infoMenuId = 4;
	public final int exitMenuId = 5;
	public final int searchMenuId = 6;
	/**
	 * Skin-supplied menu icons. loadSkin fills each one only when the skin package has the
	 * matching drawable, so a later skin that lacks one keeps the earlier value.
	 */
	private Drawable settingsIcon, settingsSelectedIcon, multiSelectIcon, multiSelectSelectedIcon, rescanIcon, rescanSelectedIcon, searchIcon, searchSelectedIcon, infoIcon, infoSelectedIcon, exitIcon, exitSelectedIcon;

    TextView songTab;
    TextView albumTab;
    TextView folderTab;
    TextView artistTab;
    TextView playlistTab;

	/**
	 * Mirrors the isSelectFolder preference; it is refreshed in onResume and again in queryMedia,
	 * where it restricts the query.
	 */
	private boolean selectFolderMode = false;
	protected boolean serviceStarted;
	protected boolean showDetails;

	/**
	 * Package whose resources supply the skin. It is public and static, so it can be read without
	 * an instance, and onResume sets it to the skin_select preference or to this app's own
	 * package.
	 */
	public static String skinPackage = null;
	/**
	 * Resources of skinPackage, set by loadSkin; the getSkin lookups dereference it, so they may
	 * only run after loadSkin.
	 */
	private Resources skinResources = null;

	int pathColumn;
	LinearLayout rootLayout;

    /**
     * Play and pause icons for the now-playing button and the skin's default album art; only
     * loadSkin assigns them.
     */
    private Drawable playDrawable, pauseDrawable, albumArtDefault;
    /**
     * Fallback artwork for the now-playing bar, built from the app drawable in onCreate and
     * replaced by a redrawn skin bitmap in loadSkin.
     */
    private BitmapDrawable defaultAlbumArt;
    /**
     * Pixel size of the built-in default album art, measured in onCreate so loadSkin can redraw
     * the skin's art at the same size.
     */
    private int albumArtWidth;
    private int albumArtHeight;

    private TextView multiSelectTab, multiPlayTab, multiAddTab, multiDeleteTab, multiShareTab;

    Drawable folderIcon;
    Drawable checkIcon;

    private String menuBgColor;

    LinearLayout nowPlayingLayout;
    ImageView nowPlayingView;
    TextView nowPlayingArtist, nowPlayingTitle;
    /**
     * Context-menu item id that onContextItemSelected maps to launchSearch.
     */
    private static final int launchSearchId = 15;
    /**
     * selectedPath is the folder of the row last long-pressed, set in onCreateContextMenu and read
     * by the single-item context actions. album and artist feed launchSearch, and a non-null
     * albumId switches queryMedia and updateTitle to their album-specific branches.
     */
    private String selectedPath, songTitle, artist, album, albumId, artistId;

    Menu contextMenu;

    private ImageView nowPlayingPlayIcon;
    private ImageView nowPlayingAlbumArt;

    private ServiceToken serviceConnector;

    /**
     * Pending list row to scroll to, or -1 for none. It is static so it outlives the activity
     * instance, and updateCursor consumes it by resetting it to -1.
     */
    private static int firstVisiblePosition = -1;
    /**
     * Pixel offset of the first visible row from the list top, saved in onDestroy and passed with
     * firstVisiblePosition to setSelectionFromTop; unlike the row, it is kept only in memory.
     */
    private static int firstVisibleOffset = -1;

    /**
     * Set when onRetainNonConfigurationInstance hands the adapter to the next instance, telling
     * onDestroy to leave the cursor open.
     */
    private boolean retainingInstance;
    EditText searchBox;

    /**
     * Holds the first visible row and the last search word under keys written in onDestroy and
     * read in onCreate.
     */
    private SharedPreferences positionPrefs;

    private LinearLayout searchLayout;

    TabWidget multiSelectBar;
    private boolean firstRun = true;
    /**
     * Starts true; only the canceled branch of request 19 in onActivityResult changes it, setting
     * it to false.
     */
    private boolean refreshPending = true;

    private LinearLayout folderTabStrip;
    private LinearLayout mainTitleLayout;
    private TabWidget buttonBar;
    private ImageView openSearchButton;
    private TextView mainTitleText;

	private String orientationSetting = null;
	private String newListSelect = null;
	private String oldListSelect = null;
	boolean skinLoaded = false;
	int line1Color;
	int line2Color;
	private String currentSkin = null;
	private String lastSkin = null;
	private LinearLayout nowPlayLayout;
	/**
	 * searchMode records the state last set by setSearchMode. searchWord is the path filter passed
	 * to queryMedia, and an empty string matches every folder.
	 */
	boolean searchMode;
	String searchWord = "";
    /**
     * Folder cursor shown by the adapter. Whether it is null decides if updateCursor shows the
     * database error, and onDestroy closes it unless the adapter is being retained.
     */
    Cursor cursor;

    private AudioManager audioManager = null;
	private ComponentName mediaButtonComponent = null;
	protected Object lock = new Object();

    ImageView menuButton;

    private View.OnClickListener menuClickListener = new MenuButtonListener(this);
	private ListView trackList;
	private BroadcastReceiver playStateReceiver = new PlayStateReceiver(this);
	InputMethodManager inputMethodManager;

    /**
     * Preference file and key read in onCreate; while the key is true the new-function notice
     * activity is not started.
     */
    private SharedPreferences noticePrefs = null;
    private final String noticePrefsName = "SPF_NewFunctionNoticeDialogActivity";
    private final int noticePrefsMode = 0;
    private final String noticeKey = "SPF_NewFunctionNoticeDialogActivity_keyNeverShow01";
    private boolean neverShowNotice = false;

	/**
	 * Starts a fresh search: a new adapter with no cursor replaces the current one, so the list
	 * empties until the asynchronous query for s returns. s is used as the _path filter, and
	 * queryString is passed as null, so no MediaStore filter parameter is added.
	 */
	public void search(CharSequence s) {
		adapter = new FolderListAdapter(this, getApplication(), this,	R.layout.track_list_item, null, new String[] {}, new int[] {});
		setListAdapter(adapter);
		searchWord=s.toString();
        queryMedia(adapter.getQueryHandler(), null, s.toString());
	}

	/**
	 * Swaps the title bar between its normal and search states. Searching hides the open-search
	 * button and title and shows the cancel button and search field; the other state reverses all
	 * four. findMainViews must have found these views first.
	 */
	public void setSearchMode(boolean searching) {
		if (searching) {
			openSearchButton.setVisibility(View.GONE);
			mainTitleText.setVisibility(View.GONE);
			searchCancelButton.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			openSearchButton.setVisibility(View.VISIBLE);
			mainTitleText.setVisibility(View.VISIBLE);
			searchCancelButton.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}
		searchMode = searching;
	}

	private TextWatcher searchWatcher = new SearchTextWatcher(this);

	View.OnClickListener nowPlayClickListener = new NowPlayClickListener(this);

    SharedPreferences prefs;
    boolean albumUnknown;
    boolean artistUnknown;

    private View.OnClickListener searchCancelListener = new CancelSearchClickListener(this);
    ImageView searchCancelButton;

    /**
     * Receives messages 0 and 2, which the rescan menu entry sends on platforms above Jelly Bean
     * MR2.
     */
    Handler scanStateHandler = new ScanStateHandler(this);

    MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerClient(this);
    MediaScannerConnection mediaScanner;

    private View.OnClickListener multiSelectListener = new MultiSelectClickListener(this);

    private BroadcastReceiver metaChangedReceiver = new MetaChangedReceiver(this);

    private BroadcastReceiver scanReceiver = new ScanReceiver(this);

    private BroadcastReceiver exitReceiver = new ExitReceiver(this);
	/**
	 * Receives message 0, which updateCursor sends one second after finding no cursor; onPause
	 * removes its pending messages.
	 */
	Handler delayHandler = new ScanHandler(this);
	/**
	 * Registered only when the rescan menu entry is chosen, apart from scanReceiver, which
	 * onCreate registers.
	 */
	private final BroadcastReceiver rescanReceiver = new ScanReceiver(this);
	/**
	 * When true, the next onResume skips MediaUtils.refreshNowPlaying. A canceled request 19 sets
	 * it and a confirmed one clears it.
	 */
	boolean scanRequested = false;
	FolderBrowserActivity activityRef = null;
    public MenuManager popupMenu;
	/**
	 * Raw map from list position to the folder path checked at that position, toggled in
	 * onListItemClick during multi-select.
	 */
	public HashMap checkedPositions;
	/**
	 * Adapter of the folder list. It may come from a previous instance through
	 * getLastNonConfigurationInstance, and onDestroy sets it to null.
	 */
	public FolderListAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Read before the scroll-restore test below, which compares it with the word saved by the
        // last onDestroy.
        searchWord = MediaUtils.getSearchWord();

        positionPrefs = getSharedPreferences("SAVED_FIRST_VISIBLE_POSITION", MODE_PRIVATE);
        String lastSearchWord = positionPrefs.getString("FolderBrowserActivity_lastInputedSearchWord", "");

        // The saved scroll row is restored only when it belongs to the same list. With
        // MediaUtils.freshStart set, that is only when neither the current nor the last search word is
        // set; otherwise it is only when the last search word equals the current one.
        if (MediaUtils.freshStart) {
			if(searchWord.length() == 0 && lastSearchWord.length() == 0) {
            firstVisiblePosition = positionPrefs.getInt("FolderBrowserActivity_firstVisiblePosition", 0);
			}
        }
		else {
            if (lastSearchWord.equals(searchWord)) {
                firstVisiblePosition = positionPrefs.getInt("FolderBrowserActivity_firstVisiblePosition", 0);
            }
        }

        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Binds to the playback service. onServiceConnected then sets up the now-playing bar, and
        // onServiceDisconnected finishes the activity.
        serviceConnector = MediaUtils.bindToService(this, this);
        // The extra defaults to true, so only an explicit false from the launching intent shows
        // the toast.
        if(!getIntent().getBooleanExtra("license_success", true)) {
            Toast.makeText(this, "Please check your authentication", Toast.LENGTH_SHORT).show();
        }

        // Media scanner and unmount broadcasts carry a file: data URI, so the filter needs the
        // file scheme for these intents to match.
        IntentFilter scanIntentFilter = new IntentFilter();
        scanIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        scanIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        scanIntentFilter.addDataScheme("file");
        registerReceiver(scanReceiver, scanIntentFilter);

        // Custom exit broadcast; exitReceiver is unregistered in onDestroy.
        IntentFilter exitIntentFilter = new IntentFilter("com.maven.player3.exit");
        registerReceiver(exitReceiver, exitIntentFilter);

		setContentView(R.layout.media_picker_activity);
		MediaUtils.updateButtonBar(this, R.id.foldertab);

        ListView lv = getListView();
        lv.setOnCreateContextMenuListener(this);
        lv.setTextFilterEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Non-null only after a configuration change, when onRetainNonConfigurationInstance handed
        // over the previous instance's adapter.
        adapter = (FolderListAdapter) getLastNonConfigurationInstance();

        if (adapter == null) {
            // cursor is still null in a new instance, so the adapter starts empty until the
            // asynchronous query returns rows.
            adapter = new FolderListAdapter(this, getApplication(), this, R.layout.track_list_item, cursor, new String[] {}, new int[] {});
            setListAdapter(adapter);
            setTitle(R.string.working_albums);
            queryMedia(adapter.getQueryHandler(), null, "" + searchWord);
        } else {
            // The retained adapter was created for the destroyed activity, so it is pointed at
            // this one before use.
            adapter.setActivity(this);
            setListAdapter(adapter);
            cursor = adapter.getCursor();
            if (cursor != null) {
                // Reuses the retained rows without a new query and restores the scroll position
                // through updateCursor.
                updateCursor(cursor);
            } else {
                queryMedia(adapter.getQueryHandler(), null, "" + searchWord);
            }
        }
        trackList = getListView();
        MediaUtils.setupTabs(this);
        // skinLoaded is still false here because loadSkin first runs in onResume, so this menu
        // gets the built-in icons; onResume rebuilds it.
        setupMenu();

        findMultiSelectViews();

        // Remembered so onResume can tell whether the list_select preference changed while another
        // screen was open.
        oldListSelect = prefs.getString("list_select", "TAG Name");

        // Must come before setSearchMode and the listener setup below, which use the views it
        // finds.
        findMainViews();

        if(!searchWord.equals("") && searchWord.length() > 0) {
            setSearchMode(true);
        } else {
            setSearchMode(false);
        }
        openSearchButton.setOnClickListener(new OpenSearchClickListener(this));

        folderTabStrip.setVisibility(View.VISIBLE);

        nowPlayingPlayIcon.setOnClickListener(nowPlayClickListener);

        searchBox.addTextChangedListener(searchWatcher);

        // searchWatcher is already attached, so filling the box here also notifies the watcher.
        if (!searchWord.equals("")) {
            searchBox.setText(searchWord);
        }

        // Show the new-function notice unless the user chose never to see it again
        noticePrefs = getSharedPreferences(noticePrefsName, MODE_PRIVATE);
        neverShowNotice = noticePrefs.getBoolean(noticeKey, false);
        if (AppConfig.newFunctionNoticeEnabled) {
            if (!neverShowNotice) {
                if (!NewFunctionNoticeDialogActivity.isShowing) {
                    Intent intent = new Intent(this, NewFunctionNoticeDialogActivity.class);
                    startActivity(intent);
                }
            }
        }

        menuButton.setOnClickListener(menuClickListener);

        // playStateReceiver listens for the player's state-change broadcast until onDestroy.
        IntentFilter playStateIntentFilter = new IntentFilter();
        playStateIntentFilter.addAction("com.maven.player3.playstatechanged");
        registerReceiver(playStateReceiver, playStateIntentFilter);

        Resources res = getResources();
        // Decoded once to measure the default art; bitmap filtering and dithering are turned off
        // on the drawable.
        Bitmap b = BitmapFactory.decodeResource(res,
                R.drawable.albumart_mp_unknown_list);
        defaultAlbumArt = new BitmapDrawable(res, b);
        defaultAlbumArt.setFilterBitmap(false);
        defaultAlbumArt.setDither(false);

        albumArtWidth = MediaUtils.getBitmapWidth(defaultAlbumArt);
        albumArtHeight = MediaUtils.getBitmapHeight(defaultAlbumArt);

    }

	/**
	 * Routes inflation through CustomLayoutFactory. The platform accepts only one factory per
	 * inflater, so this must run once and before any view is inflated with it.
	 */
	protected void installLayoutFactory() {
	    LayoutInflater i = getLayoutInflater();
	    CustomLayoutFactory mythemeOverride = new CustomLayoutFactory(i);
	    i.setFactory(mythemeOverride);
	}

	/**
	 * Looks resId up by name among the skin package's strings; an identifier of 0 means the skin
	 * has no such entry, and null is returned.
	 */
	private String getSkinString(String resId) {
		int identifier = skinResources.getIdentifier(resId, "string", skinPackage);
		if (identifier!=0) {
			String item = skinResources.getString(identifier);
			return item;
		} else {
			return null;
		}
	}
	/**
	 * Same name lookup for drawables, giving null when the skin lacks the entry.
	 */
	private Drawable getSkinDrawable(String resId) {
		int identifier = skinResources.getIdentifier(resId, "drawable", skinPackage);
		if (identifier!=0) {
			Drawable item = skinResources.getDrawable(identifier);
			return item;
		} else {
			return null;
		}
	}
	/**
	 * Returns the skin color, or 0 when it is absent. Callers treat 0 as not provided, so a skin
	 * color whose value is 0 is handled like a missing one.
	 */
	private int getSkinColor(String resId) {
		int identifier = skinResources.getIdentifier(resId, "color", skinPackage);
		if (identifier!=0) {
			return skinResources.getColor(identifier);
		} else {
			return 0;
		}
	}
	/**
	 * Same lookup for a color state list, giving null when it is missing.
	 */
	private ColorStateList getSkinColorStateList(String resId) {
		int identifier = skinResources.getIdentifier(resId, "color", skinPackage);
		if (identifier!=0) {
			return skinResources.getColorStateList(identifier);
		} else {
			return null;
		}
	}

	/**
	 * Flattens the track ids of every checked folder into one array in folder order; for example,
	 * folders with ids {3, 7} and {} give [3, 7]. When no track is found at all, the result is the
	 * one-element array [-1] rather than an empty array. Each lookup result is read directly, so
	 * MediaUtils.getTrackIdsForPath has to return an array, possibly an empty one.
	 */
	public long[] getCheckedTrackIds() {
		String[] paths = adapter.getCheckedPaths();
		long [] ids = null;
		Vector<Long> allIds = new Vector<Long>();
		for(int i=0;i<paths.length;i++){
			ids = MediaUtils.getTrackIdsForPath(this, "" + paths[i]);
			for(int j=0;j<ids.length;j++){
				allIds.add(ids[j]);
			}
		}
		int size = allIds.size();
		if(size != 0){
			ids = new long[size];
			for(int i=0;i<size;i++){
				ids[i] = allIds.get(i).longValue();
			}
		}
		else {
			ids = new long[1];
			ids[0] = -1;
		}
		return ids;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 4 is the CreatePlaylist screen started in onContextItemSelected.
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				// The last path segment of the returned URI is the id of the new playlist.
				Uri uri = intent.getData();
				if (uri != null) {
					long[] ids;
					if(adapter.isMultiSelectMode()) {
						ids = getCheckedTrackIds();

						// In multi-select the id is parsed as an int and the mode is left
						// afterwards; the single-folder branch parses a long from the same segment
						// and stays in its mode.
						int checkedPlaylistNum = Integer.valueOf(uri.getLastPathSegment()).intValue();

						MediaUtils.addToPlaylist(this, ids, checkedPlaylistNum);
						adapter.setMultiSelectMode(false);
					} else {
						ids = MediaUtils.getTrackIdsForPath(this, selectedPath);
						MediaUtils.addToPlaylist(this, ids, Long.parseLong(uri.getLastPathSegment()));
					}
				}
			}
			break;
		case 11: {
			// Canceling request 11 closes this screen; any other result re-queries the list with
			// the current search word.
			if(resultCode == RESULT_CANCELED) {
				finish();
			} else {
				queryMedia(adapter.getQueryHandler(), null, "" + searchWord);
			}
			break;
		}
		case 19: {
			// On OK the checked folders' tracks are passed to MediaUtils.setAsRingtone, the list
			// is redrawn and MediaUtils.finishDelete runs.
			if(resultCode == RESULT_OK) {
				MediaUtils.setAsRingtone(this, getCheckedTrackIds());
				adapter.notifyDataSetChanged();
				MediaUtils.finishDelete(activityRef);
				scanRequested = false;
			} else {
				// Setting scanRequested makes the next onResume skip MediaUtils.refreshNowPlaying.
				MediaUtils.cancelDelete(activityRef);
				refreshPending = false;
				scanRequested = true;
			}
			break;
		}
		}
	}

	/**
	 * In multi-select the ids are not read from bundle, which may then be null; the confirm
	 * listener gets null ids.
	 */
	final void showDeleteDialog(Bundle bundle, boolean isMultiSelect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final long[] deletedIds;
        String message = null;
        if(isMultiSelect) {
        	deletedIds = null;
        	message = getString(R.string.multiselect_delete_notify);
        } else {
        	// These keys match the bundle that the single-delete context action builds.
        	deletedIds = bundle.getLongArray("items");
        	message = bundle.getString("description");
        }

		builder.setMessage(message);
		// The positive and negative buttons each get their own listener, both given the mode flag.
		builder.setPositiveButton(R.string.delete_confirm_button_text, new DeleteConfirmListener(this, isMultiSelect, deletedIds));
		builder.setNegativeButton(R.string.cancel, new DeleteCancelListener(this, isMultiSelect));

		builder.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Item ids match those added in onCreateContextMenu, plus the playlist entries
	 * MediaUtils.makePlaylistMenu puts in the submenu. The single-item cases act on selectedPath,
	 * which onCreateContextMenu captured for the long-pressed row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Opens CreatePlaylist; the new playlist's URI returns in onActivityResult request 4,
		// which adds the tracks.
		case 4: {
			intent = new Intent();
			intent.setClass(FolderBrowserActivity.this, CreatePlaylist.class);
			startActivityForResult(intent, 4);
			return true;
		}
		case 5: {
			long [] ids;
			// Plays every track of the long-pressed folder, starting at index 0.
			ids = MediaUtils.getTrackIdsForPath(this, selectedPath);
			MediaUtils.playAll(this, ids, 0);
			return true;
		}
		case 3: {
			long [] ids;
			if(adapter.isMultiSelectMode()) {
				ids = getCheckedTrackIds();
				// The playlist id travels in the menu item's intent under playlist; a missing
				// extra gives 0.
				MediaUtils.addToPlaylist(this, ids, item.getIntent().getLongExtra("playlist", 0));
				adapter.setMultiSelectMode(false);
			} else {
				ids = MediaUtils.getTrackIdsForPath(this, selectedPath);
				MediaUtils.addToPlaylist(this, ids, item.getIntent().getLongExtra("playlist", 0));
			}
			return true;
		}
		case 10: {
			long[] ids = MediaUtils.getTrackIdsForPath(this, selectedPath);
			// The bundle carries the folder's track ids and a message naming the folder, the two
			// values showDeleteDialog reads in single mode.
			String description = String.format(getString(R.string.delete_folder_desc_nosdcard), selectedPath);
			Bundle info = new Bundle();
			info.putString("description", description);
			info.putLongArray("items", ids);
			showDeleteDialog(info, false);
			return true;
		}
		case launchSearchId:
			launchSearch();
			return true;

		// Appends to the current play queue instead of a stored playlist.
		case 12:
			if(adapter.isMultiSelectMode()) {
				MediaUtils.addToCurrentPlaylist(this, getCheckedTrackIds());
				adapter.setMultiSelectMode(false);
			} else {
				MediaUtils.addToCurrentPlaylist(this, MediaUtils.getTrackIdsForPath(this, selectedPath));
			}
			return true;
		// Toggles multi-select mode, as the multi-select popup entry does.
		case 14:
			boolean isMultiSelect = adapter.isMultiSelectMode();
			if(isMultiSelect) {
				adapter.setMultiSelectMode(false);
			} else {
				adapter.setMultiSelectMode(true);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * show receives skinLoaded, which stays false until onResume has run loadSkin.
	 */
	public void toggleMenu() {
		if (popupMenu.isShowing()) {
			popupMenu.hide();
		}
		else {
			popupMenu.show(skinLoaded);
		}
	}

	/**
	 * The title comes from the _path of the first row but is used only when albumId is set;
	 * otherwise the generic albums title is shown. An empty cursor leaves the title as an empty
	 * string. Moving to the first row changes the cursor position, so code that reads the current
	 * row must position it again, as onCreateContextMenu does.
	 */
	private void updateTitle() {
		if (cursor == null || cursor.isClosed()) return;
		String title = "";
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			title = cursor.getString(cursor.getColumnIndexOrThrow("_path"));
		}
		if (albumId != null && title != null) {
			setTitle(title);
		}
		else {
			setTitle(R.string.albums_title);
		}
	}

	/**
	 * Swaps c into the adapter, which closes the cursor it held before, then branches on the
	 * cursor field. With no cursor it shows the database error, closes any context menu and
	 * schedules message 0 on delayHandler one second later. With a cursor it restores a pending
	 * scroll row once, hides the error and refreshes the tab bar and title.
	 */
	public void updateCursor(Cursor c) {
		if (adapter != null) {
			adapter.changeCursor(c);
			if (cursor == null) {
				MediaUtils.displayDatabaseError(this);
				closeContextMenu();
				delayHandler.sendEmptyMessageDelayed(0, 1000);
			}
			else {
				// The restore happens once, because resetting to -1 keeps later cursor swaps from
				// jumping back. For example, a saved row 12 with offset -30 scrolls so that row 12
				// starts 30 pixels above the list top.
				if (firstVisiblePosition >= 0) {
					getListView().setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
					firstVisiblePosition = -1;
				}
				MediaUtils.hideDatabaseError(this);
				MediaUtils.updateButtonBar(this, R.id.foldertab);
				updateTitle();
			}
		}
	}

	@Override
	public void onMenuItemSelected(MenuEntry entry) {
		Intent intent;
		switch (entry.getId()) {
		case settingsMenuId: {
			intent = new Intent();
			intent.setClass(FolderBrowserActivity.this, SettingsActivity.class);
			startActivity(intent);
		}
			break;
		case multiSelectMenuId: {
			// Toggles multi-select mode, as context item 14 does.
			boolean isMultiSelect = adapter.isMultiSelectMode();
			if(isMultiSelect) {
				adapter.setMultiSelectMode(false);
			} else {
				adapter.setMultiSelectMode(true);
			}
			break;
		}
		// Rescan. rescanReceiver is registered here and unregistered in onDestroy.
		case rescanMenuId: {
			IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			f.addDataScheme("file");
			registerReceiver(rescanReceiver, f);

			// From API 19 on, ordinary apps may not send ACTION_MEDIA_MOUNTED. The list is
			// invalidated instead, and the work goes through scanStateHandler messages 0 and 2.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				((FolderListAdapter) getListAdapter()).notifyDataSetInvalidated();
				scanStateHandler.sendEmptyMessage(0);
				scanStateHandler.sendEmptyMessage(2);
			} else {
				// Older platforms rescan on a media-mounted broadcast
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				sendBroadcast(scanIntent);
			}
		}
			break;
		case infoMenuId:
			intent = new Intent(FolderBrowserActivity.this, CompanyInfoActivity.class);
			startActivity(intent);
			break;
		case exitMenuId: {
			try {
				// Asks the service to shut down before this screen finishes; a remote failure is
				// only logged, and finish still runs.
				MediaUtils.service.doDestroy();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			finish();
		}
			break;
		}
	}

	public boolean isMenuShowing() {
		return popupMenu.isShowing();
	}

	/**
	 * Builds a media-search chooser from the known album and artist, leaving unknown parts out of
	 * the query, the extras and the title. For example, album X with an unknown artist gives the
	 * query X, while an unknown album with artist Y gives a query with a leading space, " Y".
	 */
	void launchSearch() {

		String focus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
		String query = "";
		String SearchUI = "";

		Intent i = new Intent();
		i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (!albumUnknown) {
			query = album;
			SearchUI = album;
			i.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
		}

		if (!artistUnknown) {
			query = query + " " + artist;
			SearchUI = SearchUI + " " + artist;
			i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
		}

		i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus);

		String title = getString(R.string.mediasearch, SearchUI);
		i.putExtra(SearchManager.QUERY, query);
		startActivity(Intent.createChooser(i, title));
	}

	/**
	 * All five tabs share multiSelectListener, which has to tell them apart by the clicked view.
	 * setContentView must have run first.
	 */
	private void findMultiSelectViews() {
		multiSelectTab = (TextView) findViewById(R.id.multiselect_tab);
		multiPlayTab = (TextView) findViewById(R.id.multiplay_tab);
		multiAddTab = (TextView) findViewById(R.id.multiadd_tab);
		multiDeleteTab = (TextView) findViewById(R.id.multidelete_tab);
		multiShareTab = (TextView) findViewById(R.id.multishare_tab);
		multiSelectTab.setOnClickListener(multiSelectListener);
		multiPlayTab.setOnClickListener(multiSelectListener);
		multiAddTab.setOnClickListener(multiSelectListener);
		multiDeleteTab.setOnClickListener(multiSelectListener);
		multiShareTab.setOnClickListener(multiSelectListener);
	}

	/**
	 * Caches the views used throughout the class. It must run after setContentView and before any
	 * method that touches the title bar, search views, now-playing bar or tabs.
	 */
	private void findMainViews() {
		nowPlayLayout = (LinearLayout) findViewById(R.id.ll_nowPlay);
		mainTitleText = (TextView) findViewById(R.id.tv_mainTitle);
		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		openSearchButton = (ImageView) findViewById(R.id.iv_openSearch);
		mainTitleLayout = (LinearLayout) findViewById(R.id.ll_main_title);
		folderTabStrip = (LinearLayout) findViewById(R.id.strip_foldertab);
		buttonBar = (TabWidget) findViewById(R.id.buttonbar);
		songTab = (TextView) findViewById(R.id.songtab);
		albumTab = (TextView) findViewById(R.id.albumtab);
		folderTab = (TextView) findViewById(R.id.foldertab);
		artistTab = (TextView) findViewById(R.id.artisttab);
		playlistTab = (TextView) findViewById(R.id.playlisttab);
		nowPlayingLayout = (LinearLayout) findViewById(R.id.nowplaying);
		nowPlayingArtist = (TextView) findViewById(R.id.artist);
		nowPlayingTitle = (TextView) findViewById(R.id.title);
		rootLayout = (LinearLayout) findViewById(R.id.root_media_picker_activity_xml);
		searchBox = (EditText) findViewById(R.id.etSearch);
		searchCancelButton = (ImageView) findViewById(R.id.SearchCancel);
		menuButton = (ImageView) findViewById(R.id.ll_menu);
		searchCancelButton.setOnClickListener(searchCancelListener);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.nowPlayingPlayIcon = (ImageView) this.findViewById(R.id.ivNWplay);
		this.nowPlayingAlbumArt = (ImageView) this.findViewById(R.id.ivNWalbum);
		multiSelectBar = (TabWidget) findViewById(R.id.multiselect_bar);
	}

	/**
	 * Rebuilds the popup menu on each call, using the skin's icons and background color when a
	 * skin is loaded and the built-in drawables otherwise. The new items are applied only while
	 * the menu is hidden, and a failure in setItems is shown in an error dialog instead of
	 * propagating.
	 */
	private void setupMenu() {
		popupMenu = new MenuManager(this, this, getLayoutInflater(), R.id.root_media_picker_activity_xml);
		ArrayList<MenuEntry> mMenuCustomEntries = new ArrayList<MenuEntry>();
		Resources res = getResources();
		if (skinLoaded) {
			popupMenu.setBackgroundColor(menuBgColor);
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_settings), settingsIcon, settingsSelectedIcon, settingsMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_multi_select), multiSelectIcon, multiSelectSelectedIcon, multiSelectMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_rescan), rescanIcon, rescanSelectedIcon, rescanMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_company_info), infoIcon, infoSelectedIcon, infoMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_exit), exitIcon, exitSelectedIcon, exitMenuId));
		} else {
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_settings), R.drawable.menu_ic_setting, R.drawable.menu_ic_setting_selection, settingsMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_multi_select), R.drawable.menu_ic_multi, R.drawable.menu_ic_multi_selection, multiSelectMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_rescan), R.drawable.menu_ic_rescan, R.drawable.menu_ic_rescan_selection, rescanMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_company_info), R.drawable.menu_ic_info, R.drawable.menu_ic_info_selection, infoMenuId));
			mMenuCustomEntries.add(new MenuEntry(res.getString(R.string.menu_exit), R.drawable.menu_ic_exit, R.drawable.menu_ic_exit_selection, exitMenuId));
		}
		if (!popupMenu.isShowing()) {
			try {
				popupMenu.setItems(mMenuCustomEntries);
			} catch(Exception e) {
				AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
				menuDialog.setTitle("Error");
				menuDialog.setMessage(e.getMessage());
				menuDialog.show();
			}
		}
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
    	retainingInstance = true;
        return adapter;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		MediaUtils.setupNowPlaying(this, null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        menu.add(0, 5, 0, R.string.play_selection);

        SubMenu sub = menu.addSubMenu(0, 1, 0,
                R.string.add_to_playlist);
        MediaUtils.makePlaylistMenu(this, sub);

        menu.add(0, 10, 0, R.string.delete_item);
        menu.add(0, 14, 0, R.string.menu_multi_select);

		if (menuInfo != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            cursor.moveToPosition(info.position);
            selectedPath = cursor.getString(cursor.getColumnIndexOrThrow("_path"));
			menu.setHeaderTitle(selectedPath);
		}

		this.contextMenu = menu;
	}

    @Override
    public void onDestroy() {
        // A retained adapter's cursor serves the next instance.
        if (cursor != null && ! retainingInstance) {
            cursor.close();
        }
        // Saves the first visible row and the current search word so the next onCreate can restore
        // the row when the search matches; the top row's offset goes only to the static field.
        ListView listView = getListView();
        if (listView != null) {
            this.searchWord = MediaUtils.getSearchWord();
            SharedPreferences.Editor editor = positionPrefs.edit();
            editor.putInt("FolderBrowserActivity_firstVisiblePosition", listView.getFirstVisiblePosition());
            editor.putString("FolderBrowserActivity_lastInputedSearchWord", this.searchWord);
            Log.d("exSearch Length", String.valueOf(this.searchWord.length()));
            editor.commit();
            View listSubView = listView.getChildAt(0);
            if (listSubView != null) {
                FolderBrowserActivity.firstVisibleOffset = listSubView.getTop();
            }
        }
        // From here on, onCreate restores the row only when the saved search word equals the
        // current one.
        MediaUtils.freshStart = false;
        try {
            // When the service is not showing its notification, the package is restarted through
            // ActivityManager; a remote failure is only logged.
            if(MediaUtils.service != null && !MediaUtils.service.isNotificationRunning()) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.restartPackage(getPackageName());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MediaUtils.unbindFromService(serviceConnector);
        // Without retention the adapter lets go of its cursor; with retention the next instance
        // keeps using it.
        if (! retainingInstance) {
            if (adapter != null) {
         		adapter.changeCursor(null);
            }
        }
        // Detaches the adapter from the list and drops this instance's reference to it.
        setListAdapter(null);
        adapter = null;
        MediaUtils.unregisterReceiverSafely(this, exitReceiver);
        MediaUtils.unregisterReceiverSafely(this, playStateReceiver);
        MediaUtils.unregisterReceiverSafely(this, rescanReceiver);
        MediaUtils.unregisterReceiverSafely(this, scanReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the popup menu, then leaves multi-select, and only after that falls
        // through to the default handling; the menu key toggles the popup. Cases handled here
        // return true at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuShowing()) {
                toggleMenu();
            }
            else {
                boolean isMultiSelect = adapter.isMultiSelectMode();
                if(isMultiSelect) {
                    adapter.setMultiSelectMode(false);
                }
                else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyDown(keyCode, event);
        }
        else return super.onKeyDown(keyCode, event);

        return true;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In multi-select a tap toggles the folder's check mark and its entry in checkedPositions,
		// and an empty list ignores the tap. The presence test looks for the path anywhere in the
		// map, but the removal is by this position.
		if(adapter.isMultiSelectMode()){
		 		if (cursor == null || cursor.getCount() < 1) {
					return;
				}
				cursor.moveToPosition(position);
				String path = cursor.getString(pathColumn);
				View folderMultiCheck = v.findViewById(R.id.ivMultiCheck_Image);
				if(!checkedPositions.containsValue(path)){
					checkedPositions.put(position, path);
					folderMultiCheck.setVisibility(View.VISIBLE);
				}else {
					checkedPositions.remove(position);
		folderMultiCheck.setVisibility(View.GONE);
		}
		}else {
			// Outside multi-select, the folder stored in the row's view holder is passed to
			// TrackBrowserActivity under folder.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClass(FolderBrowserActivity.this, TrackBrowserActivity.class);
			FolderViewHolder tag = (FolderViewHolder) v.getTag();
			tag.line1 = (TextView) v.findViewById(R.id.line1);
			intent.putExtra("folder", tag.folder);
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(metaChangedReceiver);
		delayHandler.removeCallbacksAndMessages(null);
		MediaUtils.onActivityPaused(this);
		if (popupMenu.isShowing())
			popupMenu.hide();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

        // The immersive flags exist only above Jelly Bean MR2, so older platforms skip this block.
        boolean useImmersiveMode = prefs.getBoolean("use_immersive", false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            View decorView = getWindow().getDecorView();
            if (useImmersiveMode) {
                MediaUtils.enterImmersiveMode(decorView);
            }
            else {
                MediaUtils.exitImmersiveMode(decorView);
            }
        }
		MediaUtils.onActivityResumed(this);
		IntentFilter avstate = new IntentFilter();
		avstate.addAction("com.maven.player3.metachanged");
		registerReceiver(metaChangedReceiver, avstate);
		MediaUtils.updateNowPlayingBar(this);
		MediaUtils.setCurrentActivity(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Registers MediaButtonReceiver for hardware media buttons on each resume.
		mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        // Fall back to the app's own resources when the selected skin package is missing
        FolderBrowserActivity.skinPackage = prefs.getString("skin_select", getPackageName());
        if (! isPackageInstalled(FolderBrowserActivity.skinPackage)) {
            FolderBrowserActivity.skinPackage = getPackageName();
        }

        currentSkin = FolderBrowserActivity.skinPackage;
        // lastSkin starts null, so the first resume always loads a skin.
        if (! currentSkin.equals(lastSkin)) {
            loadSkin();
            updateNowPlaying();
        }
        lastSkin = currentSkin;

        setupMenu();

        // The list format is sent to the service only when the preference changed since onCreate
        // or the last resume.
        newListSelect = prefs.getString("list_select", "TAG Name");

        if (!oldListSelect.equals(newListSelect)) {
        	try {
                MediaUtils.service.setListFormat(newListSelect);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        oldListSelect = newListSelect;

        if (!scanRequested) {
     		MediaUtils.refreshNowPlaying(this, null);
     	}

		// Automatic leaves orientation to the system, Portrait (the default) locks portrait, and
		// any other value locks landscape.
		orientationSetting = prefs.getString("screen_orientation", "Portrait");
		if(orientationSetting.equals("Automatic")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else if (orientationSetting.equals("Portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		selectFolderMode = prefs.getBoolean("isSelectFolder", false);

        // Re-queries on every resume with the current search word, so preference changes such as
        // the selected folders take effect.
        if(adapter != null) {
            queryMedia(adapter.getQueryHandler(), null, "" + searchWord);
         }

	}

    /**
     * Builds the folder query. With a queryHandler the query runs asynchronously and null is
     * returned; without it the cursor is queried directly and returned.
     */
    final Cursor queryMedia(AsyncQueryHandler queryHandler, String queryString, String queryPath) {
        Cursor mediaCursor = null;

        // _path is the parent folder: rtrim strips trailing characters that occur in the display
        // name and stops at the first character outside that set. For /music/a/song.mp3 with the
        // name song.mp3, the slash is not in the set, so the result is /music/a/. _songnum counts
        // the rows of each folder once GROUP BY applies.
        String [] proj = { BaseColumns._ID, MediaStore.Audio.Media.DATA,
                 MediaStore.Audio.Media.DISPLAY_NAME,
                 "rtrim(_data,_display_name) as _path",
                 "count(*) as _songnum"
        };

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.DATA + " != \"\"" );

        // Selected folders are stored as countSelect plus selectPath0 to
        // selectPath(countSelect-1); with countSelect 0, no folder restriction is added.
        selectFolderMode = prefs.getBoolean("isSelectFolder", false);
        int selectFolderNum = prefs.getInt("countSelect", 0);

        // Restrict the list to the folders the user selected
        if (selectFolderMode && selectFolderNum != 0) {
            String selectFolder = prefs.getString("selectPath0", null);
            Log.d("ccc", "셀패스" + selectFolder);

            String selectFolderWithQuatation = "\"" + selectFolder + "\"";

            // Two OR groups are built and both are ANDed in: a LIKE match anywhere in _data and an
            // exact match of the parent folder. With folders A and B this adds AND (_data LIKE
            // "%A%" OR _data LIKE "%B%") AND ("A" = rtrim(...) OR "B" = rtrim(...)), so a row must
            // sit directly in a selected folder.
            String totalSelectFolder = " AND (" + MediaStore.Audio.Media.DATA + " LIKE \"%" + selectFolder + "%\"";
            String totalSelectFolderString = " AND (" + selectFolderWithQuatation + " = " + "rtrim(_data,_display_name)";

            for (int i=1; i<selectFolderNum; i++) {
                String selectFolderInfo = prefs.getString("selectPath" + i, null);

                selectFolderWithQuatation = "\"" + selectFolderInfo + "\"";

                totalSelectFolder = totalSelectFolder + " OR " + MediaStore.Audio.Media.DATA + " LIKE \"%" + selectFolderInfo + "%\"";
            totalSelectFolderString = totalSelectFolderString + " OR " + selectFolderWithQuatation + " = " + "rtrim(_data,_display_name)";
            }

            totalSelectFolder = totalSelectFolder + ")";
            totalSelectFolderString = totalSelectFolderString + ")";

            where.append(totalSelectFolder);
            where.append(totalSelectFolderString);
        }

        // The search word is matched anywhere in _path, with embedded double quotes doubled for
        // SQL; an empty word gives LIKE "%%", which matches every folder.
        String pathString = " AND _path LIKE " + "\"%" + queryPath.replace("\"", "\"\"") + "%\"";
        where.append(pathString);

        if (albumId != null) {
            // With albumId set, the URI comes from MediaStore.Audio.Artists.Albums.getContentUri
            // with that id, and a non-empty queryString becomes an encoded filter parameter.
            Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", Long.valueOf(albumId));
            if(!TextUtils.isEmpty(queryString)) {
                uri = uri.buildUpon().appendQueryParameter("filter", Uri.encode(queryString)).build();
            }
            if (queryHandler != null) {
				// Token 0 and a null cookie; the rows arrive in the query handler's completion
				// callback, and this method returns null.
				queryHandler.startQuery(0, null, uri, proj, where.toString(), null, "_path");
            }
            else {
                mediaCursor = MediaUtils.query(FolderBrowserActivity.this, uri, proj, where.toString(), null, "_path");
            }
        }
        else {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if(!TextUtils.isEmpty(queryString)) {
                uri = uri.buildUpon().appendQueryParameter("filter", Uri.encode(queryString)).build();
            }

            // In the asynchronous branch the selection ends as ... AND is_music=1) GROUP BY (
            // _path, so the provider's own closing parenthesis completes the GROUP BY. The direct
            // query below gets no grouping and no is_music test.
            if (queryHandler != null) {
                // The closing parenthesis ends the provider's selection so GROUP BY can follow
				queryHandler.startQuery(0, null, uri, proj, where.append(" AND " + AudioColumns.IS_MUSIC + "=1)" + " GROUP BY ( _path ").toString(), null, "_path");
            }
            else {
                mediaCursor = MediaUtils.query(FolderBrowserActivity.this, uri, proj, where.toString(), null, "_path");
            }
        }
        return mediaCursor;
    }

	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		finish();
	}

	/**
	 * Starts PlaybackService with action and ignores further calls for 600 ms: a call at 0 ms
	 * starts it, one at 200 ms is dropped, and one at 700 ms starts it again. A Runnable posted to
	 * a Handler on the calling thread's looper resets the flag.
	 */
	final void startPlaybackService(String action) {
	    if (serviceStarted == false) {
	        Intent intent = new Intent();
	        intent.setComponent(new ComponentName(this, PlaybackService.class));
	        intent.setAction(action);
	        startService(intent);
	        serviceStarted = true;
	        Handler handle = new Handler();
	        handle.postDelayed(new Runnable() {
	            public void run() {
	                serviceStarted = false;
	            }
	        }, 600);
	    }
	}

	/**
	 * Reads the play state and album id from the bound service, or from the widgetSP preferences
	 * when no service is bound, then sets the play or pause icon and the album art. The local
	 * albumId hides the field of the same name; -1 means no album, and a null artwork result falls
	 * back to defaultAlbumArt.
	 */
	public final void updateNowPlaying() {
		    long albumId = -1;
		    boolean playing = false;
		    Bitmap b = null;

		    if(MediaUtils.service != null) {
		    	try {
		    		playing = MediaUtils.service.isPlaying();
		            albumId = MediaUtils.service.getAlbumId();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		    }
		    else {
		    	SharedPreferences smp = getSharedPreferences("widgetSP", MODE_PRIVATE);
		    	playing = smp.getBoolean("playing", false);
		        albumId = smp.getLong("albumId", -1);
			}

		    // Play and pause come only from the skin, so before loadSkin has set both the button
		    // keeps whatever image it already has.
		    if (pauseDrawable != null && playDrawable != null) {
		        if (playing) {
		            nowPlayingPlayIcon.setImageDrawable(pauseDrawable);

		        } else {
		            nowPlayingPlayIcon.setImageDrawable(playDrawable);

		        }
		    }

		    if(albumId != -1) {
		    	// Artwork is requested at 150 by 150 pixels.
		    	b = MediaUtils.getArtwork(this, albumId, 150, 150);
		    }
		    if (b != null) {
		        nowPlayingAlbumArt.setImageBitmap(b);

		    } else {
		        nowPlayingAlbumArt.setImageDrawable(defaultAlbumArt);

		    }
		}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
	 * that exception is the only way this returns false.
	 */
	private boolean isPackageInstalled(String packagename) {
		boolean installed = true;
		 try {
		 	PackageManager pm = getPackageManager();
		 	pm.getApplicationInfo(packagename, 0);
		 } catch (PackageManager.NameNotFoundException ne) {
			 installed = false;
		 }
		 return installed;
	}

	/**
	 * Loads skinPackage's resources and applies each entry that exists, leaving the current look
	 * in place where one is missing. If the package context cannot be created it falls back to
	 * this activity's own resources, and skinLoaded becomes true in both cases.
	 */
	private void loadSkin() {
		Context mycontext;
		try {
			mycontext = createPackageContext(skinPackage, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mycontext = this;
		}
		skinResources = mycontext.getResources();
		skinLoaded = true;
		int color;
		Drawable item;

        // getSkinColor returns 0 for a missing color, hence the non-zero tests throughout this
        // method.
        color = getSkinColor("blue_skin_indicator_color");
        if (color != 0) {
		folderTabStrip.setBackgroundColor(color);
		}

		item = getSkinDrawable("buttonbar_bground_unselected_line");
		if(item != null) {
		((ViewGroup) albumTab.getParent()).setBackgroundDrawable(item);
			((ViewGroup) artistTab.getParent()).setBackgroundDrawable(item);
		}

		item = getSkinDrawable("main_title_bg");
		if(item != null) {
			mainTitleLayout.setBackgroundDrawable(item);
		}

		item = getSkinDrawable("buttonbar_bground_unselected");

		if (item != null) {
			buttonBar.setBackgroundDrawable(item);
		}

		color = getSkinColor("tab_text_color");

		if(color != 0) {
		songTab.setTextColor(color);
			albumTab.setTextColor(color);
		folderTab.setTextColor(color);
			artistTab.setTextColor(color);
			playlistTab.setTextColor(color);
		}

		item = getSkinDrawable("tab_multibarbackground");
		if(item != null) {
			multiSelectTab.setBackgroundDrawable(item);
			multiPlayTab.setBackgroundDrawable(item);
			multiAddTab.setBackgroundDrawable(item);
			multiDeleteTab.setBackgroundDrawable(item);
		}

		color = getSkinColor("multibar_text_color");
		if(color != 0) {
		multiSelectTab.setTextColor(color);
		multiPlayTab.setTextColor(color);
		multiAddTab.setTextColor(color);
		multiDeleteTab.setTextColor(color);
		}

		item = getSkinDrawable("maven_now_play");
		if(item != null) {
		nowPlayingLayout.setBackgroundDrawable(item);
		}

		item = getSkinDrawable("indicator_ic_mp_playing_large");

		color = getSkinColor("list_nowplay_artistname");
		if(color != 0) {
			nowPlayingArtist.setTextColor(color);
		}

		color = getSkinColor("list_nowplay_songname");
		if(color != 0) {
			nowPlayingTitle.setTextColor(color);
		}

		// Stored in a field without being applied to any view here.
		item = getSkinDrawable("ic_mp_folder");
		if(item != null) {
			folderIcon = item;
		}

		item = getSkinDrawable("menu_ic_setting");
		if(item != null) {
			settingsIcon = item;
		}

		item = getSkinDrawable("menu_ic_setting_selection");
		if(item != null) {
			settingsSelectedIcon = item;
		}

		item = getSkinDrawable("menu_ic_multi");
		if(item != null) {
			multiSelectIcon = item;
		}

		item = getSkinDrawable("menu_ic_multi_selection");
		if(item != null) {
			multiSelectSelectedIcon = item;
		}

		item = getSkinDrawable("menu_ic_rescan");
		if(item != null) {
			rescanIcon = item;
		}

		item = getSkinDrawable("menu_ic_rescan_selection");
		if(item != null) {
			rescanSelectedIcon = item;
		}

		item = getSkinDrawable("menu_ic_search");
		if(item != null) {
			searchIcon = item;
		}

		item = getSkinDrawable("menu_ic_search_selection");
		if(item != null) {
			searchSelectedIcon = item;
		}

		item = getSkinDrawable("menu_ic_info");
		if(item != null) {
			infoIcon = item;
		}

		item = getSkinDrawable("menu_ic_info_selection");
		if(item != null) {
			infoSelectedIcon = item;
		}

		item = getSkinDrawable("menu_ic_exit");
		if(item != null) {
			exitIcon = item;
		}

		item = getSkinDrawable("menu_ic_exit_selection");
		if(item != null) {
			exitSelectedIcon = item;
		}

		// The menu background comes as a string, which setupMenu passes to the popup menu's
		// setBackgroundColor.
		String bgColor = getSkinString("menu_bg_color");
		if(bgColor != null) {
			menuBgColor = bgColor;
		}

		// Stored in a field without being applied to any view here.
		color = getSkinColor("list_line1_songname");
		if(color != 0) {
			line1Color = color;
		}

		color = getSkinColor("list_line2_songname");
		if(color != 0) {
			line2Color = color;
		}


		item = getSkinDrawable("ic_tab_multiselect");
		if(item != null) {
			multiSelectTab.setCompoundDrawablesWithIntrinsicBounds(null, item, null, null);
		}

		item = getSkinDrawable("ic_tab_multiplay");
		if(item != null) {
			multiPlayTab.setCompoundDrawablesWithIntrinsicBounds(null, item, null, null);
		}

		item = getSkinDrawable("ic_tab_multiadd");
		if(item != null) {
			multiAddTab.setCompoundDrawablesWithIntrinsicBounds(null, item, null, null);
		}

		item = getSkinDrawable("ic_tab_multidelete");
		if(item != null) {
			multiDeleteTab.setCompoundDrawablesWithIntrinsicBounds(null, item, null, null);
		}

		color = getSkinColor("list_bg_color");
		if(color != 0) {
			rootLayout.setBackgroundColor(color);
		}

		item = getSkinDrawable("library_ic_right_check");
		if(item != null) {
			checkIcon = item;
		}

		color = getSkinColor("list_divider_color");
		if(color != 0) {
			// A one-pixel divider in the skin's color replaces the list's default divider.
			trackList.setDivider(new ColorDrawable(color));
			trackList.setDividerHeight(1);
		}

		item = getSkinDrawable("albumart_mp_unknown_list");
		if(item != null) {
		albumArtDefault = item;

		// Render the skin's default album art at the size of the built-in one
		Bitmap defaultBitmap = Bitmap.createBitmap(albumArtWidth, albumArtHeight, Bitmap.Config.ARGB_8888);
			     Canvas defaultBitmapCanvas = new Canvas(defaultBitmap);
		// setBounds scales the skin drawable to the built-in size; for example, a 200 by 200 skin
		// image is drawn into a bitmap of albumArtWidth by albumArtHeight pixels.
		albumArtDefault.setBounds(0, 0, albumArtWidth, albumArtHeight);
		albumArtDefault.draw(defaultBitmapCanvas);

		// Replaces the onCreate default, so updateNowPlaying shows the skin's art when no artwork
		// is found.
		defaultAlbumArt = new BitmapDrawable(skinResources, defaultBitmap);
		     defaultAlbumArt.setFilterBitmap(false);
		     defaultAlbumArt.setDither(false);
		}

		item = getSkinDrawable("selector_main_control_play");
		if(item != null) {
		playDrawable = item;
		}
		item = getSkinDrawable("selector_main_control_pause");
		if(item != null) {
		pauseDrawable = item;
		}
	}

}
