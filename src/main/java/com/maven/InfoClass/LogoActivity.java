/*
 * Shows a titleless splash for 1500 ms, then either opens NoticePopupActivity for a result or
 * finishes, depending on the "DontAskAgain" flag in the private "AskAgain" preferences. onCreate
 * clears that flag whenever the stored "version_name" differs from the current one, and the popup
 * writes both values back. Meanwhile the activity binds to the playback service, registers an
 * album-art callback and requests a scan, whose completion is forwarded from the binder thread to
 * mHandler. onDestroy cancels the pending splash runnable and unbinds using the token saved in
 * onCreate.
 */
package com.maven.InfoClass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.maven.list.MediaUtils;
import com.maven.list.ServiceToken;
import com.maven.player3.IAlbumArtCallback;
import com.maven.player3.IPlaybackService;
import com.maven.player3.R;

public class LogoActivity extends Activity {
	SharedPreferences spAskAgain = null;
	SharedPreferences.Editor editor = null;
	Handler handler;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		spAskAgain = getSharedPreferences("AskAgain", Activity.MODE_PRIVATE);
		editor = spAskAgain.edit();
		// Any mismatch clears DontAskAgain, so the notice shows again after a version change even
		// if the box was ticked before. The popup stores the new name when it opens, so the next
		// launch matches.
		if (!spAskAgain.getString("version_name", "")
				.equals(getResources().getString(R.string.version_name))) {
			editor.putBoolean("DontAskAgain", false);
			editor.commit();
		}

		handler = new Handler();
		// The handler belongs to the main thread, so run() starts the popup on the UI thread after
		// the delay.
		handler.postDelayed(new SplashDoneRunnable(), 1500);
		mToken = MediaUtils.bindToService(this, mPlaybackConnection);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The codes are the ones NoticePopupActivity sets: RESULT_CANCELED from Confirm or Back
		// just closes the splash, and RESULT_OK from the market button opens the store page first.
		switch (resultCode) {
		case RESULT_CANCELED:
			finish();
			break;
		case RESULT_OK:
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri
					.parse("market://details?id=com.maven.sunsetplayer"));
			startActivity(marketLaunch);
			// Finishing after starting the store intent keeps Back from returning to the splash.
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set or clear fullscreen mode according to preferences
		boolean useImmersiveMode = PreferenceManager
				.getDefaultSharedPreferences(LogoActivity.this).getBoolean(
						"use_immersive", false);

		// Immersive mode is applied only on API 19 and above; older devices keep the default
		// window.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			View decorView = getWindow().getDecorView();

			if (useImmersiveMode) {
				MediaUtils.enterImmersiveMode(decorView);
			} else {
				MediaUtils.exitImmersiveMode(decorView);
			}
		}
	}

	@Override
	public void onDestroy() {
		// A splash closed before its 1500 ms opens no notice.
		handler.removeCallbacksAndMessages(null);
		MediaUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	/**
	 * Runs once when the splash delay ends. A missing flag reads as false, so the popup shows
	 * unless the user opted out for the current version. Request code 5500 is not checked in
	 * onActivityResult; only the result code matters.
	 */
	class SplashDoneRunnable implements Runnable {
		public void run() {
			if (!spAskAgain.getBoolean("DontAskAgain", false)) {
				Intent intent = new Intent();
				intent.setClass(LogoActivity.this, NoticePopupActivity.class);
				startActivityForResult(intent, 5500);
			} else {
				finish();
			}
		}

	}

	IPlaybackService mPlaybackService;
	private ServiceToken mToken;
	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mPlaybackService = null;
		}

		// Registration comes before the scan request so the completion callback is in place when
		// the scan ends. A RemoteException is only printed, leaving the service bound.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPlaybackService = IPlaybackService.Stub.asInterface(service);
			try {
				mPlaybackService.registerAlbumArtCallback(mAlbumArtCallback);
				mPlaybackService.albumArtScanRequest();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private IAlbumArtCallback mAlbumArtCallback = new IAlbumArtCallback.Stub() {

		@Override
		public void scanComplete() throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(SCAN_COMPLETE));

		}

	};

	private static final int SCAN_COMPLETE = 153;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_COMPLETE:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
}
