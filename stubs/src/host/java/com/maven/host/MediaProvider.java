/*
 * Keeps an in-memory SQLite copy of a small part of the platform media provider: songs, albums,
 * artists and playlists on the external volume only, with album art taken from the picture paths
 * the scan recorded. An insert of a song fills in its key columns and its artist and album ids.
 */
package com.maven.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform media provider (content://media) on the host: an in-memory SQLite
 * library of audio files with their albums, artists and playlists, the album art files the
 * scanner found, and the media scanner's state. MediaHost installs it and fills it.
 */
public class MediaProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_ART = 3, ALBUMS = 4,
            ARTIST_ALBUMS = 5, ALBUMART = 6, PLAYLISTS = 7, MEMBERS = 8, SCANNER = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only the external volume is matched, where the platform provider also serves the
        // internal volume. A URI outside this table gives null from query and throws from insert,
        // delete, update and openFile.
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/media/#/albumart", AUDIO_ART);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "none/media_scanner", SCANNER);
    }

    /** The columns of an audio row; artist_id, album_id and the keys are set on insert. */
    static final String[] AUDIO_COLUMNS = {"_data", "_display_name", "_size", "mime_type",
        "date_added", "date_modified", "title", "title_key", "duration", "artist_id", "artist",
        "artist_key", "album_id", "album", "album_key", "album_artist", "composer", "track",
        "year", "is_music", "is_ringtone", "is_alarm", "is_notification", "is_podcast", "bookmark"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The null name keeps the database in memory, so the library starts empty each time the
        // provider is created, unlike the platform's on-disk database.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                StringBuilder members = new StringBuilder("CREATE VIEW playlist_members AS SELECT"
                        + " m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order");
                for (String c : AUDIO_COLUMNS) {
                    audio.append(", ").append(c).append(c.equals("_data") ? " TEXT UNIQUE NOT NULL"
                            : c.startsWith("is_") ? " INTEGER DEFAULT " + (c.equals("is_music") ? 1 : 0) : c.endsWith("_id") ? " INTEGER" : "");
                    members.append(", a.").append(c).append(" AS ").append(c);
                }
                d.execSQL(audio.append(")").toString());
                d.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
                d.execSQL(members.append(" FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id").toString());
                d.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_key TEXT UNIQUE, artist TEXT)");
                d.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album_key TEXT UNIQUE, album TEXT, album_art TEXT)");
                d.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " name TEXT NOT NULL, date_added INTEGER, date_modified INTEGER)");
                d.execSQL("CREATE VIEW album_info AS SELECT albums.album_id AS _id, albums.album_id AS album_id,"
                        + " albums.album AS album, albums.album_key AS album_key, albums.album_art AS album_art,"
                        + " MAX(audio.artist) AS artist, MAX(audio.artist_id) AS artist_id, COUNT(*) AS numsongs,"
                        + " MIN(audio.year) AS minyear, MAX(audio.year) AS maxyear FROM albums JOIN audio"
                        + " ON audio.album_id = albums.album_id WHERE audio.is_music = 1 GROUP BY albums.album_id");
                d.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == SCANNER) {
            return new MatrixCursor(new String[] {"volume"}); // no volume scan runs
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> args = new ArrayList<String>();
        switch (match) {
            case AUDIO_ID:
                qb.appendWhere("_id = ?");
                args.add(uri.getPathSegments().get(3));
                // fall through
            case AUDIO:
                qb.setTables("audio");
                String filter = uri.getQueryParameter("filter");
                if (filter != null) {
                    // each word of the filter must occur in the artist, album or title
                    for (String word : filter.trim().split("\\s+")) {
                        if (word.length() > 0) {
                            if (!args.isEmpty()) {
                                qb.appendWhere(" AND ");
                            }
                            qb.appendWhere("(artist || ' ' || album || ' ' || title) LIKE ?");
                            args.add("%" + word + "%");
                        }
                    }
                }
                break;
            case ALBUMS:
                qb.setTables("album_info");
                break;
            case ARTIST_ALBUMS:
                qb.setTables("album_info");
                qb.appendWhere("album_id IN (SELECT album_id FROM audio WHERE artist_id = ?)");
                args.add(uri.getPathSegments().get(3));
                break;
            case PLAYLISTS:
                qb.setTables("audio_playlists");
                break;
            case MEMBERS:
                qb.setTables("playlist_members");
                qb.appendWhere("playlist_id = ?");
                args.add(uri.getPathSegments().get(3));
                if (sortOrder == null) {
                    sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
                }
                break;
            default:
                return null;
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor c = qb.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        values = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case AUDIO:
                String artist = values.getAsString("artist");
                String album = values.getAsString("album");
                String title = values.getAsString("title");
                values.put("artist_key", MediaStore.Audio.keyFor(artist));
                values.put("album_key", MediaStore.Audio.keyFor(album));
                values.put("title_key", MediaStore.Audio.keyFor(title));
                values.put("artist_id", idFor("artists", "artist", artist, null));
                values.put("album_id", idFor("albums", "album", album, values.getAsString("album_art")));
                values.remove("album_art");
                id = db.insert("audio", null, values);
                break;
            case PLAYLISTS:
                if (!values.containsKey("date_added")) {
                    values.put("date_added", System.currentTimeMillis() / 1000);
                }
                id = db.insert("audio_playlists", null, values);
                break;
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("audio_playlists_map", null, values);
                break;
            default:
                throw new UnsupportedOperationException("insert " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The id of the artist or album row of that name, made when new; art is kept when given. */
    private long idFor(String table, String column, String name, String art) {
        String key = MediaStore.Audio.keyFor(name);
        String idColumn = column + "_id";
        Cursor c = db.query(table, new String[] {idColumn}, column + "_key = ?", new String[] {key}, null, null, null);
        try {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                if (art != null) {
                    ContentValues v = new ContentValues();
                    v.put("album_art", art);
                    db.update(table, v, idColumn + " = ? AND album_art IS NULL", new String[] {String.valueOf(id)});
                }
                return id;
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(column, name);
        v.put(column + "_key", key);
        if (art != null) {
            v.put("album_art", art);
        }
        return db.insert(table, null, v);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only song rows can be deleted here: a playlist or member URI throws, where the platform
        // provider deletes playlists and their members.
        int n = db.delete("audio", where(uri, selection), selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only songs can be updated here either, so renaming a playlist or moving a member, which
        // the platform provider allows, throws.
        int n = db.update("audio", values, where(uri, selection), selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    /** The where clause of a delete or update of songs on uri (the app changes no other rows). */
    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                String uriWhere = "_id = " + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? uriWhere : uriWhere + " AND (" + selection + ")";
            case AUDIO:
                return selection;
            default:
                throw new UnsupportedOperationException("change " + uri);
        }
    }

    /** Album art: the picture file the scanner found for the album, or for the song's album. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String sql;
        switch (MATCHER.match(uri)) {
            case ALBUMART:
                sql = "SELECT album_art FROM albums WHERE album_id = ?";
                break;
            case AUDIO_ART:
                sql = "SELECT album_art FROM albums JOIN audio ON audio.album_id = albums.album_id WHERE audio._id = ?";
                break;
            default:
                throw new FileNotFoundException(uri.toString());
        }
        // Only a picture file recorded by the scan is opened; the platform provider can also
        // extract art embedded in the audio file.
        Cursor c = db.rawQuery(sql, new String[] {uri.getPathSegments().get(3)});
        try {
            String path = c.moveToFirst() ? c.getString(0) : null;
            if (path == null || !new File(path).isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    /** MediaStore.scanFile, as MediaScannerConnection calls it: scans that folder and the music folder. */
    @Override
    public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        if ("scan_file".equals(method)) {
            MediaHost.rescan(new File(arg));
            return new android.os.Bundle();
        }
        return super.call(method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform provider gives the MIME type of audio, album and
        // playlist URIs.
        return null;
    }
}
