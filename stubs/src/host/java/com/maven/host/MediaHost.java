package com.maven.host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the device's media storage: installs the media provider (content://media) and
 * the media scanner, which reads the tags of a folder's audio files into the provider (the
 * provider's scan_file call, as MediaScannerConnection makes it, rescans). Also writes tagged
 * WAV songs.
 */
public class MediaHost {

    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "ogg", "oga", "m4a", "mp4",
        "aac", "flac", "wma", "amr", "3gp", "opus", "mid"};

    private static MediaProvider provider;
    /** The folders scanned so far: a rescan goes over them again. */
    private static final Set<File> roots = new LinkedHashSet<File>();

    /** Registers the media provider in the current environment. */
    public static void install() {
        roots.clear();
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Adds the audio files under folder that the provider does not hold yet and drops the rows
     * whose files under it are gone; returns the new audio ids in path order.
     */
    public static long[] scan(File folder) {
        roots.add(folder.getAbsoluteFile());
        List<File> files = new ArrayList<File>();
        collect(folder.getAbsoluteFile(), files);
        Set<String> known = new LinkedHashSet<String>();
        Cursor c = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "_data"},
                "_data LIKE ?", new String[] {folder.getAbsolutePath() + "/%"}, null);
        while (c.moveToNext()) {
            if (new File(c.getString(1)).exists()) {
                known.add(c.getString(1));
            } else {
                provider.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[] {c.getString(0)});
            }
        }
        c.close();
        List<Long> ids = new ArrayList<Long>();
        for (File f : files) {
            if (!known.contains(f.getPath())) {
                Uri uri = provider.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, read(f));
                ids.add(Long.parseLong(uri.getLastPathSegment()));
            }
        }
        long[] out = new long[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (f.isDirectory()) {
                collect(f, out);
            } else if (Arrays.asList(AUDIO_EXTENSIONS).contains(ext)) {
                out.add(f);
            }
        }
    }

    /** The audio row of one file: its tags, else its name and "<unknown>". */
    private static ContentValues read(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("mime_type", ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/x-wav"
                : ext.equals("m4a") || ext.equals("mp4") ? "audio/mp4" : "audio/" + ext);
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("is_music", 1);
        String title = null, artist = null, album = null;
        try {
            AudioFile af = AudioFileIO.read(f);
            v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            if (tag != null) {
                title = value(tag, FieldKey.TITLE);
                artist = value(tag, FieldKey.ARTIST);
                album = value(tag, FieldKey.ALBUM);
                v.put("track", number(value(tag, FieldKey.TRACK)));
                v.put("year", number(value(tag, FieldKey.YEAR)));
                v.put("composer", value(tag, FieldKey.COMPOSER));
                Artwork art = tag.getFirstArtwork();
                if (art != null && art.getBinaryData() != null) {
                    File artFile = new File(artDir(), name + ".img");
                    Files.write(artFile.toPath(), art.getBinaryData());
                    v.put("album_art", artFile.getPath());
                }
            }
        } catch (Exception e) {
            v.put("duration", 0);
        }
        if (!v.containsKey("album_art")) {
            for (String pic : new String[] {"AlbumArt.jpg", "cover.jpg", "folder.jpg"}) {
                if (new File(f.getParentFile(), pic).isFile()) {
                    v.put("album_art", new File(f.getParentFile(), pic).getPath());
                    break;
                }
            }
        }
        v.put("title", empty(title) ? (dot > 0 ? name.substring(0, dot) : name) : title);
        v.put("artist", empty(artist) ? MediaStore.UNKNOWN_STRING : artist);
        v.put("album", empty(album) ? MediaStore.UNKNOWN_STRING : album);
        return v;
    }

    /** A tag's value without the NUL bytes that taggers end RIFF INFO strings with. */
    private static String value(Tag tag, FieldKey key) {
        return tag.getFirst(key).replaceAll("\u0000+$", "");
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The leading digits of a tag value such as "3/12" or "2014-05-01", or 0. */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + (s.charAt(i) - '0');
        }
        return n;
    }

    private static File artDir;

    private static File artDir() throws IOException {
        if (artDir == null) {
            artDir = Files.createTempDirectory("albumart").toFile();
            artDir.deleteOnExit();
        }
        return artDir;
    }

    /** Scans again the folders scanned so far (the music folder is the phone's storage) and folder. */
    static void rescan(File folder) {
        Set<File> folders = new LinkedHashSet<File>(roots);
        if (folder.isDirectory()) {
            folders.add(folder.getAbsoluteFile());
        }
        for (File f : folders) {
            scan(f);
        }
    }

    /**
     * Writes a 44100 Hz WAV song (a 440 Hz sine tone at half scale, PCM of the given channels and
     * bits) tagged with title, artist and album; a null title leaves the file untagged. Returns
     * the file.
     */
    public static File wav(File file, String title, String artist, String album, int millis, int channels, int bits) {
        int rate = 44100, bytes = bits / 8, frames = (int) ((long) rate * millis / 1000);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            long max = (1L << (bits - 1)) - 1;
            for (int i = 0; i < frames; i++) {
                long s = Math.round(Math.sin(2 * Math.PI * 440 * i / rate) * max / 2);
                for (int ch = 0; ch < channels; ch++) {
                    for (int b = 0; b < bytes; b++) {
                        pcm.write((int) (s >> (8 * b)));
                    }
                }
            }
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + pcm.size()));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * bytes));
            out.writeShort(Short.reverseBytes((short) (channels * bytes)));
            out.writeShort(Short.reverseBytes((short) bits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(pcm.size()));
            pcm.writeTo(out);
            out.close();
            if (title != null) {
                AudioFile af = AudioFileIO.read(file);
                Tag tag = af.getTagOrCreateAndSetDefault();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ARTIST, artist);
                tag.setField(FieldKey.ALBUM, album);
                af.commit();
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot write " + file, e);
        }
        return file;
    }
}
