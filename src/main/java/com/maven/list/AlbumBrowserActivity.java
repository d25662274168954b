/*
 * Lists the whole album table, or one artist's albums when an artist id extra is given, and keeps
 * only albums with music in the folders chosen in Settings. The cursor's album and artist names
 * fill the rows. A tap passes the album id and name to TrackBrowserActivity, and onDestroy
 * detaches the cursor from the adapter.
 */
package com.maven.list;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

/** The albums of an artist (extras "artist", "artistName"), or all albums (the albums tab). A tap lists its songs. */
public class AlbumBrowserActivity extends ListActivity {
    private Cursor cursor;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.browser_list);

        String artist = getIntent().getStringExtra("artist");
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        if (artist != null) {
            // The artist extra must be a numeric id as text; Long.parseLong throws on anything
            // else.
            uri = MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artist));
            ((TextView) findViewById(R.id.tv_mainTitle)).setText(getIntent().getStringExtra("artistName"));
        } else {
            ((TextView) findViewById(R.id.tv_mainTitle)).setText(R.string.tab_albums);
            // Only the all-albums view marks the albums tab and saves it as the last tab, so one
            // artist's album list never becomes the launcher's screen.
            MediaUtils.updateButtonBar(this, R.id.albumtab);
        }
        MediaUtils.setupTabs(this);
        // with folders chosen in Settings, only the albums with a song in them
        List<String> args = new ArrayList<String>();
        String folders = MediaUtils.selectedFoldersWhere(this, args);
        // For two chosen folders the filter reads _id IN (SELECT album_id FROM audio WHERE
        // is_music=1 AND rtrim(_data,_display_name) IN (?, ?)), with both paths in args; with none
        // chosen there is no filter.
        String where = folders.isEmpty() ? null : MediaStore.Audio.Albums._ID + " IN (SELECT album_id FROM audio WHERE "
                + MediaStore.Audio.Media.IS_MUSIC + "=1" + folders + ")";

        cursor = MediaUtils.query(this, uri, new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST}, where, args.toArray(new String[0]), MediaStore.Audio.Albums.ALBUM);
        setListAdapter(new SimpleCursorAdapter(this, R.layout.track_list_item, cursor,
                new String[] {MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST},
                new int[] {R.id.line1, R.id.line2}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Moves the cursor to the tapped row so that column 1, the album name, can be read; id is
        // already the row's _id.
        cursor.moveToPosition(position);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setClass(this, TrackBrowserActivity.class);
        intent.putExtra("album", String.valueOf(id));
        intent.putExtra("albumName", cursor.getString(1));
        startActivity(intent);
    }

    /**
     * changeCursor(null) closes the old cursor, as CursorAdapter does, before the activity goes.
     */
    @Override
    public void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }
}
