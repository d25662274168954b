/*
 * Stand-in for the outside lyric module's (ALSong) lyric search screen. Instead of searching a
 * server it lists the timed lyric files of the lyrics cache folder; the chosen one is kept as
 * the song's lyrics in that folder and its path is returned in extra selLyricPath.
 */
package com.estsoft.alsongmodule.maven.lyric;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class LyricSearchActivity extends ListActivity
{
    /** The playing song's file. */
    public static final String EXTRA_SONG_PATH = "songPath";
    /** The lyrics cache folder. */
    public static final String EXTRA_CACHE_DIR = "cacheDir";

    private File cacheDir;
    private final ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        cacheDir = new File(getIntent().getStringExtra(EXTRA_CACHE_DIR));
        File[] found = cacheDir.listFiles();
        ArrayList<String> names = new ArrayList<String>();
        if(found != null)
        {
            Arrays.sort(found);
            for(File file : found)
            {
                if(file.isFile() && file.getName().toLowerCase().endsWith(c.EXTENSION))
                {
                    files.add(file);
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        File chosen = files.get(position);
        String songPath = getIntent().getStringExtra(EXTRA_SONG_PATH);
        if(songPath != null)
        {
            File songLyrics = new File(cacheDir, c.cacheName(songPath));
            if(!songLyrics.equals(chosen))
            {
                try
                {
                    copy(chosen, songLyrics);
                    chosen = songLyrics;
                } catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("selLyricPath", chosen.getAbsolutePath()));
        finish();
    }

    private static void copy(File from, File to) throws IOException
    {
        InputStream in = new FileInputStream(from);
        try
        {
            OutputStream out = new FileOutputStream(to);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
    }
}
