/*
 * Shows a plain list of tracks, such as one read from a playlist file, and handles each row's menu
 * through an anonymous listener. The two newInstance overloads store the same arguments; the
 * second also stores the playlist file's path under "path". Once the activity is created, the
 * fragment can start playing the first track at once if its arguments ask for it. initViews builds
 * the TrackAdapter with the menu listener and the playing track's position. Removing a track from
 * the library hides it in the database and then drops its row.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.ToPlaylistDialog;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.TrackAdapter;

import java.util.ArrayList;

public class ListTracksFragment extends AbstractLocalListFragment {

    /**
     * Uses the same argument keys as ListPlaylistFragment, with the ItemsList stored by ordinal.
     */
    public static ListTracksFragment newInstance(ArrayList audioList, String title, ItemsList list, String search) {
        ListTracksFragment detail = new ListTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tracks", audioList);
        bundle.putInt("icon", list.ordinal());
        bundle.putString("search", search);
        bundle.putString("title", title);
        detail.setArguments(bundle);
        return detail;
    }

    @Override
    protected int getMenuId() {
        return R.menu.action_option;
    }

    @Override
    protected String getEmptyHint() {
        return getString(R.string.pull_for_scanning);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PlaylistFragment uses this form for playlist files and passes the file's path.
     */
    public static ListTracksFragment newInstance(ArrayList audioList, String title, ItemsList list, String search, String url) {
        ListTracksFragment detail = new ListTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tracks", audioList);
        bundle.putInt("icon", list.ordinal());
        bundle.putString("search", search);
        bundle.putString("title", title);
        bundle.putString("path", url);
        detail.setArguments(bundle);
        return detail;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // start playing right away when asked to, but not after a restore
        if (savedInstanceState == null && getArguments().getBoolean("instantly_play", false) && audioList.size() > 0) {
            MainActivity main = getMainActivity();
            // The playing flag is set before the track starts, the same order PlaylistFragment's
            // play-all uses.
            PlayingService.playing = true;
            main.playTrackAt(audioList, 0);
            // Called only after playTrackAt has been handed the list.
            onPlaybackStarted();
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        MainActivity main = getMainActivity();
        // Unlike ListPlaylistFragment, this menu offers adding to a playlist and setting a
        // ringtone, and it removes from the library instead of from a playlist.
        audioAdapter = new TrackAdapter(audioList
                , main,
                new MenuActionListener() {
                    @Override
                    public void onMenuAction(MenuItem item, int position) {
                        switch (item.getItemId()) {
                            // Blocked while a background task runs; otherwise the single track is
                            // wrapped in a list, because the dialog takes a list of tracks.
                            case R.id.itemToPlaylist:
                                if (BackgroundThread.running) {
                                    Toaster.showBusy(getActivity());
                                    break;
                                } else {
                                    ArrayList audioItems = new ArrayList();
                                    audioItems.add(audioAdapter.items.get(position));
                                    // Shown through the child fragment manager, so the dialog
                                    // belongs to this fragment.
                                    ToPlaylistDialog.newInstance(audioItems).show(getChildFragmentManager(), "tag");
                                }
                                break;

                            case R.id.itemSetAsRingtone:
                                // Acts on the track at this position in the adapter's list.
                                AppState.setAsRingtone((Audio) audioAdapter.items.get(position));
                                break;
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
                                // Removes the track from the library only; the file stays.
                                if (BackgroundThread.running) {
                                    Toaster.showBusy(getActivity());
                                    break;
                                }
                                // The database is updated first, using the key from
                                // AppState.getDeleteKey, while position still points at this
                                // track; removeTrack then gets the same position.
                                DatabaseHelper.getInstance().hideTrack((Audio) audioAdapter.getItemAt(position), AppState.getDeleteKey(getActivity()));
                                removeTrack(getMainActivity(), position);
                                break;
                            case R.id.itemGetLiricks:
                            case R.id.itemInfo:
                                Toaster.show(R.string.only_pro, getActivity());
                                break;
                        }

                        // Runs after every menu pick, including ids not handled above.
                        hideKeyboard();
                    }
                }, R.menu.action_option,
                main.currentTrackPath(), PlayingService.currentIndex);
        listView.setAdapter(audioAdapter);
        // An empty list ends the loading state at once.
        if (audioAdapter.countItems() == 0)
            stopLoading();
    }
}
