/*
 * Sets four seek bars, one per channel, each starting from SaveModule.getWidgetBackground for its
 * key. Every change of a bar repaints the preview view with the combined colour. Only the apply
 * button writes the four values to the default preferences, passes the colour to both widget
 * providers and closes the screen. Leaving the screen any other way keeps the old colour.
 */
package com.maven.etc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import com.maven.InfoClass.SaveModule;
import com.maven.player3.R;
import com.maven.widget.MediaAppWidgetProvider_4x1;
import com.maven.widget.MediaAppWidgetProvider_5x1;

/**
 * Picks the widgets' background colour (red, green, blue and alpha, 0..255), stores it where the
 * widgets read it and redraws them.
 */
public class WidgetBGSettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Preference keys in the same order as bars (0 red, 1 green, 2 blue, 3 alpha); showPreview and
     * apply index bars by this order.
     */
    private static final String[] KEYS = { "widgetBGred", "widgetBGgreen", "widgetBGblue", "widgetBGalpha" };

    private SeekBar[] bars;
    private View preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.widget_bg_title);
        setContentView(R.layout.widget_bg_setting);

        preview = findViewById(R.id.v_widget_bg_preview);
        bars = new SeekBar[] { (SeekBar) findViewById(R.id.sb_widget_bg_red),
                (SeekBar) findViewById(R.id.sb_widget_bg_green),
                (SeekBar) findViewById(R.id.sb_widget_bg_blue),
                (SeekBar) findViewById(R.id.sb_widget_bg_alpha) };

        SaveModule saveModule = new SaveModule(PreferenceManager.getDefaultSharedPreferences(this));
        for (int i = 0; i < KEYS.length; i++) {
            // The progress is set before the bar's listener is attached, so loading fires no
            // preview repaint; the one showPreview call below draws the loaded colour.
            bars[i].setProgress(saveModule.getWidgetBackground(KEYS[i]));
            bars[i].setOnSeekBarChangeListener(this);
        }
        showPreview();

        findViewById(R.id.btn_widget_bg_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    private void showPreview() {
        // Color.argb takes alpha first, so bar 3 comes first: red 255, green 0, blue 0 and alpha
        // 128 paint a half-transparent red.
        preview.setBackgroundColor(Color.argb(bars[3].getProgress(), bars[0].getProgress(),
                bars[1].getProgress(), bars[2].getProgress()));
    }

    private void apply() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putInt(KEYS[i], bars[i].getProgress());
        }
        // commit writes synchronously, so the values are stored before the widgets are redrawn
        // below.
        editor.commit();

        int r = bars[0].getProgress(), g = bars[1].getProgress(), b = bars[2].getProgress(), a = bars[3].getProgress();
        MediaAppWidgetProvider_4x1.getInstance().setWidgetBackgroundColor(this, r, g, b, a);
        MediaAppWidgetProvider_5x1.getInstance().setWidgetBackgroundColor(this, r, g, b, a);
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any change, from the user or from setProgress, repaints the preview; nothing is saved
        // until apply.
        showPreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
