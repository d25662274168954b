/*
 * Shows a 0..MAX seek bar in its own layout and converts between bar position and the persisted
 * float. onSetInitialValue turns the stored float back into a position before the view is bound.
 * onBindView puts that position on the bar and listens to it. Moves the user makes are offered to
 * the change listener and persisted only if it accepts them.
 */
package com.maven.InfoClass;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.maven.player3.R;

/**
 * A preference shown as a seek bar. The change listener gets the bar's value as an Integer; the
 * stored value is the window brightness it stands for (a float, log10((value + 106) / 100), so 0
 * to 894 covers 0.025 to 1).
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final int MAX = 894;

	/**
	 * Starts at MAX, the position for 1.0, which is also what the restore in onSetInitialValue
	 * gives when nothing is stored.
	 */
	private int progress = MAX;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_seekbar);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.sb_preference);
		seekBar.setMax(MAX);
		seekBar.setProgress(progress);
		seekBar.setEnabled(isEnabled());
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// Inverse of the persist formula: a stored 0.699 gives 10^0.699*100-106, about 394,
			// and round absorbs the float error; with nothing stored it reads 1.0 and gives 894.
			progress = (int) Math.round(Math.pow(10, getPersistedFloat(1.0f)) * 100 - 106);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
		// Ignores the setProgress calls made while binding and by the revert below.
		if (!fromUser) {
			return;
		}
		if (callChangeListener(value)) {
			progress = value;
			persistFloat((float) Math.log10((value + 106) / 100.0));
		} else {
			// A rejected value moves the bar back to the last accepted position.
			seekBar.setProgress(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
