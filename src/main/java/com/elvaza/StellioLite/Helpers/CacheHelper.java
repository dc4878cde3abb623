package com.elvaza.StellioLite.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Cached VK tracks. Files live in the tracks folder (pref "foldertracks"), named
 * "artist - title.mp3" when streamed here, or as imported; the table cached_tracks (_id = audio id,
 * _data, artist, title, type = ItemsList ordinal or -1, title_vk, owner_id) names them. Writers
 * synchronise on CacheHelper.class.
 */
public class CacheHelper extends SQLiteOpenHelper {

    private static CacheHelper instance;

    public final SQLiteDatabase database;
    private final Context context;

    public static synchronized CacheHelper getInstance() {
        MyApplication app = MyApplication.getInstance();
        if (instance == null || instance.context != app)
            instance = new CacheHelper(app);
        return instance;
    }

    private CacheHelper(Context context) {
        super(context, "cache.db", null, 1);
        this.context = context;
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cached_tracks (_id INTEGER PRIMARY KEY, _data TEXT, artist TEXT, title TEXT, "
                + "type INTEGER, title_vk TEXT, owner_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Where the cached copy of a track is, or would be written: its registered file when there is
     * one, otherwise "artist - title.mp3" in the tracks folder. Null when that folder can't be made.
     */
    public String getCachePath(String artist, String title) {
        String path = getCachedFilePath(artist, title);
        if (path != null)
            return path;
        File folder = new File(StringUtils.getTracksFolder(true));
        if (!folder.isDirectory())
            return null;
        return new File(folder, fileName(artist, title)).getAbsolutePath();
    }

    /**
     * The existing cached file of a track, or null.
     */
    public String getCachedFilePath(String artist, String title) {
        Cursor cursor = database.query("cached_tracks", new String[]{"_data"}, "artist = ? AND title = ?",
                new String[]{artist, title}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists())
                    return path;
            }
        } finally {
            cursor.close();
        }
        File file = new File(StringUtils.getTracksFolder(false), fileName(artist, title));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public boolean isCached(String artist, String title) {
        return getCachedFilePath(artist, title) != null;
    }

    /**
     * Creates the folders and an empty file at path, for a stream to be written into.
     */
    public void prepareCacheFile(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Can not create " + path);
    }

    /**
     * Registers a finished download of a VK track at path, as TrackCacheScanner registers an
     * imported file: type is the MyMusicVk ordinal for the signed-in user's own tracks, else -1.
     */
    public void addToCache(Audio audio, String path) {
        ContentValues values = new ContentValues();
        values.put("_id", audio.getId());
        values.put("_data", path);
        values.put("artist", audio.getArtist());
        values.put("title", audio.getTitle());
        values.put("type", AuthManager.getInstance().userId == audio.getOwnerId() ? ItemsList.MyMusicVk.ordinal() : -1);
        values.put("title_vk", "u");
        values.put("owner_id", audio.getOwnerId());
        synchronized (CacheHelper.class) {
            database.insertWithOnConflict("cached_tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void removeFromCache(String path) {
        synchronized (CacheHelper.class) {
            database.delete("cached_tracks", "_data = ?", new String[]{path});
        }
    }

    /**
     * Deletes every cached track file and its row.
     */
    public void clearVkCache() {
        synchronized (CacheHelper.class) {
            Cursor cursor = database.query("cached_tracks", new String[]{"_data"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null)
                    new File(path).delete();
            }
            cursor.close();
            database.delete("cached_tracks", null, null);
        }
    }

    /**
     * Deletes the covers saved in the album art folder ("artist - album.jpg"); other files there stay.
     */
    public void clearCoversCache() {
        File[] files = new File(AlbumArtFolders.getAlbumArtFolder(false)).listFiles();
        if (files != null)
            for (File file : files)
                if (file.isFile() && file.getName().endsWith(".jpg") && file.getName().contains(" - "))
                    file.delete();
    }

    private static String fileName(String artist, String title) {
        return (artist + " - " + title).replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3";
    }
}
