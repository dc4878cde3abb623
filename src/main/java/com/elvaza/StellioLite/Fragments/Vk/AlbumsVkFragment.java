/*
 * Lists one owner's audio albums: onCreate fixes the owner id from the fragment arguments,
 * loadData starts an AlbumsLoadTask that reports back to this fragment as its listener, and
 * displayItems puts the result into an AlbumsAdapter. searchItems filters the loaded items by
 * title, and a tap opens ListPlaylistVkFragment for that album.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.StellioLite.Datas.AudioAlbum;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

/**
 * The albums tab of an owner's host: lists the owner's audio albums; tapping one opens its
 * tracks.
 */
public class AlbumsVkFragment extends AbstractVkFragment {

    private long ownerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The int under "icon" is turned into an ItemsList to tell a group's tab from the others;
        // for example vk_id 12345 in a group tab gives ownerId -12345, and -Math.abs keeps an id
        // that is already negative as it is.
        long vkId = getArguments().getLong("vk_id");
        // Groups own their albums under the negative id; 0 stands for me.
        ownerId = AppState.getItemsList(getArguments().getInt("icon")) == ItemsList.GroupsPlaylistsVk ? -Math.abs(vkId) : vkId;
    }

    @Override
    protected void loadData(boolean fromCacheOnly) {
        AlbumsLoadTask task = new AlbumsLoadTask(getActivity());
        task.setListener(this);
        // The arguments follow AlbumsLoadTask's order, owner id then the cache flag;
        // THREAD_POOL_EXECUTOR lets this load run beside other tasks instead of waiting on
        // AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, fromCacheOnly);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so album rows get no long-press action.
        return true;
    }

    @Override
    protected void displayItems(ArrayList albums) {
        // The adapter is made once; later loads and searches only swap its items.
        if (adapter == null) {
            adapter = new AlbumsAdapter(getActivity(), albums, this, R.menu.bar_empty);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(albums);
        }
    }

    @Override
    protected ArrayList searchItems(String search) {
        // The search text is compared as given against the lowercased title, so callers must pass
        // it lowercased; an empty search matches every album.
        ArrayList<AudioAlbum> result = new ArrayList<AudioAlbum>();
        for (AudioAlbum album : (ArrayList<AudioAlbum>) items) {
            if (album.title.toLowerCase().contains(search)) result.add(album);
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current items, which may be a search result rather
        // than the full list.
        AudioAlbum album = (AudioAlbum) adapter.getItemAt(position);
        // The album's own owner_id is passed on, not this fragment's ownerId.
        replaceFragment(ListPlaylistVkFragment.newInstance(album.title, null, album.album_id, album.owner_id), true);
    }
}
