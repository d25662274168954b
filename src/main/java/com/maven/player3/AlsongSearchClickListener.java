/*
 * Passes the playing song's path and the lyrics cache folder to the search screen. The result
 * returns through MainActivity.onActivityResult under requestCodeLyricSearch, which loads the
 * chosen file.
 */
package com.maven.player3;

import android.content.Intent;
import android.view.View;

import com.estsoft.alsongmodule.maven.lyric.LyricSearchActivity;

/**
 * The lyric search button: opens the lyric module's search for the playing song. It answers
 * with the chosen lyric file in extra selLyricPath.
 */
class AlsongSearchClickListener implements View.OnClickListener
{
    private MainActivity activity;

    AlsongSearchClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        Intent intent = new Intent(activity, LyricSearchActivity.class);
        // currentSongPath is refreshed only in the full version's updateNowPlaying. Until then it
        // is an empty string.
        intent.putExtra(LyricSearchActivity.EXTRA_SONG_PATH, activity.currentSongPath);
        intent.putExtra(LyricSearchActivity.EXTRA_CACHE_DIR, MainActivity.LYRICS_CACHE_DIR);
        activity.startActivityForResult(intent, activity.requestCodeLyricSearch);
    }
}
