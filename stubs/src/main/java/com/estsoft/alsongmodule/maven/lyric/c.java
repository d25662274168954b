/*
 * Replacement of the outside lyric module (ALSong): a parser of timed lyric files, one
 * "[mm:ss.xx]text" entry a line (several time tags may lead one text; "[offset:ms]" shifts the
 * lyrics), with the members the player calls. The names are the module's own.
 */
package com.estsoft.alsongmodule.maven.lyric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c
{
    /** Extension of the timed lyric files in the lyrics cache folder. */
    public static final String EXTENSION = ".lrc";

    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]",
            Pattern.CASE_INSENSITIVE);

    private File cacheDir;
    private File lyricFile;
    private int delay = 0;
    /** The texts of each timed line, in time order. */
    private final ArrayList<ArrayList<String>> lines = new ArrayList<ArrayList<String>>();

    public c()
    {
    }

    /** Sets the lyrics cache folder, where the lyrics of a song are looked up. */
    public void a(String cacheDirPath)
    {
        cacheDir = new File(cacheDirPath);
    }

    /**
     * Chooses the lyrics to parse: a timed lyric file itself, or for an audio file the
     * song's lyrics in the cache folder (its file name with the lyric extension).
     */
    public void c(String path)
    {
        lyricFile = null;
        if(path == null)
        {
            return;
        }
        File file = new File(path);
        if(file.getName().toLowerCase().endsWith(EXTENSION))
        {
            lyricFile = file;
        } else if(cacheDir != null)
        {
            lyricFile = new File(cacheDir, cacheName(path));
        }
    }

    /** The name under which a song's lyrics are kept in the cache folder. */
    public static String cacheName(String songPath)
    {
        String name = new File(songPath).getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + EXTENSION;
    }

    /** Parses the chosen file; a missing or unreadable file gives no lines. */
    public void g()
    {
        lines.clear();
        delay = 0;
        if(lyricFile == null || !lyricFile.isFile())
        {
            return;
        }
        TreeMap<Long, ArrayList<String>> entries = new TreeMap<Long, ArrayList<String>>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(lyricFile),
                    "UTF-8"));
            String line;
            while((line = reader.readLine()) != null)
            {
                Matcher offset = OFFSET_TAG.matcher(line);
                if(offset.find())
                {
                    delay = Integer.parseInt(offset.group(1).replace("+", ""));
                    continue;
                }
                Matcher tag = TIME_TAG.matcher(line);
                ArrayList<Long> lineTimes = new ArrayList<Long>();
                int end = 0;
                while(tag.find() && tag.start() == end)
                {
                    lineTimes.add(toMillis(tag));
                    end = tag.end();
                }
                String text = line.substring(end).trim();
                for(Long time : lineTimes)
                {
                    ArrayList<String> texts = entries.get(time);
                    if(texts == null)
                    {
                        texts = new ArrayList<String>();
                        entries.put(time, texts);
                    }
                    texts.add(text);
                }
            }
        } catch(IOException ex)
        {
            entries.clear();
        } finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                } catch(IOException ignored)
                {
                }
            }
        }
        lines.addAll(entries.values());
    }

    private static long toMillis(Matcher tag)
    {
        long ms = (Long.parseLong(tag.group(1)) * 60 + Long.parseLong(tag.group(2))) * 1000;
        String fraction = tag.group(3);
        if(fraction != null)
        {
            // ".5" is 500 ms, ".05" 50 ms, ".005" 5 ms
            ms += Long.parseLong((fraction + "00").substring(0, 3));
        }
        return ms;
    }

    /** The number of timed lines. */
    public int f()
    {
        return lines.size();
    }

    /** The lyrics' delay in ms (the file's offset tag, 0 without one). */
    public int d()
    {
        return delay;
    }

    /** The texts of timed line i (a copy: the caller may clear it). */
    public ArrayList d(int i)
    {
        return new ArrayList<String>(lines.get(i));
    }
}
