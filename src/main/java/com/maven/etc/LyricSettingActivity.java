/*
 * Opens with the radio button for the stored source checked, and on OK writes the checked button's
 * source string back to the default shared preferences.
 */
package com.maven.etc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import com.maven.player3.R;

/**
 * The lyric settings: the source (pref use_alsong: "Off", "AlSong" timed lyric files, or "Tag"
 * the lyrics in the song's tag). OK saves it and answers RESULT_OK.
 */
public class LyricSettingActivity extends Activity
{
    /**
     * SOURCES follows the order of the buttons: the value saved on OK is chosen by the checked
     * button's position among rgLyricSource's children.
     */
    private static final String[] SOURCES = {"Off", "AlSong", "Tag"};
    private static final int[] SOURCE_IDS = {R.id.rbLyricOff, R.id.rbLyricAlsong, R.id.rbLyricTag};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyric_setting);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final RadioGroup sourceGroup = (RadioGroup)findViewById(R.id.rgLyricSource);
        String source = prefs.getString("use_alsong", "Off");
        // Any stored value other than "Off" or "AlSong" checks the Tag button.
        sourceGroup.check(SOURCE_IDS[source.equals("Off") ? 0 : source.equals("AlSong") ? 1 : 2]);
        findViewById(R.id.btnLyricSettingOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Uses the child position rather than SOURCE_IDS, so the group's children must be
                // exactly these three buttons, in this order.
                prefs.edit().putString("use_alsong", SOURCES[sourceGroup.indexOfChild(
                        findViewById(sourceGroup.getCheckedRadioButtonId()))]).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
