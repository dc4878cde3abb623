package com.elvaza.StellioLite.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.local.AbstractAlbumArtistFragment;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The local library, filled by the folder scan.
 * <ul>
 * <li>alltracks: one row per file or cue track; _data is the file path, parent its folder in
 * StringUtils.getDirPath form, album "&lt;unknown&gt;" when untagged, composer holds the genre,
 * cue_start/cue_end the seconds of a cue track (0 for a whole file). (_data, cue_start) is unique.</li>
 * <li>playlists(name, type, path): type 1 is a playlist kept here, 2 a .m3u/.pls file found by the
 * scan (path is the file).</li>
 * <li>playlist_tracks: the entries of the type 1 playlists in order (_id), with the columns of
 * alltracks so that they sort and read back like library rows.</li>
 * </ul>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The projection Audio.fromCursor reads.
     */
    public static final String[] COLUMNS = {"_data", "title", "artist", "album", "album_id", "duration",
            "bitrate", "cue_start", "cue_end"};

    private static final String TRACK_TABLE_COLUMNS = "_data TEXT NOT NULL, parent TEXT, title TEXT, artist TEXT, "
            + "album TEXT, album_id INTEGER, composer TEXT, track INTEGER, duration INTEGER, bitrate INTEGER, "
            + "cue_start INTEGER DEFAULT 0, cue_end INTEGER DEFAULT 0";

    private static DatabaseHelper instance;

    public final SQLiteDatabase database;
    private final Context context;

    /**
     * One helper per application instance (a test run creates a new application each time).
     */
    public static synchronized DatabaseHelper getInstance() {
        MyApplication app = MyApplication.getInstance();
        if (instance == null || instance.context != app)
            instance = new DatabaseHelper(app);
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "library.db", null, 1);
        this.context = context;
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alltracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TRACK_TABLE_COLUMNS
                + ", UNIQUE (_data, cue_start))");
        db.execSQL("CREATE TABLE playlists (name TEXT PRIMARY KEY, type INTEGER, path TEXT)");
        db.execSQL("CREATE TABLE playlist_tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist TEXT, "
                + TRACK_TABLE_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A scanned audio file (NativeScanListener.onGetAudio). type is the genre tag (ID3 "content
     * type"); it goes into composer; track is the track number tag (null when unknown). A rescan
     * replaces the row.
     */
    public void insertTrack(String artist, String album, String title, String cover, String path, String type,
                            int bitrate, int duration, int sampleRate, int channels, String track) {
        ContentValues values = trackValues(artist, album, title, path, type);
        values.put("track", track);
        values.put("duration", duration);
        values.put("bitrate", bitrate);
        database.insertWithOnConflict("alltracks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A track of a cue sheet (NativeScanListener.onGetCueAudio); cue is the audio file it lies in,
     * startOffset and endOffset its seconds there (endOffset 0: to the end of the file).
     */
    public void insertCueTrack(String artist, String album, String title, String cover, String cue, String genre,
                               int startOffset, int endOffset) {
        ContentValues values = trackValues(artist, album, title, cue, genre);
        values.put("duration", endOffset > startOffset ? endOffset - startOffset : 0);
        values.put("bitrate", 0);
        values.put("cue_start", startOffset);
        values.put("cue_end", endOffset);
        database.insertWithOnConflict("alltracks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues trackValues(String artist, String album, String title, String path, String genre) {
        File file = new File(path);
        if (StringUtils.isEmpty(album)) album = "<unknown>";
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("parent", StringUtils.getDirPath(file.getParentFile()));
        values.put("title", StringUtils.isEmpty(title) ? StringUtils.removeExtension(file.getName()) : title);
        values.put("artist", StringUtils.isEmpty(artist) ? "<unknown>" : artist);
        values.put("album", album);
        values.put("album_id", album.toLowerCase().hashCode() & 0xffffffffL);
        values.put("composer", StringUtils.isEmpty(genre) ? "<unknown>" : genre);
        return values;
    }

    /**
     * A .m3u/.pls file found by the scan (NativeScanListener.onGetPls). A name already used by a
     * playlist kept here leaves that one alone.
     */
    public void addPlaylistFile(String name, String path) {
        database.delete("playlists", "type != 1 AND (name = ? OR path = ?)", new String[]{name, path});
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", 2);
        values.put("path", path);
        database.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Names of the playlists kept here (type 1), the ones tracks can be added to.
     */
    public String[] getPlaylistNames() {
        return getPlaylistNames(false);
    }

    /**
     * The names of the library playlists, and with withFiles those of the playlist files too.
     */
    public String[] getPlaylistNames(boolean withFiles) {
        Cursor cursor = database.rawQuery("SELECT name FROM playlists" + (withFiles ? "" : " WHERE type = 1")
                + " ORDER BY name COLLATE NOCASE", null);
        String[] names = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++)
            names[i] = cursor.getString(0);
        cursor.close();
        return names;
    }

    public int getPlaylistCount() {
        return (int) DatabaseUtils.queryNumEntries(database, "playlists", "type = 1", null);
    }

    public void addPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", 1);
        database.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes a playlist of either kind and its entries; a playlist file itself stays on disk.
     */
    public void removePlaylist(String name) {
        database.delete("playlist_tracks", "playlist = ?", new String[]{name});
        database.delete("playlists", "name = ?", new String[]{name});
    }

    /**
     * Removes every entry of the track from the playlist, as a deleted file must.
     */
    public void removeFromPlaylist(Audio audio, String playlistName) {
        database.delete("playlist_tracks", "playlist = ? AND _data = ? AND cue_start = ?",
                new String[]{playlistName, audio.getPath(), String.valueOf(audio.getStartTime())});
    }

    /**
     * Removes the one playlist entry that the track was read from (getPlaylistTracks gives each
     * entry its row id).
     */
    public void removePlaylistEntry(Audio entry) {
        database.delete("playlist_tracks", "_id = ?", new String[]{String.valueOf(entry.getId())});
    }

    /**
     * The entries in the order they were added, or in the Playlist sort chosen in the sort dialog
     * ("sortPlaylist_pos", reversed by "sortPlaylist_check").
     */
    public ArrayList getPlaylistTracks(String name) {
        SharedPreferences prefs = SettingsFragment.getAppPrefs();
        String order = AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.Playlist);
        Cursor cursor = database.query("playlist_tracks", null, "playlist = ?", new String[]{name}, null, null,
                order == null ? "_id" : order + ", _id");
        ArrayList list = Audio.fromCursor(cursor, prefs.getBoolean("sortPlaylist_check", false));
        cursor.close();
        return list;
    }

    /**
     * Appends the tracks to a playlist, in list order. A library track is copied from its row,
     * any other one from the Audio.
     */
    public void addTracksToPlaylist(String name, ArrayList tracks) {
        database.beginTransaction();
        try {
            for (Object o : tracks) {
                Audio audio = (Audio) o;
                ContentValues values = new ContentValues();
                Cursor cursor = database.query("alltracks", null, "_data = ? AND cue_start = ?",
                        new String[]{audio.getPath(), String.valueOf(audio.getStartTime())}, null, null, null);
                if (cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    values.remove("_id");
                } else {
                    values.put("_data", audio.getPath());
                    values.put("title", audio.getTitle());
                    values.put("artist", audio.getArtist());
                    values.put("album", audio.getAlbum());
                    values.put("album_id", audio.getAlbumId());
                    values.put("duration", audio.getDuration());
                    values.put("bitrate", audio.getBitrate());
                    values.put("cue_start", audio.getStartTime());
                    values.put("cue_end", audio.getCueEnd());
                }
                cursor.close();
                values.put("playlist", name);
                database.insert("playlist_tracks", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the track from the library (not from disk); key is the column that names the track,
     * see AppState.getDeleteKey.
     */
    public void hideTrack(Audio audio, String key) {
        database.delete("alltracks", key + " = ? AND cue_start = ?",
                new String[]{audio.getPath(), String.valueOf(audio.getStartTime())});
    }

    /**
     * Empties the library and the scanned playlist files; the playlists kept here stay.
     */
    public void dropDatabase() {
        database.delete("alltracks", null, null);
        database.delete("playlists", "type != 1", null);
    }
}
