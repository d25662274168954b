/*
 * Builds one MediaStore query from the launch extras. The first of folder, artist or album that is
 * present adds a condition and one bound argument. MediaUtils.selectedFoldersWhere then appends
 * its clause and may add arguments to the same list. The cursor feeds the list adapter directly.
 * songIds copies the row ids in title order, so a tap can hand the whole list and the tapped
 * position to MediaUtils.playAll.
 */
package com.maven.list;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.maven.player3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of a folder (extra "folder"), an artist ("artist", "artistName"), an album ("album",
 * "albumName"), or all songs (the songs tab). A tap plays the list from that song.
 */
public class TrackBrowserActivity extends ListActivity {
    private long[] songIds;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.browser_list);

        Intent intent = getIntent();
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        String arg = null;
        String title;
        // In SQLite, rtrim removes from the right end of _data every character that occurs in
        // _display_name. The folder extra is compared with what remains of the path.
        if (intent.getStringExtra("folder") != null) {
            where += " AND rtrim(_data,_display_name)=?";
            arg = intent.getStringExtra("folder");
            title = arg;
        } else if (intent.getStringExtra("artist") != null) {
            where += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            arg = intent.getStringExtra("artist");
            title = intent.getStringExtra("artistName");
        } else if (intent.getStringExtra("album") != null) {
            where += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            arg = intent.getStringExtra("album");
            title = intent.getStringExtra("albumName");
        } else {
            title = getString(R.string.tracks_title);
            // Only the all-songs case marks the songs tab in the button bar; the filtered lists
            // leave it as it is.
            MediaUtils.updateButtonBar(this, R.id.songtab);
        }
        ((TextView) findViewById(R.id.tv_mainTitle)).setText(title);
        MediaUtils.setupTabs(this);
        // Placeholders bind in order. The folder, artist or album argument is added first because
        // its ? comes before anything selectedFoldersWhere appends.
        List<String> args = new ArrayList<String>();
        if (arg != null) {
            args.add(arg);
        }
        where += MediaUtils.selectedFoldersWhere(this, args);

        Cursor c = MediaUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                where, args.toArray(new String[0]), MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty id array, and the adapter below is then created with no
        // cursor.
        songIds = new long[c == null ? 0 : c.getCount()];
        for (int i = 0; i < songIds.length; i++) {
            c.moveToPosition(i);
            // songIds[i] is the id of list row i, because the adapter and this array read the same
            // cursor in the same title order.
            songIds[i] = c.getLong(0);
        }
        setListAdapter(new SimpleCursorAdapter(this, R.layout.track_list_item, c,
                new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                new int[] {R.id.line1, R.id.line2}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MediaUtils.playAll(this, songIds, position);
    }

    /**
     * changeCursor(null) makes the adapter close the cursor it was given in onCreate, before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }
}
