/*
 * Gives OwnerAdapter the title of each album row, so the albums list uses the same single-line
 * owner row as friends and groups; every item in the list must be an AudioAlbum, or the cast in
 * label throws.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Datas.AudioAlbum;

import java.util.ArrayList;

/**
 * Rows of an owner's audio albums (their titles).
 */
public class AlbumsAdapter extends OwnerAdapter {

    public AlbumsAdapter(Activity activity, ArrayList items, MenuActionListener listener, int menuRes) {
        super(activity, items, listener, menuRes);
    }

    @Override
    String label(Object item) {
        return ((AudioAlbum) item).title;
    }
}
