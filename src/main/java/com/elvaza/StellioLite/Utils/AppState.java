package com.elvaza.StellioLite.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.local.AbstractAlbumArtistFragment;
import com.elvaza.StellioLite.Fragments.local.AlbumFragment;
import com.elvaza.StellioLite.Fragments.local.ArtistFragment;
import com.elvaza.StellioLite.Fragments.local.FoldersFragment;
import com.elvaza.StellioLite.Fragments.local.GenresFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.PlaylistParser;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The last played list and other app-wide state. The last list lives in main_pref under
 * "list_type" (ItemsList ordinal), "title_vk", "vk_id", "vk_id2", "path" and the search text,
 * "search_phone" for a local list and "search_vk" for a VK one; local lists are rebuilt from the
 * library by loadList, VK ones are loaded again by PlaylistLoader.
 */
public class AppState {

    // the local list read by hasCachedPlaylist, handed out by loadCachedPlaylist
    private static ArrayList cachedPlaylist;

    /**
     * "m:ss", or "h:mm:ss" from one hour.
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0)
            return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%d:%02d", m, s);
    }

    /**
     * True only when both are the same list object (not equal contents); false for null.
     */
    public static boolean isSameList(ArrayList a, ArrayList b) {
        return a != null && a == b;
    }

    public static ItemsList getItemsList(int ordinal) {
        ItemsList[] values = ItemsList.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Whether no last list was saved.
     */
    public static boolean isEmpty(SharedPreferences prefs) {
        return getListType(prefs) == null;
    }

    /**
     * The kind of the last list, null when none was saved.
     */
    public static ItemsList getListType(SharedPreferences prefs) {
        return getItemsList(prefs.getInt("list_type", -1));
    }

    public static ItemsList getSavedList(SharedPreferences prefs) {
        return getListType(prefs);
    }

    /**
     * Remembers a local list (title, kind, its file or folder path, search text) as the last one.
     */
    public static void saveLastList(String title, ItemsList kind, Context context, String path, String search) {
        save(SettingsFragment.getPrefs(context), title, kind, 0L, 0L, path, search);
    }

    /**
     * Remembers a VK list as the last one.
     */
    public static void saveState(String title, ItemsList kind, SharedPreferences prefs, Long vkId, String search, Long extraId) {
        save(prefs, title, kind, vkId, extraId, "", search);
    }

    private static void save(SharedPreferences prefs, String title, ItemsList kind, Long vkId, Long extraId,
                             String path, String search) {
        prefs.edit().putInt("list_type", kind.ordinal())
                .putString("title_vk", title)
                .putLong("vk_id", vkId == null ? 0 : vkId)
                .putLong("vk_id2", extraId == null ? 0 : extraId)
                .putString("path", path == null ? "" : path)
                .putString(isLocal(kind) ? "search_phone" : "search_vk", search == null ? "" : search)
                .commit();
    }

    private static boolean isLocal(ItemsList kind) {
        return kind != null && kind.ordinal() <= ItemsList.PlsFile.ordinal();
    }

    /**
     * Rebuilds a local list from the library by its kind, title and path; VK kinds give an empty
     * list (PlaylistLoader loads those).
     */
    public static ArrayList loadList(ItemsList kind, Context context, String title, String path) {
        if (kind == null)
            return new ArrayList();
        switch (kind) {
            case Album:
                return AlbumFragment.queryTracksByAlbum(title, context);
            case Artist:
                return ArtistFragment.queryTracksByArtist(title, context);
            case Genre:
                return GenresFragment.loadTracksByComposer(title, context);
            case Playlist:
                return DatabaseHelper.getInstance().getPlaylistTracks(title);
            case PlsFile:
                return PlaylistParser.parse(new File(path), context);
            case Folders:
                // A folder's Play all saves the folder's path with its trailing separator
                // (StringUtils.getDirPath): it comes back with its subfolders' tracks.
                if (path.endsWith(File.separator))
                    return FoldersFragment.queryTracksRecursive(new File(path));
                return FoldersFragment.queryTracksInFolder(new File(path), "");
            case AllSongs: {
                SharedPreferences prefs = SettingsFragment.getPrefs(context);
                Cursor cursor = DatabaseHelper.getInstance().database.query("alltracks", DatabaseHelper.COLUMNS,
                        null, null, null, null, AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.AllSongs));
                ArrayList list = Audio.fromCursor(cursor, prefs.getBoolean("sort_check", false));
                cursor.close();
                return list;
            }
            default:
                return new ArrayList();
        }
    }

