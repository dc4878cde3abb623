package com.elvaza.StellioLite.Tasks;

import android.content.Context;
import android.database.Cursor;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads a VK track list. Params: (ItemsList, Long vkId, String title, Long extraId) or
 * (SearchVk, String query). vkId is the owner (user id, positive group id) or, for playlists, the
 * album id; extraId is the album's owner (null and 0 mean none). Saved lists come from the
 * cached_tracks table without the network. Result: ArrayList of Audio, null on error.
 */
public class PlaylistLoader extends ConnectionTask {

    public PlaylistLoader(Context context) {
        super(context);
    }

    private static long toLong(Object[] params, int index) {
        return params.length > index && params[index] != null ? ((Number) params[index]).longValue() : 0;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ItemsList type = (ItemsList) params[0];
        ConnectionManager manager = ConnectionManager.getInstance();
        try {
            if (type == ItemsList.SearchVk)
                return manager.searchAudios((String) (params[1] instanceof String ? params[1] : params[2]));
            long vkId = toLong(params, 1);
            long me = AuthManager.getInstance().userId;
            switch (type) {
                case MyMusicVk:
                    return manager.getAudios(vkId != 0 ? vkId : me, 0);
                case GroupsMusicVk:
                    return manager.getAudios(-Math.abs(vkId), 0);
                case MyWallVk:
                    return manager.getWallAudios(vkId != 0 ? vkId : me);
                case FriendsWallVk:
                    return manager.getWallAudios(vkId);
                case GroupsWallVk:
                    return manager.getWallAudios(-Math.abs(vkId));
                case MyPlaylistsVk:
                case FriendsPlaylistVk:
                case GroupsPlaylistsVk:
                    return manager.getAudios(toLong(params, 3), vkId);
                case MySavedVk:
                    return loadSaved(vkId != 0 ? vkId : me);
                case FriendsSavedVk:
                    return loadSaved(vkId);
                case GroupsSavedVk:
                    return loadSaved(-Math.abs(vkId));
                case SavedVk:
                    return loadSaved(0);
                case FriendsMusicVk:
                default:
                    return manager.getAudios(vkId, 0);
            }
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /** Cached tracks of one owner (0 = all); the cached file's path stands for the URL. */
    private ArrayList<Audio> loadSaved(long ownerId) {
        ArrayList<Audio> result = new ArrayList<Audio>();
        Cursor cursor = CacheHelper.getInstance().database.query("cached_tracks",
                new String[]{"_id", "owner_id", "artist", "title", "_data"},
                ownerId != 0 ? "owner_id = ?" : null, ownerId != 0 ? new String[]{String.valueOf(ownerId)} : null,
                null, null, null);
        try {
            while (cursor.moveToNext())
                result.add(new Audio(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                        0, cursor.getString(4), 0));
        } finally {
            cursor.close();
        }
        return result;
    }
}
