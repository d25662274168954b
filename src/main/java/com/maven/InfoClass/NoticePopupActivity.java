/*
 * Shows the notice dialog at full width and content height and stores the current version name in
 * "AskAgain" as soon as it is created. Either button saves the checkbox state as "DontAskAgain",
 * then finishes with the result code LogoActivity acts on: RESULT_OK for the market button,
 * RESULT_CANCELED for Confirm.
 */
package com.maven.InfoClass;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.maven.list.MediaUtils;
import com.maven.player3.R;

public class NoticePopupActivity extends Activity {
	Button btnMarket, btnConfirm;
	CheckBox cbDontAskAgain;

	SharedPreferences spAskAgain = null;
	SharedPreferences.Editor editor = null;

	@Override
	protected void onResume() {
		super.onResume();

		// Set or clear fullscreen mode according to preferences
		boolean useImmersiveMode = PreferenceManager
				.getDefaultSharedPreferences(NoticePopupActivity.this)
				.getBoolean("use_immersive", false);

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
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_notice);
		// Called after setContentView so the dialog window spans the screen width but only as tall
		// as its layout.
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		spAskAgain = getSharedPreferences("AskAgain", Activity.MODE_PRIVATE);
		editor = spAskAgain.edit();
		btnMarket = (Button) findViewById(R.id.btnMarket);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		cbDontAskAgain = (CheckBox) findViewById(R.id.cbDontAskAgain);

		// 확인 클릭
		btnConfirm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An unticked box writes false, so confirming without ticking keeps the notice
				// coming on later launches.
				editor.putBoolean("DontAskAgain", cbDontAskAgain.isChecked());
				editor.commit();
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// 마켓으로 이동 클릭
		btnMarket.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				editor.putBoolean("DontAskAgain", cbDontAskAgain.isChecked());
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});

		// Saved on creation rather than on a button press, so the version counts as seen even if
		// the user leaves with Back.
		editor.putString("version_name",
				getResources().getString(R.string.version_name));
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// Back sets no result, so the caller receives the default RESULT_CANCELED and DontAskAgain
		// keeps its stored value.
		super.onBackPressed();
		finish();
	}
}
