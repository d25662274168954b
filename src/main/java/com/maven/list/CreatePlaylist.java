/*
 * When the create button is pressed, reads the typed name, inserts it as a row of the external
 * playlists table, and finishes with RESULT_OK and the new row's Uri as the intent's data. Backing
 * out never sets a result, so the caller gets the default cancelled result.
 */
package com.maven.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.maven.player3.R;

/** Asks for a name, creates the playlist in the media library and returns its Uri. */
public class CreatePlaylist extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_playlist);
        final EditText name = (EditText) findViewById(R.id.playlist);
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // Blank or whitespace-only names are ignored and the screen stays open; duplicate
                // names are not checked here.
                if (text.length() == 0) {
                    return;
                }
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, text);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                // insert can return null, and then the result is RESULT_OK with no data Uri.
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }
        });
    }
}