    /**
     * Whether the last list is a local one that still has tracks; it is read here and kept for
     * loadCachedPlaylist.
     */
    public static boolean hasCachedPlaylist(SharedPreferences prefs) {
        ItemsList kind = getListType(prefs);
        cachedPlaylist = null;
        if (!isLocal(kind))
            return false;
        cachedPlaylist = loadSaved(prefs, MyApplication.getInstance());
        return cachedPlaylist.size() > 0;
    }

    /**
     * The last local list, as read by hasCachedPlaylist (read again if it was not).
     */
    public static ArrayList loadCachedPlaylist(Context context) {
        ArrayList list = cachedPlaylist;
        cachedPlaylist = null;
        if (list == null) {
            list = loadSaved(SettingsFragment.getPrefs(context), context);
        }
        return list;
    }

    /**
     * The last local list with its saved search: a folder list is queried with it (it matches the
     * track's path), the others are filtered by it as their screen's search does.
     */
    private static ArrayList loadSaved(SharedPreferences prefs, Context context) {
        ItemsList kind = getListType(prefs);
        String path = prefs.getString("path", ""), search = prefs.getString("search_phone", "");
        if (kind == ItemsList.Folders && search.length() > 0)
            return FoldersFragment.queryTracksInFolder(new File(path), search);
        return AbstractListFragment.filterTracks(loadList(kind, context, prefs.getString("title_vk", ""), path), search);
    }

    /**
     * Menu of the playback panel for a list kind.
     */
    public static int getMenuId(ItemsList kind) {
        if (isLocal(kind))
            return kind == ItemsList.Playlist ? R.menu.action_playlist : R.menu.action_option;
        if (kind == ItemsList.MyMusicVk)
            return R.menu.action_vk_my;
        if (kind == ItemsList.MyPlaylistsVk)
            return R.menu.action_vk_list_album;
        return R.menu.action_vk;
    }

    /**
     * Action bar icon of a list kind.
     */
    public static int getIcon(ItemsList kind) {
        if (kind == null)
            return R.drawable.icon_music;
        switch (kind) {
            case Artist:
                return R.drawable.icon_artists;
            case Album:
                return R.drawable.icon_albums;
            case Genre:
                return R.drawable.icon_genres;
            case Folders:
                return R.drawable.icon_folder;
            case Playlist:
            case PlsFile:
                return R.drawable.icon_playlist;
            case AllSongs:
                return R.drawable.icon_music;
            case FriendsMusicVk:
            case FriendsWallVk:
            case FriendsPlaylistVk:
            case FriendsSavedVk:
                return R.drawable.icon_vk_friends;
            case GroupsMusicVk:
            case GroupsWallVk:
            case GroupsPlaylistsVk:
            case GroupsSavedVk:
                return R.drawable.icon_vk_groups;
            default:
                return R.drawable.icon_vk;
        }
    }

    /**
     * The column that names a track in the library, for DatabaseHelper.hideTrack.
     */
    public static String getDeleteKey(Context context) {
        return "_data";
    }

    /**
     * Enters the track's file in MediaStore as a ringtone and makes it the default one. A VK track
     * must be cached first.
     */
    public static void setAsRingtone(Audio audio) {
        Context context = MyApplication.getInstance();
        String path = audio.isVk() ? CacheHelper.getInstance().getCachedFilePath(audio.getArtist(), audio.getTitle())
                : audio.getPath();
        if (path == null || !new File(path).exists()) {
            Toaster.show(R.string.error, context);
            return;
        }
        ContentValues values = new ContentValues();
        // from Android 10 on MediaStore rows name their file by display name; _data is read-only
        if (Build.VERSION.SDK_INT < 29)
            values.put(MediaStore.MediaColumns.DATA, path);
        else
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.TITLE, audio.getTitle());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, audio.getArtist());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ContentResolver resolver = context.getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // the file's existing MediaStore row is marked as a ringtone, else a row is added
        Uri uri = null;
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            cursor.close();
        }
        if (uri != null)
            resolver.update(uri, values, null, null);
        else
            uri = resolver.insert(table, values);
        if (uri == null) {
            Toaster.show(R.string.error, context);
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        Toaster.show(R.string.successfully, context);
    }

    /**
     * Whether media buttons and system events are to be dropped; nothing asks for that.
     */
    public static boolean shouldIgnore(Context context) {
        return false;
    }

    /**
     * Whether a cover may be downloaded now: a network is connected.
     */
    public static boolean canDownload(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getDeviceId();
    }
}
