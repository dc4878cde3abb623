/*
 * Base for screens that show a list of tracks, taking "path" and "tracks" from the fragment
 * arguments. onStateChanged reloads the saved list through AppState and may start playback when
 * nothing is queued. It re-points playback when this list is the one playing, then writes the list
 * back into the arguments so a recreated fragment reads it in onCreate. Deleting a track goes
 * through an optional confirmation dialog, whose listener is re-attached after recreation. The
 * sort menu entry opens a dialog on the same preference keys that getSortOrder reads.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.IndexSelectListener;
import com.elvaza.StellioLite.Dialogs.PrefDialog;
import com.elvaza.StellioLite.Dialogs.SureDialog;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractLocalListFragment extends AbstractListFragment {
    /**
     * Passed with the title and list kind when the list is saved to or loaded from AppState.
     */
    protected String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, since bundle is used without a check.
        path = bundle.getString("path");
        audioList = bundle.getParcelableArrayList("tracks");
    }

    @Override
    protected void onPlaybackStarted() {
        // The current search text is saved with the list.
        AppState.saveLastList(title, itemsList, getActivity(), path, getSearchText());
    }

    /**
     * Rows are hidden and the status view shows loading. The pull-to-refresh layout is re-attached
     * if present.
     */
    protected void startLoading() {
        audioAdapter.setHidden(true);
        statusView.showLoading();
        if (refreshLayout != null)
            getMainActivity().attachPullToRefresh(this, refreshLayout);
    }


    @Override
    public void onFinished() {
        startLoading();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While a search is active, a different menu resource is inflated.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_list_phone, menu);
        } else {
            inflater.inflate(R.menu.bar_ordinal_list_phone, menu);
        }
    }

    /**
     * The file is deleted first; a file that can't be deleted shows an error and keeps the rest.
     * Playlist entries and the alltracks row are then removed in one transaction, so either all
     * of them go or none. The MediaStore row, cache entry and adapter row follow. The local path
     * here shadows the field.
     */
    private void deleteTrack(int i) {
        MainActivity act = getMainActivity();
        Audio track = (Audio) audioAdapter.getItemAt(i);
        // delete file
        String path = track.getPath();
        // If delete returns false, only the error toast appears and nothing else is touched.
        if (!new File(path).delete()) {
            Toaster.show(R.string.error, act);
            return;
        }

        DatabaseHelper db = DatabaseHelper.getInstance();
        db.database.beginTransactionNonExclusive();
        // The track is removed from every playlist by name inside the same transaction.
        for (String pl: db.getPlaylistNames())
            db.removeFromPlaylist(track, pl);
        db.database.delete("alltracks", "_data = ?", new String[]{
                path});
        // Marking success before endTransaction commits the work. Without it, endTransaction rolls
        // everything back.
        db.database.setTransactionSuccessful();
        db.database.endTransaction();
        // The MediaStore row is matched by file path, the same key used for the alltracks row.
        act.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{path});
        CacheHelper.getInstance().removeFromCache(path);
        // The adapter row goes last, after every store has dropped the track.
        removeTrack(act, i);
    }

    protected void confirmDelete(final int i) {
        // Deleting is refused while the background thread runs.
        if (BackgroundThread.running) {
            Toaster.show(R.string.please_wait, getActivity());
            return;
        }
        final SharedPreferences prefs = SettingsFragment.getPrefs(getActivity());
        // With this preference set, the file is deleted without asking. The dialog is given the
        // same key.
        if (prefs.getBoolean("deleteFileNoAsk", false)) {
            deleteTrack(i);
        } else {
            // The row index travels inside the dialog and comes back through onIndexSelected, so
            // the listener deletes the index the dialog holds.
            SureDialog sd = SureDialog.newInstance("deleteFileNoAsk", getString(R.string.delete), i);
            sd.setListener(new IndexSelectListener() {
                @Override
                public void onIndexSelected(int i) {
                    deleteTrack(i);
                }
            });
            // The tag lets onActivityCreated find this dialog again after recreation.
            sd.show(getFragmentManager(), "SureDialog");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Title order (2) is the fallback for any list kind not matched below.
        int defaultSortPos = 2;
        if (item.getItemId() == R.id.itemSort) {
            String[] modeList = getResources().getStringArray(R.array.sort_array);
            // The name builds the key prefix "sort<Name>" that getSortOrder extends with "_pos".
            // Example: Album with nothing stored checks entry 6 of sort_array.
            String itemsList_Name = "";
            if (itemsList == ItemsList.Album) {
                defaultSortPos = 6;
                itemsList_Name = "Album";
            } else if (itemsList == ItemsList.Artist) {
                defaultSortPos = 0;
                itemsList_Name = "Artist";
            } else if (itemsList == ItemsList.Playlist || itemsList == ItemsList.PlsFile) {
                defaultSortPos = 0;
                // Playlists offer only the first three sort options.
                String[] shrtModeList = new String[3];
                System.arraycopy(modeList, 0, shrtModeList, 0, 3);
                modeList = shrtModeList;
                itemsList_Name = "Playlist";
            } else if (itemsList == ItemsList.Genre) {
                defaultSortPos = 2;
                itemsList_Name = "Genre";
            }
            Logger.log("onOptionsItemSelected item = ");
            SharedPreferences pref = SettingsFragment.getAppPrefs();
            int checkedItem = pref.getInt("sort" + itemsList_Name + "_pos", defaultSortPos);
            // The dialog gets the checked index, the options, its title, the key prefix and a
            // label for reverse order.
            PrefDialog prefDialog = PrefDialog.newInstance(checkedItem, modeList, getString(R.string.sort), "sort" + itemsList_Name, getString(R.string.reverse_order));
            prefDialog.show(getFragmentManager(), "PrefDialog");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        if (!BackgroundThread.running)
            getMainActivity().startScan();
    }

    /**
     * Shows the status view and re-attaches pull-to-refresh.
     */
    protected void stopLoading() {
        statusView.show();
        if (refreshLayout != null)
            getMainActivity().attachPullToRefresh(this, refreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a restore, a SureDialog that is still showing keeps the listener of the old
        // fragment. It is given a new one so that confirming deletes through this instance.
        if (savedInstanceState != null) {
            SureDialog sd = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            if (sd != null) {
                sd.setListener(new IndexSelectListener() {

                    @Override
                    public void onIndexSelected(int i) {
                        deleteTrack(i);
                    }
                });
            }
        } else {
            // Only a first creation notifies the activity.
            getMainActivity().onFragmentCreated();
        }

        if (!StringUtils.isLoaded()) {
            startLoading();
        }
    }

    /**
     * A dirty state only redraws rows. Otherwise the saved list is reloaded. If nothing is queued
     * and no last list was saved, it is queued from index 0. If the adapter showed the list
     * currently playing, playback is re-pointed to the same track in the reloaded list.
     */
    @Override
    public void onStateChanged(boolean dirty) {
        // Nothing runs while the fragment is unavailable.
        if (!isFragmentUnavailable()) {
            if (dirty) {
                // Only redraws the rows; no data is reloaded.
                audioAdapter.notifyDataSetChanged();
            } else {
                if (!StringUtils.isLoaded()) {
                    startLoading();
                } else {
                    statusView.hide();
                    audioAdapter.setHidden(false);
                }
                MainActivity activity = getMainActivity();
                ArrayList plist = AppState.loadList(itemsList, activity, title, path);
                // Nothing queued in the playback fragment and no saved last list: this list
                // becomes the queue from index 0.
                if ((activity.playbackFragment.tracks == null || activity.playbackFragment.tracks.size() == 0)
                        && AppState.isEmpty(SettingsFragment.getPrefs(activity))) {
                    audioList = plist;
                    activity.playbackFragment.updatePlaylist(audioList, 0, getMenuId());
                    onPlaybackStarted();
                    // With no service playlist, playback starts. Otherwise the service's playlist
                    // is replaced at index 0.
                    if (PlayingService.playlist == null) {
                        activity.playTrackAt(audioList, 0);
                    } else {
                        PlayingService.setPlaylist(audioList, 0, true);
                    }
                    onSearchQueryChanged(getSearchText());
                } else {
                    // Compared before audioList is replaced and the filter reapplied, so the check
                    // uses the rows shown until now.
                    boolean sameList = AppState.isSameList(audioAdapter.items, activity.playbackFragment.tracks);
                    audioList = plist;
                    onSearchQueryChanged(getSearchText());
                    int index = PlayingService.currentIndex;
                    // Only re-points when this screen showed the playing list and the current
                    // index is inside it.
                    if (sameList && activity.playbackFragment.tracks.size() > index) {
                        Audio playingTrack = (Audio) activity.playbackFragment.tracks.get(index);
                        int size = audioAdapter.items.size();
                        int newindex = 0;
                        // find the playing track in the new list, or fall back to the first one
                        for (int i = 0; i < size; i++) {
                            if (playingTrack.equals(audioAdapter.getItemAt(i))) {
                                audioAdapter.setPlaying(playingTrack.getUrl(), i);
                                newindex = i;
                                break;
                            }
                        }
                        // Example: the playing track sat at 3 before and is now found at 5, so the
                        // row is marked and playback moves to index 5. An empty new list leaves
                        // playback as it was.
                        if (size > 0) {
                            activity.playbackFragment.updatePlaylist(audioAdapter.items, newindex, getMenuId());
                            PlayingService.setPlaylist(audioAdapter.items, newindex, true);
                        }
                    }
                }
                // The reloaded list is written into the arguments, making a new bundle when there
                // are none, so onCreate on recreation reads the current list.
                if (this.getArguments() == null) {
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("tracks", audioList);
                    setArguments(b);
                } else
                    getArguments().putParcelableArrayList("tracks", audioList);
            }

        }
    }
}
