/*
 * Gives the user's own VK tracks list its action menu. Cover, lyrics and download only show the
 * pro-only toast, while share, cache delete, album move and removal from VK call the shared list
 * helpers. Every menu choice ends by hiding the keyboard.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Intent;
import android.view.MenuItem;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.Toaster;

public class ListMyMusicVkFragment extends AbstractVkListFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected int getMenuId() {
        return R.menu.action_vk_my;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {
        // Dispatches on the menu item's id; ids not listed here do nothing except the keyboard
        // hide below.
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
                // Passes false as the second flag; ListVkTracksFragment passes true there only for
                // group music.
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
            case R.id.itemMoveToAlbum: {
                final Audio audio = ((Audio) audioAdapter.getItem(position));
                // Calls the playlist dialog with true and an owner id of 0, where
                // ListVkTracksFragment's add-to-playlist passes false and the track's own owner
                // id.
                showPlaylistDialog(audio.getId(), true, 0L);
                break;

            }
            case R.id.itemDislike: {
                deleteFromVk(position);
                break;
            }


        }
        // Runs after every case, including unmatched ids.
        hideKeyboard();
    }


}
