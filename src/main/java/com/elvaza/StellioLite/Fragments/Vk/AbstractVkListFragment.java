/*
 * Base list fragment for VK track lists, which are loaded by a PlaylistLoader from itemsList,
 * vkId, title and extraId and shown through a VkTrackAdapter. showTracks is the hub: it clears the
 * refreshing state, stores the list, shows an error or an empty hint, or keeps the list in the
 * arguments. When the player has no tracks it resumes playback from saved preferences, then
 * updates the adapter and reapplies the search text. Track actions run their own AsyncTasks:
 * saving to the user's VK audio, deleting from VK, deleting a cached file, and moving to a VK
 * playlist through a dialog. Saving and restoring mirror AbstractVkFragment: the tracks and status
 * text go into the bundle, a shared PlaylistLoader is taken over or restarted, and the shared task
 * is aborted on view destruction unless a save happened.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.VkTrackAdapter;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.DeleteCashDialog;
import com.elvaza.StellioLite.Dialogs.ToVkPlaylistDialog;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Tasks.ConnectionTask;
import com.elvaza.StellioLite.Tasks.PlaylistLoader;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public abstract class AbstractVkListFragment extends AbstractListFragment implements TaskCallback, MenuActionListener{

    /**
     * Both ids are 0 when their argument is missing. They are passed to PlaylistLoader and
     * recorded by onPlaybackStarted.
     */
    protected Long vkId;
    protected Long extraId;
    /**
     * Kept so applyColorFilter can recolour the open dialog. After a restore it is found again by
     * its tag.
     */
    private ToVkPlaylistDialog playlistDialog;
    /**
     * True from the start of a load until showTracks or onError. The delayed runnable and
     * attachSearchListeners read it.
     */
    boolean refreshing;
    private boolean stateSaved;

    @Override
    public void onResult(Object result) {
        showTracks((ArrayList)result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // If "vk_id" or "vk_id2" is absent, getLong returns 0. The bundle itself is not null-checked.
        vkId = arguments.getLong("vk_id");
        extraId = arguments.getLong("vk_id2");
    }

    @Override
    public void applyColorFilter(ColorFilter filter) {
        super.applyColorFilter(filter);
        if(playlistDialog != null && playlistDialog.isVisible())
            playlistDialog.applyColorFilter(filter);
    }

    /**
     * Sends the audio id and owner id to AddToVkTask and reports the outcome as a toast through
     * the application context.
     */
    public static void saveAudioToVk(final Audio audio, final Activity activity, Object tag) {
        AddToVkTask task = new AddToVkTask(activity);
        task.setListener(new TaskCallback() {

            @Override
            public void onResult(Object result) {
                showLikeResult((Long)result);
            }

            public void showLikeResult(Long result) {
                // Only a positive result counts as success. Zero or a negative value is shown as
                // an unknown error.
                if (result > 0)
                    Toaster.show(R.string.successfully, MyApplication.getInstance());
                else {
                    String error = "Unknown error";
                    Toaster.show(activity.getString(R.string.error) + ": " + error, MyApplication.getInstance());
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    Toaster.show(activity.getString(R.string.error) + ": " + message, MyApplication.getInstance());
                }
            }

        });

        // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[] {
                audio.getAudioId(), audio.getOwnerId()});
    }

    /**
     * The cached file is found by artist and title. A missing path toasts an error, and with
     * "cache_no_ask" set the file is deleted at once. Otherwise a DeleteCashDialog is opened for
     * that path.
     */
    protected void deleteCachedAudio(int position) {
        MainActivity activity = getMainActivity();
        CacheHelper helper = CacheHelper.getInstance();
        Audio audio = (Audio) audioAdapter.getItemAt(position);
        String filename = helper.getCachedFilePath(audio.getArtist(), audio.getTitle());
        if (filename == null) {
            Toaster.show(R.string.error, activity);
            audioAdapter.notifyDataSetChanged();
        }
        else {
            if (SettingsFragment.getPrefs(activity).getBoolean("cache_no_ask",
                    false)) {
                //we dont ask user for confirmation, lets delete file
                File file = new File(filename);
                boolean deleted = file.delete();
                if (deleted) {
                    // After a successful delete the cache index is updated and the track's
                    // "alltracks" row is deleted only while no BackgroundThread runs. Then
                    // playback is refreshed.
                    helper.removeFromCache(filename);
                    if(!BackgroundThread.running)
                        DatabaseHelper.getInstance().database.delete("alltracks",
                                    "_data = ?", new String[] { filename });
                    activity.refreshPlayback();
                    Toaster.show(R.string.successfully, activity);
                    // In the four saved-track lists the deleted track leaves the list, so its row
                    // is removed.
                    if(itemsList.equals(ItemsList.FriendsSavedVk)
                            || itemsList.equals(ItemsList.GroupsSavedVk)
                            || itemsList.equals(ItemsList.MySavedVk)
                            || itemsList.equals(ItemsList.SavedVk))
                        removeTrack(getMainActivity(), position);
                } else {
                    Toaster.show(R.string.error, activity);
                }
            } else {
                DeleteCashDialog dialog = DeleteCashDialog.newInstance(filename);
                dialog.show(getChildFragmentManager(), "DeleteCacheDialog");
            }
        }
    }
    
    @Override
    protected void onPlaybackStarted() {
        // Records the title, list type, vkId, search text and extraId for AppState.
        SharedPreferences prefs = SettingsFragment.getPrefs(getActivity());
        AppState.saveState(title, itemsList, prefs, vkId, getSearchText(), extraId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Outside search the full VK bar is inflated. In search mode inside a parent fragment the
        // action bar also shows its custom view instead of the title.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_list_vk, menu);
        }
        else {
            inflater.inflate(R.menu.bar_ordinal_list_vk, menu);
            Fragment parent = getParentFragment();
            if(parent != null) {
                ActionBar actionBar = getActivity().getActionBar();
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemDownloadAll) {
            // Download-all only shows a notice here; super.onOptionsItemSelected still receives the item.
            Toaster.show(R.string.only_pro, getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A submitted query searches all of VK (audio.search) in a new list titled with the query.
     */
    @Override
    protected void onSearchSubmitted() {
        super.onSearchSubmitted();
        String query = getSearchText();
        // An empty query does nothing past super. Otherwise a new search list replaces this one
        // and is kept on the back stack.
        if (!StringUtils.isEmpty(query))
            replaceFragment(ListVkTracksFragment.newInstance(query, ItemsList.SearchVk, null, 0), true);
    }

    @Override
    protected String getEmptyHint() {
        return getString(R.string.pull_to_r_check_internet);
    }

    /**
     * Starts a PlaylistLoader with the same four parameters as a refresh. The indicator is shown
     * only if the load is still running after 150 ms, as in AbstractVkFragment.
     */
    private void startVkLoad() {
        PlaylistLoader task;
        task = new PlaylistLoader(getActivity());
        task.setListener(this);
        
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemsList, vkId, title, extraId);
        refreshing = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing && !isFragmentUnavailable()) {
                    Fragment parent = getParentFragment();
                    // Outside a host pager the indicator is always shown. Inside one, only the
                    // current page may turn it on.
                    if (parent == null || !(parent instanceof MyMusicHostFragment)
                            || ((MyMusicHostFragment) parent).isCurrentFragment(AbstractVkListFragment.this))//if not in pager or if current
                        getMainActivity().refreshAttacher.setRefreshing(true);
                }
            }}, 150);
    }

    @Override
    public void attachSearchListeners() {
        super.attachSearchListeners();

        if (isFragmentUnavailable()) return;
        syncPlaying(false, false);
        MainActivity activity = getMainActivity();
        activity.attachPullToRefresh(this, refreshLayout);
        if (refreshing) activity.refreshAttacher.setRefreshing(true);
        else if(!BackgroundThread.running) activity.refreshAttacher.setRefreshing(false);
    }

    /**
     * A fresh start shows tracks kept in the arguments, or loads them if there are none. A restore
     * shows the saved tracks and status text, takes over or restarts a shared PlaylistLoader, and
     * finds the playlist dialog again.
     */
    protected void initContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if(args.containsKey("tracks")) {
                showTracks(args.getParcelableArrayList("tracks"));
            }
            else startVkLoad();
        }
        else {
            showTracks(savedInstanceState.getParcelableArrayList("tracks"));
            if (savedInstanceState.containsKey("error_title")) {
                statusView.setSubtitle(savedInstanceState.getString("error_subtitle"));
                statusView.setTitle(savedInstanceState.getString("error_title"));
            }
            MyApplication app = MyApplication.getInstance();
            ConnectionTask task = app.getConnectionTask();
            // Unlike AbstractVkFragment, only a PlaylistLoader is taken over here. Outside a pager
            // it is re-pointed at this fragment; inside one it is aborted and a new load starts.
            if (task != null && task instanceof PlaylistLoader) {
                //noinspection deprecation
                if (getParentFragment() == null) {
                    task.setListener(this);
                    if (ConnectionTask.running) getMainActivity().refreshAttacher.setRefreshing(true);
                }
                else {
                    task.abort();
                    startVkLoad();
                }
            }
            
            playlistDialog = (ToVkPlaylistDialog)getChildFragmentManager().findFragmentByTag("ToVkPlaylistDialog");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContent(savedInstanceState);
    }
    
    @Override
    public void onRefreshStarted(View view) {
        // A refresh always starts a new PlaylistLoader without the 150 ms delay used by
        // startVkLoad.
        PlaylistLoader loader = new PlaylistLoader(getActivity());
        loader.setListener(this);
        
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemsList, vkId, title, extraId);
        refreshing = true;
    }

    @Override
    public void onError(String message) {
        if (isFragmentUnavailable()) return;
        // Cleared so that onSaveInstanceState saves no stale list after an error.
        audioList = null;
        if(!BackgroundThread.running) {
            //noinspection deprecation
            Fragment parent = getParentFragment();
            MainActivity activity = getMainActivity();
            if (parent != null && parent instanceof MyMusicHostFragment) {
                MyMusicHostFragment fragment = (MyMusicHostFragment) parent;
                if(fragment.isCurrentFragment(this)) activity.refreshAttacher.setRefreshing(false);
            }
            else activity.refreshAttacher.setRefreshing(false);
        }
        refreshing = false;
        // The adapter is marked empty, and stopLoading shows the status view and attaches
        // pull-to-refresh again so the user can retry.
        if(audioAdapter != null) audioAdapter.setEmptyState(true);
        stopLoading();
        statusView.setTitle(getString(R.string.error));
        statusView.setSubtitle(message);
        Toaster.show(getString(R.string.error) + ": " + message, getActivity());
    }

    /**
     * Runs DeleteFromVkTask for the track at position. A true result removes that row; false or an
     * error only shows a toast.
     */
    protected void deleteFromVk(final int position) {
        DeleteFromVkTask task = new DeleteFromVkTask(getActivity());

        task.setListener(new TaskCallback() {
            @Override
            public void onResult(Object result) {
                onDeleteResult((Boolean) result);
            }

            public void onDeleteResult(Boolean result) {
                // The task may finish after the fragment has left, so both callbacks check for
                // that first.
                if(isFragmentUnavailable()) return;
                if (result)
                {
                    Toaster.show(R.string.successfully, getActivity());
                    // The row is removed only if the position is still inside the current list.
                    if (audioList != null && audioList.size() > position)
                        removeTrack(getMainActivity(), position);
                } else
                    Toaster.show(R.string.error, getActivity());
            }

            @Override
            public void onError(String message) {
                if(isFragmentUnavailable()) return;
                Toaster.show(getString(R.string.error) + ": " + message, getActivity());
            }
        });

        // The track is read from the adapter when the task starts, and only its audio id is sent.
        Audio audio = (Audio) audioAdapter.getItemAt(position);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[] {
                audio.getAudioId()});
    }

    public void showTracks(ArrayList tracks) {
        if (isFragmentUnavailable()) return;
        MainActivity activity = getMainActivity();
        
        // Outside a host pager the list counts as visible. Inside one, only the current page does,
        // and only that page may hide the indicator or start playback.
        boolean listIsVisible = true;
        //noinspection deprecation
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof MyMusicHostFragment) {
            MyMusicHostFragment fragment = (MyMusicHostFragment) parent;
            listIsVisible = fragment.isCurrentFragment(this);
        }
        if(!BackgroundThread.running && listIsVisible) activity.refreshAttacher.setRefreshing(false);
        
        refreshing = false;
        audioList = tracks;

        if (tracks == null) {
            stopLoading();
            statusView.setTitle(getString(R.string.error));
            statusView.setSubtitle("Unknown error");
        }
        else if (tracks.size() == 0) {
            stopLoading();
            statusView.setSubtitle(getString(R.string.pull_nothing_found));
        }
        else {
            // Only non-empty lists are stored under "tracks" in the arguments, where initContent looks for
            // them before loading.
            getArguments().putParcelableArrayList("tracks", tracks);
            
            // Playback resumes only when the player has no tracks and this list is visible.
            if ((activity.playbackFragment.tracks == null || activity.playbackFragment.tracks.size() == 0) && listIsVisible)
            {
                //начинаем воспроизведение с нужного места если надо
                SharedPreferences prefs = SettingsFragment.getPrefs(activity);
                // When nothing is saved, the defaults are index 0 and "uk" for both names. If the
                // saved index is 3 and the fourth track matches the saved artist and title, index
                // 3 and the saved time are kept. If not, the first track with that name supplies
                // the index and time. If none matches, playback starts at index 0 from time 0.
                int index = prefs.getInt("index_track", 0);
                String lastTitle = prefs.getString("last_title", "uk");
                String lastArtist = prefs.getString("last_artist", "uk");
                int curTime = 0;
                boolean found = false;
                if (tracks.size() > index) {
                    Audio track = (Audio)tracks.get(index);
                    if (!lastArtist.equals(track.getArtist()) || !lastTitle.equals(track.getTitle())) {
                        for (int i = 0; i < tracks.size(); ++i) {
                            track = (Audio)tracks.get(i);
                            if (lastArtist.equals(track.getArtist()) && lastTitle.equals(track.getTitle())) {
                                curTime = prefs.getInt("Stellio.CurTime", 0);
                                index = i;
                                found = true;
                                break;
                            }
                        }
                        if (!found) index = 0;
                    }
                    else curTime = prefs.getInt("Stellio.CurTime", 0);
                }
                else {
                    // A saved index past the end of the list can only be recovered by searching
                    // for the name.
                    for (int i = 0; i < tracks.size(); ++i) {
                        Audio track = (Audio)tracks.get(i);
                        if (lastArtist.equals(track.getArtist()) && lastTitle.equals(track.getTitle())) {
                            curTime = prefs.getInt("Stellio.CurTime", 0);
                            index = i;
                            found = true;
                            break;
                        }
                    }
                    if (!found) index = 0;
                }
                activity.playbackFragment.updatePlaylist(tracks, index, AppState.getMenuId(itemsList));
                // When the service is idle, playback starts at index and curTime. When it is
                // playing, only its playlist is replaced.
                if (!PlayingService.playing) {
                    activity.playTrackAtPosition(tracks, index, curTime);
                }
                else PlayingService.setPlaylist(tracks, index, true);
                onPlaybackStarted();
            }

            // The first call builds the adapter with the current track path and index. Later calls
            // reuse it, update the playing marker and the items, and reattach it only inside a
            // parent fragment.
            if (audioAdapter == null) {
                audioAdapter = new VkTrackAdapter(tracks, activity, this, getMenuId(), activity.currentTrackPath(), PlayingService.currentIndex);
                audioAdapter.editMode = false;
                listView.setAdapter(audioAdapter);
            }
            else {
                audioAdapter.editMode = false;
                audioAdapter.setPlaying(activity.currentTrackPath(), PlayingService.currentIndex);
                audioAdapter.setItems(tracks);
                //noinspection deprecation
                if (getParentFragment() != null) listView.setAdapter(audioAdapter);
            }
        }
        // The search text is reapplied in all three outcomes, including a null or empty list.
        onSearchQueryChanged(getSearchText());
    }

    @Override
    public void onStateChanged(boolean state) {
        // Every cache change redraws the rows. Only a true state reloads one of the four
        // saved-track lists.
        if(audioAdapter!=null) audioAdapter.notifyDataSetChanged();
        // The cache changed (a cached track deleted, a folder imported): a saved list reloads it.
        if (state && (itemsList.equals(ItemsList.FriendsSavedVk) || itemsList.equals(ItemsList.GroupsSavedVk)
                || itemsList.equals(ItemsList.MySavedVk) || itemsList.equals(ItemsList.SavedVk)))
            onRefreshStarted(listView);
    }

    @Override
    public void onFinished() { }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // audioList is null after an error. On restore, showTracks(null) shows the generic error
        // and the saved status text then replaces it.
        savedInstanceState.putParcelableArrayList("tracks", audioList);
        if (statusView != null) {
            savedInstanceState.putString("error_title", statusView.getTitle());
            savedInstanceState.putString("error_subtitle", statusView.getSubtitle());
        }
        else {
            savedInstanceState.remove("error_title");
            savedInstanceState.remove("error_subtitle");
        }
        stateSaved = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no save since the view was created, the shared task is aborted and cleared from
        // MyApplication. The indicator is hidden unless BackgroundThread is running.
        if (!stateSaved) {
            MyApplication application = MyApplication.getInstance();
            ConnectionTask task = application.getConnectionTask();
            if (task != null) {
                task.abort();
                application.setConnectionTask(null);
            }
            if(!BackgroundThread.running) getMainActivity().refreshAttacher.setRefreshing(false);
        }
        stateSaved = false;
    }


    @Override
    protected void initViews(View contentView) {
        super.initViews(contentView);
        // Reset when the views are built, so that only a save made after that counts in
        // onDestroyView.
        stateSaved = false;
    }

    protected void showPlaylistDialog(long audioId, boolean move, long ownerId) {
        // Kept in the field for applyColorFilter, and shown under the tag that initContent uses to
        // find it after a restore.
        playlistDialog = ToVkPlaylistDialog.newInstance(audioId, move, ownerId);
        playlistDialog.show(getChildFragmentManager(), "ToVkPlaylistDialog");
    }

    protected void stopLoading() {
        // Shows the status view. Pull-to-refresh is attached again only outside a host pager or on
        // its current page.
        statusView.show();
        if (refreshLayout != null) {
            //noinspection deprecation
            Fragment parent = getParentFragment();
            if(parent == null || !(parent instanceof MyMusicHostFragment)
                    || ((MyMusicHostFragment)parent).isCurrentFragment(this))
                getMainActivity().attachPullToRefresh(this, refreshLayout);
        }
    }
}
