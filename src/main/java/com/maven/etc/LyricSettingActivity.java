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
 * the lyrics in the song's tag) and the view of timed lyrics (pref LyricMode: 0 list, 1 one
 * line, 2 three lines). OK saves them and answers RESULT_OK.
 */
public class LyricSettingActivity extends Activity
{
    private static final String[] SOURCES = {"Off", "AlSong", "Tag"};
    private static final int[] SOURCE_IDS = {R.id.rbLyricOff, R.id.rbLyricAlsong, R.id.rbLyricTag};
    private static final int[] MODE_IDS = {R.id.rbLyricList, R.id.rbLyricOneLine,
            R.id.rbLyricThreeLine};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyric_setting);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final RadioGroup sourceGroup = (RadioGroup)findViewById(R.id.rgLyricSource);
        final RadioGroup modeGroup = (RadioGroup)findViewById(R.id.rgLyricMode);
        String source = prefs.getString("use_alsong", "Off");
        sourceGroup.check(SOURCE_IDS[source.equals("Off") ? 0 : source.equals("AlSong") ? 1 : 2]);
        int mode = prefs.getInt("LyricMode", 0);
        modeGroup.check(MODE_IDS[mode == 0 || mode == 1 ? mode : 2]);
        findViewById(R.id.btnLyricSettingOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                prefs.edit()
                        .putString("use_alsong", SOURCES[indexOf(SOURCE_IDS,
                                sourceGroup.getCheckedRadioButtonId())])
                        .putInt("LyricMode", indexOf(MODE_IDS, modeGroup.getCheckedRadioButtonId()))
                        .commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private static int indexOf(int[] ids, int id)
    {
        for(int i = 0; i < ids.length; i++)
        {
            if(ids[i] == id)
            {
                return i;
            }
        }
        return 0;
    }
}
