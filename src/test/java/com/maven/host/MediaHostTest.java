package com.maven.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaHostTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Scanned songs answer the app's artist and folder queries and its rescan broadcast. */
    @Test
    public void scanFillsTheQueriesAndRescanAddsNewFiles() throws Exception {
        MediaHost.install();
        File a = MediaHost.wav(new File(tmp.getRoot(), "pop/a.wav"), "Song A", "Ann", "First", 200, 2, 16, "la la");
        MediaHost.wav(new File(tmp.getRoot(), "pop/b.wav"), "Song B", "Ann", "Second", 200, 1, 24);
        MediaHost.wav(new File(tmp.getRoot(), "rock/c.wav"), null, null, null, 100, 2, 16);
        assertEquals("la la", AudioFileIO.read(a).getTag().getFirst(FieldKey.LYRICS));
        assertEquals(3, MediaHost.scan(tmp.getRoot()).length);

        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = cr.query(media, new String[] {"artist", "COUNT(DISTINCT(album)) AS count"},
                "artist != \"\") GROUP BY (artist_id", null, "artist");
        assertEquals("<unknown>:1 Ann:2 ", rows(c));
        c = cr.query(media, new String[] {"rtrim(_data,_display_name) as _path", "count(*) as _songnum"},
                "_data != \"\" AND is_music=1) GROUP BY ( _path ", null, "_path");
        assertEquals(tmp.getRoot() + "/pop/:2 " + tmp.getRoot() + "/rock/:1 ", rows(c));
        c = cr.query(media, new String[] {"title", "duration"}, null, null, "title_key");
        assertEquals("c:100 Song A:200 Song B:200 ", rows(c));

        final List<String> seen = new ArrayList<String>();
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Cursor s = context.getContentResolver().query(MediaStore.getMediaScannerUri(), new String[] {"volume"}, null, null, null);
                seen.add(intent.getAction().replace("android.intent.action.", "") + s.getCount());
                s.close();
            }
        }, f);
        MediaHost.wav(new File(tmp.getRoot(), "rock/d.wav"), "Song D", "Bob", "Third", 100, 2, 16);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(tmp.getRoot())));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {"MEDIA_SCANNER_STARTED1", "MEDIA_SCANNER_FINISHED0"}, seen.toArray());
        c = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {"artist", "number_of_tracks"}, null, null, "artist_key");
        assertEquals("<unknown>:1 Ann:2 Bob:1 ", rows(c));
    }

    private static String rows(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        }
        c.close();
        return sb.toString();
    }
}
