/*
 * Builds the folder list from every audio file's DATA path, cut after the last slash and then
 * sorted and deduplicated by a TreeSet. It shows that list as a multiple-choice list, pre-ticks
 * the folders stored earlier and writes the ticked ones back on confirm. The folders list is the
 * one index shared by the adapter, the pre-ticking and the confirm handler, so list positions
 * agree across all three.
 */
package com.maven.list;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.maven.player3.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Lets the user tick the music folders the browsers list. On confirm it stores isSelectFolder,
 * countSelect and selectPath0..countSelect-1 (each folder ending in "/", as the browsers compare
 * it with rtrim(_data,_display_name)) and returns RESULT_OK.
 */
public class SelectFolderBrowserActivity extends Activity {
	private ListView listView;
	private final ArrayList<String> folders = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_folder_title);
		setContentView(R.layout.select_folder);

		TreeSet<String> paths = new TreeSet<String>();
		Cursor c = MediaUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String data = c.getString(0);
				// Null paths and paths without a slash are skipped. /x/y/song.mp3 gives /x/y/,
				// with the slash kept.
				if (data != null && data.lastIndexOf('/') >= 0) {
					paths.add(data.substring(0, data.lastIndexOf('/') + 1));
				}
			}
			c.close();
		}
		folders.addAll(paths);

		listView = (ListView) findViewById(R.id.lv_select_folder);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, folders));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored folder that no longer appears in the scan, or a missing selectPath key (null),
		// gives indexOf -1 and stays unticked.
		if (prefs.getBoolean("isSelectFolder", false)) {
			for (int i = 0, n = prefs.getInt("countSelect", 0); i < n; i++) {
				int position = folders.indexOf(prefs.getString("selectPath" + i, null));
				if (position >= 0) {
					listView.setItemChecked(position, true);
				}
			}
		}

		findViewById(R.id.btn_select_folder_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				int count = 0;
				// Keys are renumbered from 0 over the ticked rows: ticking rows 1 and 4 writes
				// selectPath0 and selectPath1 with a count of 2. Older higher keys stay stored but
				// lie beyond countSelect, so the loop above never reads them.
				for (int i = 0; i < folders.size(); i++) {
					if (checked.get(i)) {
						editor.putString("selectPath" + count++, folders.get(i));
					}
				}
				editor.putInt("countSelect", count);
				// Ticking nothing turns isSelectFolder off, and the pre-ticking above checks that
				// flag first.
				editor.putBoolean("isSelectFolder", count > 0);
				// commit writes synchronously, so the stored choice is in place before RESULT_OK
				// reaches the caller.
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
