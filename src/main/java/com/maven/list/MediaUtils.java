/*
 * Static state and helpers shared by every screen. bindToService stores a ConnectionForwarder per
 * wrapped context and publishes the service interface in the static service field until the last
 * binding is released; most playback helpers do nothing while that field is null. The query
 * helpers wrap ContentResolver and return null or empty arrays where the provider gives nothing.
 * The list screens share the search word, the last tab, the folder filter, and a once-a-second
 * now-playing refresh that onActivityResumed starts and onActivityPaused stops.
 */
package com.maven.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.maven.player3.IPlaybackService;
import com.maven.player3.PlaybackService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The app's shared helpers: the bound playback service, media queries, album art, and the
 * list screens' common parts.
 */
public class MediaUtils {

    /** The playback service, once a screen has bound it. */
    public static IPlaybackService service = null;

    /**
     * One forwarder per wrapped context, keyed by wrapper identity, so each bind gets its own
     * entry; an empty map is how unbindFromService knows no screen holds the service any more.
     */
    private static final HashMap<Context, ConnectionForwarder> connectionMap = new HashMap<Context, ConnectionForwarder>();
    /**
     * Appending an album id to this Uri gives that album's art row.
     */
    private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");

    /** Starts and binds the playback service for the given context; null when that fails. */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        // A child activity binds through its parent; an activity without a parent binds for
        // itself, and a non-activity context is used as given.
        Activity realActivity = context instanceof Activity ? ((Activity) context).getParent() : null;
        if (realActivity == null && context instanceof Activity) {
            realActivity = (Activity) context;
        }
        ContextWrapper cw = new ContextWrapper(realActivity != null ? realActivity : context);
        // The service is started before it is bound, with bind flags 0, so it keeps running after
        // every binding is released.
        cw.startService(new Intent(cw, PlaybackService.class));
        ConnectionForwarder forwarder = new ConnectionForwarder(callback);
        if (cw.bindService(new Intent().setClass(cw, PlaybackService.class), forwarder, 0)) {
            connectionMap.put(cw, forwarder);
            // The token carries the same wrapper object, which unbindFromService uses to find the
            // map entry.
            return new ServiceToken(cw);
        }
        // On failure nothing is stored, but the service start above has already been requested.
        return null;
    }

    /**
     * A null token, or one already unbound, returns without doing anything.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.wrappedContext;
        ConnectionForwarder forwarder = connectionMap.remove(cw);
        if (forwarder == null) {
            return;
        }
        cw.unbindService(forwarder);
        // The service field is cleared only when the last binding goes, so the other screens keep
        // using it.
        if (connectionMap.isEmpty()) {
            service = null;
        }
    }

    /** Keeps the service's interface in {@link #service} and hands the events on. */
    private static class ConnectionForwarder implements ServiceConnection {
        private final ServiceConnection callback;

        ConnectionForwarder(ServiceConnection callback) {
            this.callback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Every connection overwrites the shared field with its own proxy for the same
            // service, so the last one to connect is kept.
            service = IPlaybackService.Stub.asInterface(binder);
            if (callback != null) {
                callback.onServiceConnected(className, binder);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            // Only a connection still held loses the service; one already unbound leaves it to the others.
            if (connectionMap.containsValue(this)) {
                service = null;
            }
        }
    }

    /** A query that answers null instead of throwing when the provider refuses it. */
    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Only UnsupportedOperationException is caught; any other exception from the provider
        // reaches the caller.
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /** The ids of every music file, in title order; null when there are none. */
    public static long[] getAllSongs(Context context) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "=1",
                null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        try {
            if (c == null || c.getCount() == 0) {
                return null;
            }
            // getCount sizes the array, and the loop fills it from index 0 because a fresh cursor
            // starts before its first row.
            long[] list = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                list[i++] = c.getLong(0);
            }
            return list;
        } finally {
            // The finally block also runs after the early return, so an empty cursor is closed
            // too.
            if (c != null) {
                c.close();
            }
        }
    }

    /** The album's art scaled to w x h; null when the album has none. */
    public static Bitmap getArtwork(Context context, long albumId, int w, int h) {
        // A negative album id counts as no album.
        if (albumId < 0) {
            return null;
        }
        Bitmap b = decodeUri(context, ContentUris.withAppendedId(ARTWORK_URI, albumId));
        if (b == null) {
            return null;
        }
        // Scaling is done every time; when w and h equal the decoded size, createScaledBitmap can
        // return the decoded bitmap itself.
        return Bitmap.createScaledBitmap(b, w, h, true);
    }

    /**
     * The art of a song: its album's art, else the picture embedded in the song; when there is
     * none, the default art if allowDefault, else null.
     */
    public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault, boolean scaled) {
        // Tries the album art row first, then the song's own albumart path, then the bundled
        // image. For example, albumId -1 and songId 42 skip the first lookup and try
        // media/42/albumart.
        Bitmap b = albumId < 0 ? null : decodeUri(context, ContentUris.withAppendedId(ARTWORK_URI, albumId));
        if (b == null && songId >= 0) {
            b = decodeUri(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"));
        }
        if (b == null && allowDefault) {
            b = BitmapFactory.decodeResource(context.getResources(), com.maven.player3.R.drawable.albumart_mp_unknown);
        }
        return b;
    }

    /**
     * Any failure (no row, no access, or undecodable data) gives null, and so does a stream that
     * decodes to nothing.
     */
    private static Bitmap decodeUri(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            return null;
        } finally {
            if (in != null) {
                // A failing close is ignored, because any bitmap has already been decoded.
                try {
                    in.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // it is swallowed so screens can call this in onDestroy whatever happened earlier.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // it was not registered
        }
    }

    /** Hides the status and navigation bars over the given decor view. */
    public static void enterImmersiveMode(View decorView) {
        // Before KitKat the sticky immersive flag does not exist, so the decor view is left
        // unchanged there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static void exitImmersiveMode(View decorView) {
        // Clears every flag that enterImmersiveMode sets in one call, on all versions.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // ---- members for the player screen ----

    /** A Serializable object as text: its Java serialization in Base64. */
    public static String serialize(Object object) throws java.io.IOException {
        // The object and everything it references must be Serializable, or writeObject throws
        // NotSerializableException.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        // NO_WRAP keeps the text on one line, and deserialize decodes with the same flag.
        return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /** The object that serialize turned into text. */
    public static Object deserialize(String text) throws java.io.IOException {
        java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(
                android.util.Base64.decode(text, android.util.Base64.NO_WRAP)));
        try {
            return in.readObject();
        } catch (ClassNotFoundException ex) {
            // A class missing at read time is reported as an IOException, so callers handle one
            // exception type.
            throw new java.io.IOException(ex);
        } finally {
            // The stream is closed whether reading succeeds or fails.
            in.close();
        }
    }

    /** Plays the library's song at the given file path, alone in the list. */
    public static void openFile(Context context, String path) {
        // Without a bound service nothing happens, not even the query.
        if (service == null) {
            return;
        }
        // The path must match the library's DATA column exactly; a file the library does not know
        // plays nothing.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[] {path}, null);
        if (c == null) {
            return;
        }
        try {
            // Only the first match is used if several rows share the path.
            if (c.moveToFirst()) {
                service.setSongList(new long[] {c.getLong(0)});
                service.setSongIndex(0);
                service.play();
            }
        } catch (android.os.RemoteException ex) {
        } finally {
            // The cursor is closed whether the remote calls succeed or fail; their failures are
            // dropped.
            c.close();
        }
    }

    /** Redraws both home screen widgets from the saved playback state. */
    public static void updateWidgets(Context context) {
        // Both providers are reached through their getInstance singletons.
        com.maven.widget.MediaAppWidgetProvider_4x1.getInstance().updateUI(context);
        com.maven.widget.MediaAppWidgetProvider_5x1.getInstance().updateUI(context);
    }

    private static final String[] SONG_INFO_COLUMNS = {MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};

    /** A dialog with the song's title, artist, album, file path and duration. */
    public static void showSongInfo(Context context, long songId) {
        // The order of SONG_INFO_COLUMNS fixes the indexes 0 to 4 read below.
        Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
                SONG_INFO_COLUMNS, null, null, null);
        if (c == null) {
            return;
        }
        try {
            // An id with no row shows no dialog.
            if (!c.moveToFirst()) {
                return;
            }
            new android.app.AlertDialog.Builder(context)
                    .setTitle(com.maven.player3.R.string.song_information)
                    .setMessage(context.getString(com.maven.player3.R.string.song_info_text,
                            c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                            com.maven.Decoder.Decoder.formatTime(c.getLong(4))))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } finally {
            c.close();
        }
    }

    /** Makes the song the phone's default ringtone. */
    public static void setRingtone(Context context, long songId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        Cursor c = query(context, uri, new String[] {MediaStore.Audio.Media.TITLE}, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            android.content.ContentValues values = new android.content.ContentValues(1);
            // Flags the row as a ringtone first, then points the system ringtone setting at its
            // Uri; writing Settings.System needs the write-settings permission.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            resolver.update(uri, values, null, null);
            android.provider.Settings.System.putString(resolver, android.provider.Settings.System.RINGTONE,
                    uri.toString());
            android.widget.Toast.makeText(context, context.getString(com.maven.player3.R.string.ringtone_set,
                    c.getString(0)), android.widget.Toast.LENGTH_SHORT).show();
        } finally {
            c.close();
        }
    }

    /** Takes the playback notification away. */
    public static void clearNotification(Context context) {
        // Without a bound service nothing happens, and remote failures are ignored.
        if (service == null) {
            return;
        }
        try {
            service.distroyNotify();
        } catch (android.os.RemoteException ex) {
        }
    }

    // ---- members for the list screens ----

    /** True until the first list screen is destroyed; the screens then restore scroll by search word. */
    public static boolean freshStart = true;

    /**
     * One word shared by all list screens, so switching tabs keeps what was typed.
     */
    private static String searchWord = "";
    /**
     * The screen being polled and the main-thread handler that drives the poll; both are null
     * while no screen is resumed.
     */
    private static Activity currentActivity = null;
    private static android.os.Handler pollHandler = null;

    /**
     * TAB_IDS and TAB_SCREENS are parallel arrays: index i of one matches index i of the other,
     * and that index is what lastTab stores.
     */
    private static final int[] TAB_IDS = {com.maven.player3.R.id.songtab, com.maven.player3.R.id.albumtab,
            com.maven.player3.R.id.foldertab, com.maven.player3.R.id.artisttab};
    private static final Class<?>[] TAB_SCREENS = {TrackBrowserActivity.class, AlbumBrowserActivity.class,
            FolderBrowserActivity.class, ArtistAlbumBrowserActivity.class};

    /** The word typed in a list screen's search box; it stays while the screens change. */
    public static String getSearchWord() {
        return searchWord;
    }

    public static void setSearchWord(String word) {
        searchWord = word;
    }

    /** The launcher's screen: the tab used last, the artist tab at first. */
    public static Class<?> getLastTab(Context context) {
        // The default 3 is the artist tab's index in TAB_SCREENS.
        return TAB_SCREENS[context.getSharedPreferences("SAVED_FIRST_VISIBLE_POSITION", Context.MODE_PRIVATE).getInt("lastTab", 3)];
    }

    /**
     * Limits a song query to the folders chosen in Settings (isSelectFolder, countSelect,
     * selectPath0..), as the artist and folder tabs do: the condition to append, each folder
     * added to args; empty while every folder is listed.
     */
    public static String selectedFoldersWhere(Context context, List<String> args) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // countSelect only counts while isSelectFolder is on, so a stale count with the switch off
        // gives no filter.
        int count = prefs.getBoolean("isSelectFolder", false) ? prefs.getInt("countSelect", 0) : 0;
        if (count == 0) {
            return "";
        }
        // rtrim(_data,_display_name) trims the display name's characters off the end of the path,
        // so /music/a.mp3 named a.mp3 gives /music/. The leading " AND" lets the result be
        // appended to a clause that already has a condition. For a count of 2 it reads AND
        // rtrim(_data,_display_name) IN (?, ?), with selectPath0 and selectPath1 added to args.
        StringBuilder where = new StringBuilder(" AND rtrim(_data,_display_name) IN (?");
        args.add(prefs.getString("selectPath0", null));
        for (int i = 1; i < count; i++) {
            where.append(", ?");
            args.add(prefs.getString("selectPath" + i, null));
        }
        return where.append(")").toString();
    }

    /** Marks tabId as the screen's tab and remembers it for the launcher. */
    public static void updateButtonBar(Activity a, int tabId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = a.findViewById(TAB_IDS[i]);
            if (tab != null) {
                // Every tab is set, so only the given one ends up selected.
                tab.setSelected(TAB_IDS[i] == tabId);
            }
            if (TAB_IDS[i] == tabId) {
                // Stores the tab's index rather than its view id, so getLastTab can index
                // TAB_SCREENS.
                a.getSharedPreferences("SAVED_FIRST_VISIBLE_POSITION", Context.MODE_PRIVATE).edit().putInt("lastTab", i).commit();
            }
        }
    }

    /** A tap on a tab other than the screen's own opens that tab's screen in place of this one. */
    public static void setupTabs(final Activity a) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            final Class<?> screen = TAB_SCREENS[i];
            View tab = a.findViewById(TAB_IDS[i]);
            if (tab == null) {
                continue;
            }
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Relies on updateButtonBar having selected the screen's own tab; every
                    // unselected tab, or all of them on a screen that never called it, opens its
                    // screen.
                    if (!v.isSelected()) {
                        a.startActivity(new Intent(a, screen));
                        // Calling overridePendingTransition(0, 0) after finish swaps the screens
                        // with no animation, and the old screen leaves no back-stack entry.
                        a.finish();
                        a.overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }

    public static int getBitmapWidth(android.graphics.drawable.BitmapDrawable d) {
        return d.getBitmap().getWidth();
    }

    public static int getBitmapHeight(android.graphics.drawable.BitmapDrawable d) {
        return d.getBitmap().getHeight();
    }

    /** Shows the screen's notice that the media library cannot be read now. */
    public static void displayDatabaseError(Activity a) {
        // Screens without an sd_message view are left alone.
        View v = a.findViewById(com.maven.player3.R.id.sd_message);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void hideDatabaseError(Activity a) {
        View v = a.findViewById(com.maven.player3.R.id.sd_message);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /** The songs of the selected artists (values are artist ids), in list order. */
    public static long[] getSelectedIdList(Context context, HashMap selected) {
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
        if (selected != null) {
            // The TreeMap sorts the selection by its Integer position keys, so songs come artist
            // by artist in grid order; each value must be a Number. With positions 4 and 1
            // selected, the artist at position 1 comes first.
            for (Object artistId : new java.util.TreeMap(selected).values()) {
                for (long id : getSongListForArtist(context, ((Number) artistId).longValue())) {
                    ids.add(id);
                }
            }
        }
        // Unboxes into a primitive array, which is empty when nothing is selected.
        long[] list = new long[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ids.get(i);
        }
        return list;
    }

    public static long[] getSongListForArtist(Context context, long artistId) {
        return getSongIds(context, MediaStore.Audio.Media.ARTIST_ID + "=?", String.valueOf(artistId));
    }

    /** The songs directly in the folder path (which ends with "/"). */
    public static long[] getTrackIdsForPath(Context context, String path) {
        // The path needs its trailing slash because rtrim leaves one on the stored folder.
        return getSongIds(context, "rtrim(_data,_display_name)=?", path);
    }

    private static long[] getSongIds(Context context, String where, String arg) {
        // Only music rows that match the condition, sorted by title; arg binds the single ? in
        // where.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID},
                where + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", new String[] {arg}, MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty array rather than null.
        long[] list = new long[c == null ? 0 : c.getCount()];
        for (int i = 0; i < list.length; i++) {
            c.moveToPosition(i);
            list[i] = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    /** Appends the songs to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = query(context, uri, new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        // New members get play orders after the current member count: a playlist with 3 members
        // gives three new songs the orders 3, 4 and 5.
        int base = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        android.content.ContentValues[] values = new android.content.ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new android.content.ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // The toast reports the number of songs requested, not the number inserted.
        context.getContentResolver().bulkInsert(uri, values);
        android.widget.Toast.makeText(context, context.getString(com.maven.player3.R.string.songs_added, ids.length),
                android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Appends the songs to the playing list. */
    public static void addToCurrentPlaylist(Context context, long[] ids) {
        if (service == null) {
            return;
        }
        try {
            // The toast only shows when the remote call returns without throwing.
            service.addToCurrentPlaylist(ids);
            android.widget.Toast.makeText(context, context.getString(com.maven.player3.R.string.songs_added, ids.length),
                    android.widget.Toast.LENGTH_SHORT).show();
        } catch (android.os.RemoteException ex) {
        }
    }

    /** Deletes the songs' files and their rows in the media library. */
    public static void deleteTracks(Context context, long[] ids) {
        for (long id : ids) {
            String[] arg = new String[] {String.valueOf(id)};
            Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?", arg, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // The file is deleted first, then the library row; the row is deleted even
                    // when the lookup found no file path.
                    new java.io.File(c.getString(0)).delete();
                }
                c.close();
            }
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", arg);
        }
    }

    /** After a confirmed or cancelled change of the library: the now-playing bar is brought up to date. */
    public static void finishDelete(Activity a) {
        // A null activity is ignored.
        if (a != null) {
            updateNowPlayingBar(a);
        }
    }

    /**
     * Cancelling refreshes the bar the same way a confirmed change does.
     */
    public static void cancelDelete(Activity a) {
        finishDelete(a);
    }

    /** Makes the first song the phone's ringtone (none for the folder tab's {-1}). */
    public static void setAsRingtone(Context context, long[] ids) {
        setRingtone(context, ids[0]);
    }

    /** Offers the songs' files to another app. */
    public static void shareTracks(Context context, long[] ids) {
        java.util.ArrayList<android.os.Parcelable> uris = new java.util.ArrayList<android.os.Parcelable>();
        for (long id : ids) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(send, context.getString(com.maven.player3.R.string.share)));
    }

    /** Plays the list from the song at position and opens the player screen. */
    public static void playAll(Context context, long[] list, int position) {
        // Does nothing for an empty list or one starting with a negative id, such as the folder
        // tab's {-1}.
        if (list == null || list.length == 0 || list[0] < 0) {
            return;
        }
        Intent intent = new Intent(context, com.maven.player3.MainActivity.class);
        // NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a bound service, playback starts now; without one, the list and index are put on
        // the intent instead.
        if (service != null) {
            try {
                service.setSongList(list);
                service.setSongIndex(position);
                service.play();
            } catch (android.os.RemoteException ex) {
            }
        } else {
            intent.putExtra("songList", list);
            intent.putExtra("index", position);
        }
        context.startActivity(intent);
    }

    /** The "add to playlist" choices: the playing list (12), a new playlist (4), each playlist (3). */
    public static void makePlaylistMenu(Context context, android.view.SubMenu sub) {
        // All items are in group 1; the item ids 12, 4 and 3 tell the menu handler which kind of
        // choice was picked, and each playlist's id rides in its intent's playlist extra.
        sub.add(1, 12, 0, com.maven.player3.R.string.queue);
        sub.add(1, 4, 0, com.maven.player3.R.string.new_playlist);
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        // A null cursor leaves only the two fixed items.
        while (c != null && c.moveToNext()) {
            sub.add(1, 3, 0, c.getString(1)).setIntent(new Intent().putExtra("playlist", c.getLong(0)));
        }
        if (c != null) {
            c.close();
        }
    }

    /** Shows the playing song's title and artist in the screen's now-playing bar; a tap opens the player. */
    public static void updateNowPlayingBar(final Activity a) {
        View bar = a.findViewById(com.maven.player3.R.id.nowplaying);
        if (bar == null) {
            return;
        }
        // The text is empty when there is no service or a remote call fails.
        String title = null;
        String artist = null;
        if (service != null) {
            try {
                title = service.getTrackName();
                artist = service.getArtistName();
            } catch (android.os.RemoteException ex) {
            }
        }
        ((android.widget.TextView) a.findViewById(com.maven.player3.R.id.title)).setText(title == null ? "" : title);
        ((android.widget.TextView) a.findViewById(com.maven.player3.R.id.artist)).setText(artist == null ? "" : artist);
        // Each refresh replaces the bar's click listener with a new one.
        bar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.startActivity(new Intent(a, com.maven.player3.MainActivity.class));
            }
        });
    }

    public static void refreshNowPlaying(Activity a, String unused) {
        updateNowPlayingBar(a);
    }

    /** Once the service is bound: the bar's text, and the screen's art and play button. */
    public static void setupNowPlaying(Activity a, String unused) {
        // Updates the bar's text first, then the screen's own art and play button.
        updateNowPlayingBar(a);
        if (a instanceof ActivityCallbacks) {
            ((ActivityCallbacks) a).updateNowPlaying();
        }
    }

    /** The screen whose now-playing bar is refreshed each second while it is in front. */
    public static void setCurrentActivity(Activity a) {
        // Only records the screen; the poll starts in onActivityResumed.
        currentActivity = a;
    }

    public static void onActivityResumed(Activity a) {
        // Clears any loop left from an earlier screen first, so only one poll runs at a time.
        onActivityPaused(a);
        currentActivity = a;
        // Uses the main looper because the runnable touches views.
        pollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                // Stops rescheduling itself once onActivityPaused has cleared currentActivity.
                if (currentActivity != null) {
                    updateNowPlayingBar(currentActivity);
                    pollHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    public static void onActivityPaused(Activity a) {
        if (pollHandler != null) {
            // Removes the pending tick, so no refresh runs after the pause.
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
        currentActivity = null;
    }


    // ---- members for settings, lock screen and widgets ----

    /**
     * Applies the "brightness" setting to the activity's window while "use_brightness" is on;
     * otherwise the window follows the system brightness (-1).
     */
    public static void setBrightness(Activity activity) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Window brightness runs from 0 to 1, and -1 means follow the system; -1 is used when
        // use_brightness is off or no brightness has been saved.
        lp.screenBrightness = prefs.getBoolean("use_brightness", false) ? prefs.getFloat("brightness", -1.0f) : -1.0f;
        activity.getWindow().setAttributes(lp);
    }
}
