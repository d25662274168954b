/*
 * Lets the user pick one of six effects, one button each, and applies the choice through the bound
 * playback service before closing with RESULT_OK. onCreate links each button's position in BUTTONS
 * to chooseEffect and binds the service. chooseEffect reads each parameter of the chosen effect
 * from the service and writes it back unchanged. The EQ button instead shows a preset list and
 * applies the picked row as the EQ index. onDestroy releases the binding with the token that
 * bindToService returned.
 */
package com.maven.EffectActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.maven.list.MediaUtils;
import com.maven.list.ServiceToken;
import com.maven.player3.IPlaybackService;
import com.maven.player3.R;

/**
 * Chooses the sound effect: XOME-i, MEX, LIVE, eVS, EQ (with a preset from EQList) or NORMAL.
 * An effect becomes the current one when its values are set again through the service.
 */
public class EffectHotkeyActivity extends Activity {
	/**
	 * A button's position in this array is the effect index passed to chooseEffect, so reordering
	 * it changes which effect each button picks.
	 */
	private static final int[] BUTTONS = { R.id.btnEffectXome, R.id.btnEffectMex, R.id.btnEffectLive,
			R.id.btnEffectXtx, R.id.btnEffectEq, R.id.btnEffectNormal };

	/**
	 * Null until onServiceConnected runs and again after a disconnect; chooseEffect tests it
	 * before any call.
	 */
	IPlaybackService mPlaybackService;
	/**
	 * Returned by bindToService and handed back to unbindFromService in onDestroy.
	 */
	private ServiceToken mToken;
	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPlaybackService = IPlaybackService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			mPlaybackService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect_hotkey);
		for (int i = 0; i < BUTTONS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own index rather
			// than the changing loop variable.
			final int effectIndex = i;
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseEffect(effectIndex);
				}
			});
		}
		mToken = MediaUtils.bindToService(this, mPlaybackConnection);
	}

	@Override
	protected void onDestroy() {
		MediaUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	/** effectIndex as SaveModule counts: 0 Xome, 1 Mex, 2 Live, 3 Xtx, 4 Eq, 5 Normal. */
	void chooseEffect(int effectIndex) {
		// A click that comes before the service connects does nothing, and the activity stays
		// open.
		if (mPlaybackService == null) return;
		try {
			switch (effectIndex) {
			case 0:
				// The current depth is written back unchanged, so the only effect of the call is
				// the set through the service.
				mPlaybackService.setXomeDepth(mPlaybackService.getXomeDepth());
				break;
			case 1:
				mPlaybackService.setMexDepth(mPlaybackService.getMexDepth());
				mPlaybackService.setMexBass(mPlaybackService.getMexBass());
				break;
			case 2:
				mPlaybackService.setLiveDepth(mPlaybackService.getLiveDepth());
				mPlaybackService.setLiveWide(mPlaybackService.getLiveWide());
				break;
			case 3:
				mPlaybackService.setXtxDepth(mPlaybackService.getXtxDepth());
				break;
			case 4:
				// The row picked in the dialog is its position in EQList, and that position goes
				// to setEQIndex as the EQ index.
				new AlertDialog.Builder(this).setTitle(R.string.effect_eq)
						.setItems(R.array.EQList, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									mPlaybackService.setEQIndex(which);
								} catch (RemoteException e) {
								}
								done();
							}
						}).show();
				// Returns instead of breaking so the activity stays open behind the dialog; the
				// dialog's click handler finishes it.
				return;
			case 5:
				mPlaybackService.setNormalDepth(mPlaybackService.getNormalDepth());
				mPlaybackService.setNormalTreble(mPlaybackService.getNormalTreble());
				mPlaybackService.setNormalBass(mPlaybackService.getNormalBass());
				break;
			}
		} catch (RemoteException e) {
		}
		// Also reached after a service call throws, so the activity closes with RESULT_OK in
		// either case.
		done();
	}

	private void done() {
		setResult(RESULT_OK);
		finish();
	}
}
