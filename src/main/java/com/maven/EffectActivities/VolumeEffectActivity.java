/*
 * Two seek bars show and change the service's balance step and sub-volume step. Both bars are
 * found and given one shared listener before the service is bound, because the connection callback
 * loads the current steps into them. After that, only moves the user makes are sent back to the
 * service. onDestroy unbinds.
 */
package com.maven.EffectActivities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.SeekBar;

import com.maven.list.MediaUtils;
import com.maven.list.ServiceToken;
import com.maven.player3.IPlaybackService;
import com.maven.player3.R;

/**
 * Sets the balance step and the sub-volume step of the playback service.
 */
public class VolumeEffectActivity extends Activity {
	IPlaybackService mPlaybackService;
	private ServiceToken mToken;
	private SeekBar sbBalance, sbSubVolume;

	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPlaybackService = IPlaybackService.Stub.asInterface(service);
			try {
				// A setProgress call from code reports fromUser as false, so loading these values
				// does not send them back to the service.
				sbBalance.setProgress(mPlaybackService.getBalanceStep());
				sbSubVolume.setProgress(mPlaybackService.getSubVolumeStep());
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mPlaybackService = null;
		}
	};

	private SeekBar.OnSeekBarChangeListener mStepListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Skips the echo of the values loaded at connection, and moves made before the service
			// is connected.
			if (!fromUser || mPlaybackService == null) return;
			try {
				// One listener serves both bars; any bar that is not sbBalance is taken as the
				// sub-volume bar.
				if (seekBar == sbBalance) mPlaybackService.setBalanceStep(progress);
				else mPlaybackService.setSubVolumeStep(progress);
			} catch (RemoteException e) {
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_effect);
		sbBalance = (SeekBar) findViewById(R.id.sbBalance);
		sbSubVolume = (SeekBar) findViewById(R.id.sbSubVolume);
		sbBalance.setOnSeekBarChangeListener(mStepListener);
		sbSubVolume.setOnSeekBarChangeListener(mStepListener);
		// Bound last, because onServiceConnected writes to both bars and they must already be
		// assigned.
		mToken = MediaUtils.bindToService(this, mPlaybackConnection);
	}

	@Override
	protected void onDestroy() {
		MediaUtils.unbindFromService(mToken);
		super.onDestroy();
	}
}
