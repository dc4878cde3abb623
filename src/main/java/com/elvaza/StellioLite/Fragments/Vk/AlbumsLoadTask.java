package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Context;

import com.elvaza.StellioLite.Tasks.ConnectionTask;
import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads an owner's audio albums (audio.getAlbums). Params: Long owner id (0 = me), Boolean true =
 * a cached answer may be used. Result: ArrayList of AudioAlbum, null on error.
 */
public class AlbumsLoadTask extends ConnectionTask {

    public AlbumsLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return ConnectionManager.getInstance().getAlbums((Long) params[0], (Boolean) params[1]);
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }
}
