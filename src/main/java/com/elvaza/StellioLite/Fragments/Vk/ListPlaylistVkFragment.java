/*
 * Shows a single VK album's tracks with an album-specific action menu. The two factories put the
 * title, search text and album id into the arguments, always with the MyPlaylistsVk ordinal as
 * "icon". One of them also passes an already-known track list, and the other passes the album
 * owner's id instead. The menu handler sends pro-only items to a toast, and sharing, cache
 * deletion and removal from VK to the shared list helpers.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;

import java.util.ArrayList;

public class ListPlaylistVkFragment extends AbstractVkListFragment {


    /**
     * Argument keys must match what the base list fragment reads: "icon", "search", "title",
     * "vk_id" and optionally "tracks" or "vk_id2".
     */
    public static ListPlaylistVkFragment newInstance(String title, String search, ArrayList tracks, long id) {
        ListPlaylistVkFragment fragment = new ListPlaylistVkFragment();
        Bundle args = new Bundle();
        // "icon" holds an enum ordinal, so it stays valid only while ItemsList keeps its constant
        // order.
        args.putInt("icon", ItemsList.MyPlaylistsVk.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id", id);
        // The tracks travel as a parcelable list, so each element must be Parcelable.
        args.putParcelableArrayList("tracks", tracks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Same arguments without "tracks", with the album's owner under "vk_id2".
     */
    public static ListPlaylistVkFragment newInstance(String title, String search, long id, long ownerId) {
        ListPlaylistVkFragment fragment = new ListPlaylistVkFragment();
        Bundle args = new Bundle();
        args.putInt("icon", ItemsList.MyPlaylistsVk.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id", id);
        args.putLong("vk_id2", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getMenuId() {
        // Album lists use their own menu resource, separate from the my-music and general VK
        // menus.
        return R.menu.action_vk_list_album;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        // Unlike the other two track lists, this handler does not hide the keyboard after an
        // action.
        switch (item.getItemId()) {

            case R.id.itemCover: {

                Toaster.show(R.string.only_pro, getActivity());
                break;
            }
            case R.id.itemGetLiricks: {
                Toaster.show(R.string.only_pro, getActivity());
                break;
            }
            case R.id.itemShare: {
                shareAudio((Audio) audioAdapter.getItem(position), false);
                break;
            }
            case R.id.itemDownload: {

                Toaster.show(R.string.only_pro, getActivity());
                break;
            }
            case R.id.itemDeleteCache: {
                deleteCachedAudio(position);
                break;
            }
            case R.id.itemDislike: {
                deleteFromVk(position);
                break;
            }


        }
    }
}
