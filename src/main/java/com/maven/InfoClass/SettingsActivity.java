/*
 * Settings screen for the player: it loads preferences from R.xml.setting, attaches listeners to
 * them in onCreate, and applies each change to the window or forwards it through
 * MediaUtils.service. onCreate must run first because it builds the skin list, the storage map,
 * the window handle and the initial scan flag that the later callbacks read. onResume runs each
 * time the screen returns and re-applies immersive mode and orientation. It also refreshes the SD
 * card summaries and sets the Resources field that mRescanReceiver uses. A rescan click registers
 * mRescanReceiver, which re-queries the media scanner on start and finish events; onDestroy
 * unregisters it. Store links pick their target from BuildConfig.IS_MARKET, and a folder pick
 * returns through onActivityResult.
 */
package com.maven.InfoClass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.maven.etc.BuildConfig;
import com.maven.list.MediaUtils;
import com.maven.list.SelectFolderBrowserActivity;
import com.maven.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{
	/**
	 * Window of this activity, set in onCreate; onPreferenceChange changes its brightness
	 * attributes directly so the change shows at once.
	 */
	Window w;

	SharedPreferences sp;

	ListPreference prefSkin;
	ListPreference prefScreen;
	ListPreference prefList;
	ListPreference prefUseLockScreen;
	Preference purchase_link;
	Preference report_link;
	Preference sd_mount;
	Preference sd_rescan;

	Preference prefFolder;

	CheckBoxPreference prefUseFadeout;
	CheckBoxPreference prefUseAutoPause;
	CheckBoxPreference prefUseMediaButton;
	CheckBoxPreference prefUseBrightness;
	CheckBoxPreference prefUseReversing;
	private CheckBoxPreference prefImmersive;

	SeekBar sbBrightness;
	TextView tvNightMode;
	SeekBarPreference prefBrightness;

	/**
	 * Storage roots from ExternalStorage, looked up by the keys "sdCard" and "externalSdCard"; a
	 * missing card key yields null, which onResume treats as unmounted.
	 */
	Map<String, File> externalLocations;
	File sdCard;
	File externalSdCard;

	private Resources resource;

	float brightnessValue = 0.0f;
	private String orientation = null;

	public static final String TSTORE_PID_PATH_paid = "0000408979";
	public static final String TSTORE_PID_PATH_free = "0000409401";

	public static final String NSTORE_paid = "com.maven.player3";
	public static final String NSTORE_free = "com.maven.blueplayer";
	private int justKidding = 0;
	/**
	 * Set by isMediaScannerRunning in onCreate and in mRescanReceiver; onResume and the receiver
	 * use it to choose the rescan summary and whether the preference is enabled.
	 */
	boolean isScanning = false;

	/**
	 * Request code passed to startActivityForResult for the folder browser and matched again in
	 * onActivityResult.
	 */
	private final int REQUEST_FOLDER_SELECT = 1;

	@Override
	protected void onResume() {
		super.onResume();

		// Immersive mode is applied only above API 18, where the decor view supports it; on older
		// versions the stored choice is ignored here.
		boolean isImmersiveSelected = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_immersive", false);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final View decorView = getWindow().getDecorView();
			if(isImmersiveSelected) {
				MediaUtils.enterImmersiveMode(decorView);
			} else {
				MediaUtils.exitImmersiveMode(decorView);
			}
		}

		sdCard = externalLocations.get("sdCard");
		externalSdCard = externalLocations.get("externalSdCard");

		// This field must be set before mRescanReceiver runs, because the receiver resolves its
		// summary strings through it.
		resource = getResources();
		
		// With no external card there is nothing to rescan, so the rescan preference is disabled
		// whatever isScanning says.
		if(externalSdCard == null) {
			sd_mount.setSummary(resource.getIdentifier("sd_card_unmount", "string", "com.maven.player3"));
			sd_rescan.setEnabled(false);
		} 
		else {
			sd_mount.setSummary(resource.getIdentifier("sd_card_mount", "string", "com.maven.player3"));
			
			if(isScanning) {
				sd_rescan.setSummary(resource.getIdentifier("sd_card_doing_rescan", "string", "com.maven.player3"));
				sd_rescan.setEnabled(false);
			} else {
				sd_rescan.setSummary(resource.getIdentifier("sd_card_can_rescan", "string", "com.maven.player3"));	
				sd_rescan.setEnabled(true);
			}
		}

		// Defaults to "Portrait". Any stored value other than "Automatic" or "Portrait" falls
		// through to landscape.
		orientation = PreferenceManager.getDefaultSharedPreferences(this).getString("screen_orientation", "Portrait");
		if(orientation.equals("Automatic")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(orientation.equals("Portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// addPreferencesFromResource must come before every findPreference call below, or those
		// calls return null.
		addPreferencesFromResource(R.xml.setting);

		String[] skinList = getSkinList();
		String[] skinName = new String[skinList.length];
		String packageName = null;
		Context context = this;
		
		// Passing true makes the framework read the XML defaults again, so keys missing from
		// storage get their default values before the checkbox states are read.
		PreferenceManager.setDefaultValues(this, R.xml.setting,true);
		
		// For each skin package, a context for that package is created so its own "skin_name"
		// string can be read as the display entry. The package names themselves become the stored
		// entry values.
		for(int i = 0; i<skinList.length; i++){

			packageName = skinList[i];
			try {
				context = createPackageContext(packageName
						, Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Resources resource = context.getResources();
			skinName[i] = resource.getString(resource
					.getIdentifier("skin_name", "string", packageName));
		}
		
		isScanning = isMediaScannerRunning();
		
		externalLocations = ExternalStorage.getAllStorageLocations();
		prefSkin = (ListPreference) findPreference("skin_select");
		prefSkin.setEntries(skinName);
		prefSkin.setEntryValues(skinList);
		
		// The chosen skin is mirrored into the "sp_remoteControl" file, which is opened in
		// multi-process mode so reads from another process pick up the latest commit.
		SharedPreferences sp = getSharedPreferences("sp_remoteControl", Context.MODE_MULTI_PROCESS);
		String value = sp.getString("skin_select", null);
		
		// On first run nothing is stored, so index 0 is selected. getSkinList always puts this
		// app's own package first, so index 0 is the built-in skin.
		if(value == null)
			prefSkin.setValueIndex(0);
			
		prefSkin.setOnPreferenceChangeListener(this);
		
		sd_mount = findPreference("sd_mount");
		sd_rescan = findPreference("sd_rescan");
		sd_rescan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Listens for the scanner start and finish broadcasts for file: URIs. The receiver
				// updates the rescan summary and its enabled state; it is registered once at a time.
				IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
				iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	            iFilter.addDataScheme("file"); 
	            // The receiver is unregistered before it is registered, so repeated clicks never
	            // leave more than one registration active.
	            MediaUtils.unregisterReceiverSafely(SettingsActivity.this, mRescanReceiver);
	            registerReceiver(mRescanReceiver, iFilter);
	            
	            // Broadcasts MEDIA_MOUNTED for the external card path so the media scanner rescans
	            // that volume. From API 19 on only the system may send it: the card goes to the
	            // media scanner instead, and its start and end reach the receiver as the broadcasts.
	            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
	            	// On newer versions no system broadcast reports this scan. The receiver is
	            	// therefore called directly with a synthetic STARTED intent for the card path,
	            	// and later with a FINISHED intent from the scan callback.
	            	mRescanReceiver.onReceive(SettingsActivity.this, new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.fromFile(externalSdCard)));
	            	MediaScannerConnection.scanFile(SettingsActivity.this, new String[] { externalSdCard.getPath() }, null,
	            			new MediaScannerConnection.OnScanCompletedListener() {
	            		public void onScanCompleted(String path, Uri uri) {
	            			// The scan-complete callback is not guaranteed to arrive on the UI
	            			// thread, so the receiver call, which changes preferences and shows a
	            			// toast, is posted with runOnUiThread.
	            			runOnUiThread(new Runnable() {
	            				public void run() {
	            					mRescanReceiver.onReceive(SettingsActivity.this, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(externalSdCard)));
	            				}
	            			});
	            		}
	            	});
	            } else
	            	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + externalSdCard)));
				// Returning false leaves the click unconsumed, so the framework's default
				// preference click handling still runs.
				return false;
			}
		});
		
		prefList = (ListPreference) findPreference("list_select");
		prefList.setOnPreferenceChangeListener(this);

		prefScreen = (ListPreference) findPreference("screen_orientation");
		prefScreen.setOnPreferenceChangeListener(this);

		prefUseAutoPause = (CheckBoxPreference) findPreference("use_autopause");
		prefUseAutoPause.setOnPreferenceChangeListener(this);

		prefUseMediaButton = (CheckBoxPreference) findPreference("use_mediabutton");
		prefUseMediaButton.setOnPreferenceChangeListener(this);

		prefUseLockScreen = (ListPreference) findPreference("use_lockscreen_S");
		prefUseLockScreen.setOnPreferenceChangeListener(this);

		prefUseFadeout = (CheckBoxPreference) findPreference("use_fadeout");
		prefUseFadeout.setOnPreferenceChangeListener(this);
		
		prefUseReversing = (CheckBoxPreference) findPreference("use_reversing");
		prefUseReversing.setOnPreferenceChangeListener(this);
		
		prefImmersive = (CheckBoxPreference) findPreference("use_immersive");
		prefImmersive.setOnPreferenceChangeListener(this);
		
		prefUseBrightness = (CheckBoxPreference) findPreference("use_brightness");
		prefUseBrightness.setOnPreferenceChangeListener(this);
		
		prefBrightness = (SeekBarPreference) findPreference("brightness");
		prefBrightness.setOnPreferenceChangeListener(this);

		purchase_link = findPreference("purchase_link");
		purchase_link.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// IS_MARKET picks the store: 0, 1 and 2 each open a different store page, and any
				// other value opens nothing. This link always targets the paid listing, whatever
				// IS_PRO is.
				switch (BuildConfig.IS_MARKET) {
				case 0:
					// Google Play
					Intent launch_GooglePlay = new Intent(Intent.ACTION_VIEW);
					launch_GooglePlay.setData(Uri.parse("market://details?id=com.maven.player3"));
					startActivity(launch_GooglePlay);
					break;

				case 1:
					// Tstore
					File file = new File ("/data/data/com.skt.skaf.A000Z00040");
					// Whether that package's data directory exists is used as the test for the
					// store app being installed. If it is present, its activity is launched
					// explicitly with the product path passed as bytes; if not, a toast is shown
					// and the market page for the store launcher opens.
					boolean isExist = file.isDirectory();
					if (isExist == true){
						Intent tintent = new Intent( );
						tintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tintent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");
						tintent.setAction("COLLAB_ACTION");
						tintent.putExtra("com.skt.skaf.COL.URI",("PRODUCT_VIEW/" + TSTORE_PID_PATH_paid + "/0").getBytes() );
						tintent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
						startActivity(tintent);
					} else {
						Toast.makeText(getApplicationContext(), "티스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();     
						Intent tIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.skt.skaf.TSLAUNCHER"));
						startActivity(tIntent);
					}
					break;

				case 2:
					// N Store
					Intent naverIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("appstore://"));
					naverIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(naverIntent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = !activities.isEmpty();
					if(isIntentSafe) {
						Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("appstore://store?packageName=" + NSTORE_paid));
						nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(nIntent);
					} else {
						Toast.makeText(getApplicationContext(), "네이버 앱스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();     
						Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=25041"));
						nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(nIntent);
					}
					break;
				}
				return false;
			}
		});

		prefFolder = findPreference("folder_select");
		prefFolder.setOnPreferenceChangeListener(this);
		// The folder is chosen in a separate browser activity. Its result comes back in
		// onActivityResult under REQUEST_FOLDER_SELECT, and this listener returns false like the
		// others.
		prefFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent mIntent = new Intent();
				mIntent.setClass(SettingsActivity.this, SelectFolderBrowserActivity.class);
				startActivityForResult(mIntent, REQUEST_FOLDER_SELECT);
				return false;
			}
		});
		
		
		
		report_link = findPreference("report_link");
		report_link.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				switch (BuildConfig.IS_MARKET) {
				case 0:
					// Google Play
					Intent launch_GooglePlay = new Intent(Intent.ACTION_VIEW);
					// Unlike purchase_link, every branch here picks the paid or free listing
					// according to BuildConfig.IS_PRO.
					if(BuildConfig.IS_PRO)
						launch_GooglePlay.setData(Uri.parse("market://details?id=com.maven.player3"));
					else
						launch_GooglePlay.setData(Uri.parse("market://details?id=com.maven.blueplayer"));
					startActivity(launch_GooglePlay);
					break;

				case 1:
					// Tstore
					File file = new File ("/data/data/com.skt.skaf.A000Z00040");
					boolean isExist = file.isDirectory();
					if (isExist == true){
						Intent tintent = new Intent( );
						tintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tintent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");
						tintent.setAction("COLLAB_ACTION");
						if(BuildConfig.IS_PRO)
							tintent.putExtra("com.skt.skaf.COL.URI",("PRODUCT_VIEW/" + TSTORE_PID_PATH_paid + "/0").getBytes() );
						else
							tintent.putExtra("com.skt.skaf.COL.URI",("PRODUCT_VIEW/" + TSTORE_PID_PATH_free + "/0").getBytes() );
						tintent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
						startActivity(tintent);
					} else {
						Toast.makeText(getApplicationContext(), "티스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();     
						Intent tIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.skt.skaf.TSLAUNCHER"));
						startActivity(tIntent);
					}
					break;

				case 2:
					// N Store
					Intent naverIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("appstore://"));
					naverIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(naverIntent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = !activities.isEmpty();
					if(isIntentSafe) {
						if(BuildConfig.IS_PRO){
							Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("appstore://store?packageName=" + NSTORE_paid));
							nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(nIntent);
						} else {
							Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("appstore://store?packageName=" + NSTORE_free));
							nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(nIntent);
						}
					} else {
						Toast.makeText(getApplicationContext(), "네이버 앱스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();     
						if(BuildConfig.IS_PRO){
							Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=25041"));
							nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(nIntent);
						} else {
							Intent nIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=25036"));
							nIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(nIntent);
						}
					}
					break;
				}
				return false;
			}
		});

		// disable prefBrightness when use_brightness is off
		if(prefUseBrightness.isChecked())
			prefBrightness.setEnabled(true);
		else
			prefBrightness.setEnabled(false);

		// The window is cached before MediaUtils.setBrightness runs, because onPreferenceChange
		// relies on w being set.
		w = getWindow();
		MediaUtils.setBrightness(this);

		// In non-pro builds the folder preference stays visible but disabled, so the folder
		// browser cannot be opened.
		if(!BuildConfig.IS_PRO) {
			prefFolder.setEnabled(false);
		}
	}
	
	/**
	 * Reports scanning when the media scanner URI returns a first row with a non-null "volume"
	 * value. A null cursor or an empty result counts as not scanning, and the cursor is closed on
	 * every path that opens it.
	 */
	private boolean isMediaScannerRunning() {
		ContentResolver cr = getContentResolver();
		String column[] = new String[] { "volume" };
		Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), column, null, null, null); // get volume info from MediaScan Uri
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				int col = cursor.getColumnIndex("volume");
				String volume = cursor.getString(col);
				if(volume != null) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		MediaUtils.unregisterReceiverSafely(this, mRescanReceiver);
		super.onDestroy();
	}

	/**
	 * Refreshes isScanning by querying the scanner instead of trusting the action alone. For
	 * example, if a FINISHED arrives while the query still returns a volume, the rescan preference
	 * stays disabled. It expects the intent to carry a data URI, whose path fills the toast's
	 * format string.
	 */
	private final BroadcastReceiver mRescanReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				String toast_msg = getString(R.string.rescan_start);
				Toast.makeText(SettingsActivity.this, String.format(toast_msg, intent.getData().getPath()), Toast.LENGTH_SHORT).show();
				isScanning = isMediaScannerRunning();
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				String toast_msg = getString(R.string.rescan_finish);
				Toast.makeText(SettingsActivity.this, String.format(toast_msg, intent.getData().getPath()), Toast.LENGTH_SHORT).show();
				isScanning = isMediaScannerRunning();
			}

			if(isScanning) {
				sd_rescan.setSummary(resource.getIdentifier("sd_card_doing_rescan", "string", "com.maven.player3"));
				sd_rescan.setEnabled(false);
			} else {
				sd_rescan.setSummary(resource.getIdentifier("sd_card_can_rescan", "string", "com.maven.player3"));	
				sd_rescan.setEnabled(true);
			}
			
		}
	};
	
	/**
	   * Returns this app's package name followed by every installed
	   * package whose name starts with "com.maven.player3.theme".
	   */     
	private String[] getSkinList() {
		ArrayList<String> arrSkinList = new ArrayList<String>();
		// The app's own package goes in first; onCreate relies on this order when it falls back to
		// index 0.
		arrSkinList.add(getPackageName());

		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for(int i=0, l=packages.size(); i<l; i++) {
			PackageInfo packageInfo = packages.get(i);
			if(packageInfo.packageName.startsWith("com.maven.player3.theme")) {
				arrSkinList.add(packageInfo.packageName);
			}
		}

		return arrSkinList.toArray(new String[arrSkinList.size()]);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("brightness")) {
		}
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Maps the seek bar value v through log10((v + 106) / 100). For example, v = 0 gives
		// log10(1.06) ≈ 0.025, and v = 894 gives log10(10) = 1.0, full brightness. Returning true
		// stores the new value.
		if (preference.getKey().equals("brightness")) {
			WindowManager.LayoutParams lp = w.getAttributes();

			// map the seek bar value to a logarithmic window brightness
			lp.screenBrightness = (float) Math.log10(((int)newValue + 106)/100.0);
			w.setAttributes(lp);
			return true;
		} else if (preference.getKey().equals("use_brightness")) {
			try {
				// Each service call is wrapped so that a RemoteException is swallowed and the
				// preference is still saved with true.
				MediaUtils.service.setUseBrightness((Boolean)newValue);
			} catch(RemoteException e){}
			WindowManager.LayoutParams lp = w.getAttributes();
			if((Boolean)newValue) {
				// Restores the stored "brightness" float. If none is stored, the default -1.0f
				// equals BRIGHTNESS_OVERRIDE_NONE, so the window keeps the system brightness.
				lp.screenBrightness = prefBrightness.getSharedPreferences().getFloat("brightness", -1.0f);
			} else {
				// No override, so the window follows the system brightness again.
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			}

			w.setAttributes(lp);
			// The brightness slider is usable only while the override is on, matching the initial
			// state set at the end of onCreate.
			prefBrightness.setEnabled((Boolean)newValue);
			return true;
		} else if(preference.getKey().equals("use_alsong")) {
			return true;
		} else if(preference.getKey().equals("list_select")) {
			return true;
		} else if (preference.getKey().equals("skin_select")) {
			// Committed synchronously so the skin value is on disk before this method returns
			// true.
			SharedPreferences sp_remote = getSharedPreferences("sp_remoteControl", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor spe = sp_remote.edit();
			spe.putString("skin_select", String.valueOf(newValue));
			spe.commit();
			
			return true;
		} else if(preference.getKey().equals("use_reversing")) {
			return true;
		} else if(preference.getKey().equals("screen_orientation")) {
			return true;
		} else if(preference.getKey().equals("use_lockscreen_S")) {
			try {
				MediaUtils.service.setUseLockScreen(String.valueOf(newValue));
			} catch(RemoteException e){}
			return true;
		} else if (preference.getKey().equals("use_autopause")) {
			try {
				MediaUtils.service.setUseAutoPause((Boolean)newValue);
			} catch(RemoteException e){}	
			return true;
		} else if (preference.getKey().equals("use_mediabutton")) {
			try {
				MediaUtils.service.setUseMediaButton((Boolean)newValue);
			} catch(RemoteException e){}	
			return true;
		} else if (preference.getKey().equals("use_fadeout")) {
			try {
				MediaUtils.service.setUseFadeout((Boolean)newValue);
			} catch(RemoteException e){}
			return true;
		} else if(preference.getKey().equals("use_immersive")) {
			View decorView = getWindow().getDecorView();
			if((Boolean) newValue) {
				MediaUtils.enterImmersiveMode(decorView);
			} else {
				MediaUtils.exitImmersiveMode(decorView);
			}
			return true;
		} else {
			return false;
		}
	}


	// brightness logarithmic converter
	private float convertValue(int newValue) {
		// Uses the same logarithmic mapping as the "brightness" branch of onPreferenceChange, for
		// example 0 → about 0.025 and 894 → 1.0.
		return (float) Math.log10((newValue + 106)/100.0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_FOLDER_SELECT:
			// Only a RESULT_OK from the folder browser turns folder-select mode on in the service;
			// a cancel leaves the service setting unchanged, and the returned Intent is not read.
			if(resultCode == Activity.RESULT_OK) {
				try {
					MediaUtils.service.setUseFolderSelect(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
			
		default:
			break;
		}
	}
}
