/*
 * Builds the general VK track list, used for lists such as search, wall and group music, which are
 * told apart by the ItemsList passed in. Four factories write the same "icon", "search", "title"
 * and "vk_id" arguments, optionally adding a preloaded "tracks" list and a "vk_id2" extra id. When
 * playback starts, onPlaybackStarted saves the list's identity to preferences through AppState.
 * The menu handler offers share, like, cache deletion and add-to-playlist, and shows the pro-only
 * toast for cover, lyrics and download. It hides the keyboard after every action.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;

import java.util.ArrayList;

public class ListVkTracksFragment extends AbstractVkListFragment {

    /**
     * "icon" stores itemsList by ordinal, so the enum's order must stay stable.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList itemsList, String search, long id) {
        ListVkTracksFragment fragment = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", itemsList.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id", id);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the first factory, plus extraId under "vk_id2".
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList itemsList, String search, long id, long extraId) {
        ListVkTracksFragment fragment = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", itemsList.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id2", extraId);
        args.putLong("vk_id", id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPlaybackStarted() {
        // These are the same preferences MyMusicHostFragment passes to AppState.getSavedList to
        // learn which list was last saved.
        SharedPreferences preferences = SettingsFragment.getPrefs(getActivity());
        // Stores the current search text and extraId with the list, so both are part of the saved
        // playback state. A VK search list stores its query (its title), which PlayingService reloads.
        AppState.saveState(title, itemsList, preferences, vkId,
                ItemsList.SearchVk.equals(itemsList) ? title : getSearchText(), extraId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Adds a preloaded track list whose elements must be Parcelable, with no "vk_id2".
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList itemsList, String search, long id, ArrayList tracks) {
        ListVkTracksFragment fragment = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", itemsList.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id", id);
        args.putParcelableArrayList("tracks", tracks);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fullest variant, with both the preloaded tracks and the extra id.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList itemsList, String search, long id, ArrayList tracks, long extraId) {
        ListVkTracksFragment fragment = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", itemsList.ordinal());
        args.putString("search", search);
        args.putString("title", title);
        args.putLong("vk_id", id);
        args.putLong("vk_id2", extraId);
        args.putParcelableArrayList("tracks", tracks);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getMenuId() {
        // The general VK menu, which offers like and add-to-playlist where the album and my-music
        // menus do not.
        return R.menu.action_vk;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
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
                // The second flag is true only when this list is group music, and false for every
                // other list type.
                shareAudio((Audio) audioAdapter.getItem(position), itemsList.equals(ItemsList.GroupsMusicVk));
                break;
            }
            case R.id.itemDownload: {

                Toaster.show(R.string.only_pro, getActivity());
                break;
            }
            case R.id.itemLike: {
                // Passes the activity and this fragment along with the tapped track.
                saveAudioToVk((Audio) audioAdapter.getItem(position), getActivity(), this);
                break;
            }
            case R.id.itemDeleteCache: {
                deleteCachedAudio(position);
                break;
            }
            case R.id.itemToPlaylistFast: {
                final Audio audio = ((Audio) audioAdapter.getItem(position));
                // Passes false and the track's own owner id, where the my-music list passes true
                // and 0.
                showPlaylistDialog(audio.getId(), false, audio.getOwnerId());
                break;
            }


        }
        // Runs after every case, including ids not handled above.
        hideKeyboard();
    }


}
