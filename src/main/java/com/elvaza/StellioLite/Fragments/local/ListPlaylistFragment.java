/*
 * Shows the tracks of one library playlist and handles each row's menu. newInstance packs the
 * track list and display details into the fragment arguments. initViews wraps the list in a
 * TrackAdapter that reports menu picks back to this fragment. Removing a track deletes its
 * playlist entry before dropping the row, and the cover, lyrics and info actions only show the
 * only_pro message.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.TrackAdapter;

import java.util.ArrayList;

public class ListPlaylistFragment extends AbstractLocalListFragment implements MenuActionListener {

    public static ListPlaylistFragment newInstance(ArrayList audioList, String title, ItemsList list, String search) {
        ListPlaylistFragment detail = new ListPlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tracks", audioList);
        // The ItemsList is stored by its ordinal, so reordering that enum changes what a saved
        // argument means.
        bundle.putInt("icon", list.ordinal());
        bundle.putString("search", search);
        bundle.putString("title", title);
        detail.setArguments(bundle);
        return detail;
    }

    @Override
    protected int getMenuId() {
        return R.menu.action_playlist;
    }

    @Override
    protected String getEmptyHint() {
        return getString(R.string.click_on_for_add_to_playlist);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        MainActivity main = getMainActivity();

        // The playing track's path and index are read once, at the moment the view is built.
        audioAdapter = new TrackAdapter(audioList
                , getActivity(),
                this, R.menu.action_playlist,
                main.currentTrackPath(), PlayingService.currentIndex);
        listView.setAdapter(audioAdapter);
        // With no tracks there is nothing to load, so the loading state ends at once.
        if (audioAdapter.countItems() == 0)
            stopLoading();
    }

    private void deleteTrack(int position) {
        // Edits are refused while a background task runs, and the please_wait message is shown
        // instead.
        if (BackgroundThread.running)
            Toaster.show(R.string.please_wait, getActivity());
        else {
            // The database entry goes first, while position still points at this item in the
            // adapter's list; removeTrack then gets the same position.
            databaseHelper.removePlaylistEntry((Audio)audioAdapter.items.get(position));
            removeTrack(getMainActivity(), position);
        }
    }

    @Override
    public void onMenuAction(MenuItem item, int position) {

        switch (item.getItemId()) {
            case R.id.itemCover:
                Toaster.show(R.string.only_pro, getActivity());
                break;

            case R.id.itemShare:
                shareAudio((Audio) audioAdapter.getItemAt(position), false);
                break;
            case R.id.itemDeleteFile:
                confirmDelete(position);
                break;
            case R.id.itemDeleteTrack:
                if (BackgroundThread.running) {
                    Toaster.showBusy(getActivity());
                    break;
                }
                deleteTrack(position);

                break;
            case R.id.itemGetLiricks:
            case R.id.itemInfo:
                Toaster.show(R.string.only_pro, getActivity());
                break;
        }

        // The keyboard is hidden after every menu pick, including ids not handled above.
        hideKeyboard();
    }
}
