/*
 * Browses the device file system as a music library: the list shows the current directory's
 * subfolders that hold indexed tracks, then that directory's own tracks from the alltracks table.
 * An adapter position below subDirs.length is therefore a folder, and any later position maps to
 * track position minus subDirs.length. showDirectory reloads the view: it fills subDirs through
 * directoryFilter, which counts tracks per folder and remembers a cover in folderCache, and then
 * queries the tracks. Taps open folders or start playback through MainActivity and PlayingService.
 * Row menus play, rename, hide or delete folders and act on tracks, while process() composites
 * each folder cover into the folder icon.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.IndexSelectListener;
import com.elvaza.StellioLite.Dialogs.NewPlaylistDialog;
import com.elvaza.StellioLite.Dialogs.PlaylistNameListener;
import com.elvaza.StellioLite.Dialogs.PrefDialog;
import com.elvaza.StellioLite.Dialogs.SureDialog;
import com.elvaza.StellioLite.Dialogs.ToPlaylistDialog;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.Logger;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.DisplayUtils;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.EmptyView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FoldersFragment extends AbstractLocalFragment implements
        AdapterView.OnItemLongClickListener, BitmapProcessor, MenuActionListener
{
    // Use /storage as the root when the device exposes it, otherwise fall back to /mnt
    static
    {
        // A directory whose listing returns null is treated like a missing one, so /mnt is used
        // instead.
        File f = new File("/storage");
		if (f.exists() && f.list() != null) {
            storagePath = "/storage";
        } else {
            storagePath = "/mnt";
        }
    }

    /**
     * Tracks of currentDir that match the search text, shown after the subDirs rows. showDirectory
     * and onSearchQueryChanged replace the list as a whole, and it is handed to the player as its
     * list, so AppState.isSameList compares the player's list against it.
     */
    ArrayList tracks;
    /**
     * Maps each directory File to its FolderInfo, which holds the track count and cover URI. It
     * keeps up to 950 entries, because LruCache counts each entry as one by default. It is emptied
     * whenever files or the index change, so counts are recomputed.
     */
    LruCache folderCache;
    /**
     * The two folder icon layers drawn behind and in front of a cover in process(). They are
     * decoded in loadFolderIcons and recycled in onDestroyView.
     */
    private Bitmap bitmapBack;
    private Bitmap bitmapFront;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Set lazily by countTracks from DatabaseHelper on first use.
     */
    private SQLiteDatabase database;

    private float density;
    /**
     * Folder chosen for renaming. It is kept in the saved state so a restored rename dialog still
     * acts on the same folder.
     */
    File fileToRename;
    private TextView titleView;
	private FoldersAdapter adapter;
    File currentDir;
    /**
     * Filtered, name-sorted subfolders of currentDir. Its length is the offset at which track rows
     * begin in the adapter.
     */
    File[] subDirs;

    public static String storagePath;
    /**
     * Row heights built in loadFolderIcons: 70 dp for folders and 60 dp for files, converted to
     * pixels.
     */
    AbsListView.LayoutParams folderLayoutParams, fileLayoutParams;

    // Accepts only directories that contain indexed tracks; results are cached per directory
    private final FileFilter directoryFilter = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            boolean accept = true;
            if (file.isDirectory())
            {
                // A cached entry with tracks is reused and accepted as it is. An entry with zero
                // tracks is recounted on every listing, so a folder that gains tracks appears
                // without the cache being cleared.
                FolderInfo folderInfo = (FolderInfo) folderCache.get(file);
                if (folderInfo == null || folderInfo.trackCount == 0) {
                    folderInfo = new FolderInfo();
                    String folderPath = StringUtils.getDirPath(file);
                    // countTracks matches any path that contains the folder path, so tracks in
                    // nested subfolders also make the folder visible.
                    folderInfo.trackCount = countTracks(folderPath);
                    accept = folderInfo.trackCount > 0;
                    if (accept)
                    {
                        // A cover is looked up only for accepted folders. It stays null when none
                        // is found, and the loader then shows the empty-URI folder drawable from
                        // displayOptions.
                        String coverPath = findCoverPath(file);
						folderInfo.coverUri = coverPath == null ? null : "file://" + coverPath;
                    }
                    folderCache.put(file, folderInfo);
                }
            } else {
                // Plain files are never listed as rows here; tracks come from the database
                // instead.
                accept = false;
            }
            return accept;

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both arguments are read in onActivityCreated: path picks the starting folder, and search
     * opens the search with that text.
     */
    public static FoldersFragment newInstance(String search, String path)
    {
        FoldersFragment frag = new FoldersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("search", search);
        bundle.putString("path", path);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onStart()
	{
        super.onStart();
        // Jumps without animation to the playing row when this list is the one being played.
        updatePlayingPosition(false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        folderCache = new LruCache(950);
        imageLoader = MainActivity.getImageLoader(getActivity());
        // Covers are cached neither in memory nor on disc. preProcessor makes the loader pass each
        // decoded cover to process(), so the composited folder icon is what gets shown. Empty
        // URIs, failures and the in-progress stub all use the same folder drawable.
        displayOptions = (new DisplayImageOptions.Builder())
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .showImageForEmptyUri(R.drawable.icon_folder_4)
                .showImageOnFail(R.drawable.icon_folder_4)
                .showStubImage(R.drawable.icon_folder_4).preProcessor(FoldersFragment.this).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.file_system, container, false);
        // The lists start empty so the adapter can be bound before onActivityCreated calls
        // showDirectory.
        tracks = new ArrayList();
        subDirs = new File[]{};
        titleView = (TextView) v.findViewById(R.id.textTitleFolders);
        listView = (ListView) v.findViewById(android.R.id.list);
        emptyStateView = new EmptyView(getActivity(), listView);
        emptyStateView.setTitle(getString(R.string.nothing_found));
        emptyStateView.setSubtitle(getString(R.string.pull_for_scanning));
        // The adapter receives the current track path, the same value that setPlayingPath updates
        // later.
        adapter = new FoldersAdapter(FoldersFragment.this, getMainActivity().currentTrackPath());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(this);
        return v;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu inflated depends on whether a search is open.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_list_phone, menu);
        } else {
            inflater.inflate(R.menu.bar_ordinal_list_phone, menu);
        }
    }

    @Override
    protected void onSearchQueryChanged(String query)
    {
        // Only the track rows are filtered; subDirs stays as it is. Before any directory has been
        // shown there is nothing to query, so the track list is emptied.
        if (currentDir != null) {
            tracks = queryTracksInFolder(currentDir, query);
        } else {
            tracks.clear();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void startLoading()
    {
        // The list is hidden while loading runs and shown again by stopLoading.
        adapter.setHidden(true);
    }

    @Override
    protected void stopLoading()
    {
        adapter.setHidden(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        loadFolderIcons();
        setActionBarTitle(getResources().getString(R.string.folders), R.drawable.icon_folder);
        // A non-null bundle means the fragment is being re-created, so the directory and dialogs
        // come from the saved state. Otherwise the fragment arguments drive the first display.
        if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("fileToRename")) {
                // Written by onSaveInstanceState, so the rename target survives re-creation.
                fileToRename = new File(savedInstanceState.getString("fileToRename"));
            }

            // Reattach listeners to dialogs restored after a configuration change
            SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
			if (sureDialog != null)
			{
                String prefKey = sureDialog.getPrefKey();
                // The key is the one confirmAction gave the dialog. It tells which action the open
                // confirmation belongs to, so the matching listener is set again.
                if ("deleteFileNoAsk".equals(prefKey))
				{
					sureDialog.setListener(new IndexSelectListener()
					{
						@Override
						public void onIndexSelected(int index) {
							deleteTrack(index);
						}
					});
                }
				else if ("deleteFolderNoAsk".equals(prefKey))
				{
					sureDialog.setListener(new IndexSelectListener()
					{
						@Override
						public void onIndexSelected(int index) {
							deleteDirectory(subDirs[index]);
						}
					});
                }
				else if ("hideStoreNoAsk".equals(prefKey))
				{
					sureDialog.setListener(new IndexSelectListener()
					{
						@Override
						public void onIndexSelected(int index) {
							hideFolder(index);
						}
					});
				}
            }

            final NewPlaylistDialog editFolderDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("editFolderDialog");
			if (editFolderDialog != null) {
                // Reconnects name checking and the rename action. fileToRename was restored above.
                editFolderDialog.setValidator(renameCallback);
            }
            String dirPath = savedInstanceState.getString("currentDir");
			// Without a saved directory, the path argument is used, and the root path when there
			// are no arguments.
			if (StringUtils.isEmpty(dirPath))
			{
                if (getArguments() != null) {
                    dirPath = getArguments().getString("path");
                } else {
                    dirPath = StringUtils.getRootPath(true);
                }
            } else {
                StringUtils.getRootPath(true);
            }
            showDirectory(new File(dirPath));
        } else {
            String dirPath = null;
            if (getArguments() != null) {
                dirPath = getArguments().getString("path");
            }
            File dir = null;
			if (!StringUtils.isEmpty(dirPath)) {
                dir = new File(dirPath);
            }
			// An empty path, or one that no longer exists, falls back to the root path.
			if (StringUtils.isEmpty(dirPath) || (dir != null && !dir.exists())) {
                dir = new File(StringUtils.getRootPath(true));
            }
            showDirectory(dir);

            String search = null;
			if (getArguments() != null) {
                search = getArguments().getString("search");
            }
            if (!StringUtils.isEmpty(search))
			{
                // The search is opened and applied at once, so tracks is already filtered before
                // the instant playback below.
                openSearch(search);
                onSearchQueryChanged(search);
            }
            // instantly_play and index_track are read only here. Playback starts only when the
            // shown folder has tracks.
            boolean instantlyPlay = getArguments() != null && getArguments().getBoolean("instantly_play", false);
            if (instantlyPlay)
			{
                if (tracks.size() > 0)
				{
                    MainActivity mainActivity = getMainActivity();
                    int index = getArguments().getInt("index_track");
                    PlayingService.playing = true;
                    mainActivity.playTrackAt(tracks, index);
                    saveLastList();
                }
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes an open search first, then climbs one level. It returns false at the root or
        // at the top of the file system so the caller handles the press.
        if (searchActive) {
            clearSearch();
            return true;
        }
		else if (currentDir.getParent() != null && !currentDir.getAbsolutePath().equals(StringUtils.getRootPath(false)))
		{
            showDirectory(currentDir.getParentFile());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the player's list is this one. If so, it scrolls to or selects row
     * subDirs.length + index and marks the playing path; otherwise it clears the mark. For
     * example, with 3 subfolders and track 4 playing, row 7 is selected. Nothing happens when the
     * player has no list or the index is outside it.
     */
    protected void updatePlayingPosition(boolean scrollToItem, boolean setSelectionFromTop)
	{
        MainActivity mainActivity = getMainActivity();
        final int index = PlayingService.currentIndex;
        if (mainActivity.playbackFragment.tracks != null && mainActivity.playbackFragment.tracks.size() > index)
		{
            boolean sameList = AppState.isSameList(mainActivity.playbackFragment.tracks, tracks);
            if (sameList)
			{
				if (scrollToItem) {
                    listView.smoothScrollToPosition(subDirs.length + index);
                }
				else if (setSelectionFromTop)
				{
                    // Posted so the selection applies after the list has laid out the new data.
                    listView.post(new Runnable()
					{
                        @Override
                        public void run() {
                            listView.setSelection(index + subDirs.length);
                        }
                    });
                }
                adapter.setPlayingPath(((Audio) mainActivity.playbackFragment.tracks.get(index)).getPath());
            } else {
                adapter.setPlayingPath(null);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like updatePlayingPosition, but for a given position instead of
     * PlayingService.currentIndex.
     */
    protected void scrollToPlaying(boolean scrollToPosition, boolean setSelection, final int playingPosition)
	{
        MainActivity mainActivity = getMainActivity();
        if (mainActivity.playbackFragment.tracks != null && mainActivity.playbackFragment.tracks.size() > playingPosition)
		{
            boolean sameList = AppState.isSameList(mainActivity.playbackFragment.tracks, tracks);
            if (sameList)
			{
				if (scrollToPosition) {
                    listView.smoothScrollToPosition(subDirs.length + playingPosition);
                }
				else if (setSelection)
				{
					listView.post(new Runnable()
					{
						@Override
						public void run() {
							listView.setSelection(playingPosition + subDirs.length);
						}
					});
                }
                adapter.setPlayingPath(((Audio) mainActivity.playbackFragment.tracks.get(playingPosition)).getPath());
            } else {
                adapter.setPlayingPath(null);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemInserted(int position)
	{
        // Scrolls only when this list is the one playing, because scrollToPlaying checks that
        // first.
        scrollToPlaying(true, false, position);
    }

    @Override
    public void applyColorFilter(ColorFilter cf)
	{
        emptyStateView.setColorFilter(cf);
        applyScrollbarColorFilter(cf);
        // Redraws the rows so they pick up the new filter.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated to reopen the same folder after re-creation.
        outState.putString("currentDir", currentDir.getAbsolutePath());
        if (fileToRename != null) {
            outState.putString("fileToRename", fileToRename.getAbsolutePath());
        }
    }

    /**
     * Reloads subDirs and tracks for dir and makes dir the currentDir. Refreshes after file or
     * index changes call it with currentDir after emptying folderCache, so counts and covers are
     * rebuilt.
     */
    private void showDirectory(File dir)
	{
        String dirPath = dir.getAbsolutePath();
        // The root gets the phone icon; every other folder gets the folder icon.
        if (dirPath.equals(StringUtils.getRootPath(false))) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone0, 0, 0, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder0, 0, 0, 0);
        }
        // listFiles returns null when dir cannot be listed. The empty array keeps the position
        // arithmetic valid.
        subDirs = dir.listFiles(directoryFilter);
        if (subDirs == null) {
            subDirs = new File[]{};
        }
        // The current search text is kept when moving between folders.
        tracks = queryTracksInFolder(dir, getSearchText());
        currentDir = dir;
        titleView.setText(dirPath);
        // listFiles guarantees no order, so folders are sorted by name, ignoring case.
        Arrays.sort(subDirs, fileNameComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns only tracks whose parent column equals the folder path exactly, so subfolders are
     * excluded, unlike in queryTracksRecursive. The search text may appear anywhere in the file
     * path; an empty search gives %% and matches every track of the folder.
     */
    public static ArrayList queryTracksInFolder(File folder, String search)
	{
        SharedPreferences prefs = SettingsFragment.getAppPrefs();
        String folderPath = StringUtils.getDirPath(folder);
        Cursor cursor = DatabaseHelper.getInstance().database.query("alltracks", DatabaseHelper.COLUMNS,
                "parent = ? AND _data LIKE ? ",
                new String[]
                        {folderPath, "%" + search + "%"},
                null,
                null,
                AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.Folders));
        ArrayList tracks = Audio.fromCursor(cursor, prefs.getBoolean("sortFolder_check", false));
        cursor.close();
        return tracks;
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions below subDirs.length are folders and the rest are tracks. For example,
			// with 2 folders, position 5 is track 3.
			if (subDirs.length > position)
			{
                showDirectory(subDirs[position]);
            }
			else
			{
                MainActivity mainActivity = getMainActivity();
                int trackPosition = position - subDirs.length;
                int currentIndex = PlayingService.currentIndex;
                // Tapping the track that is already current goes to playFromService instead of
                // restarting the list.
                if (mainActivity.playbackFragment.tracks != null &&
						mainActivity.playbackFragment.tracks.size() > currentIndex &&
						tracks.get(trackPosition).equals(mainActivity.playbackFragment.tracks.get(currentIndex)))
				{
                    mainActivity.playFromService();
                }
				else
				{
                    // Otherwise the whole folder becomes the playlist, starting at the tapped
                    // track, and it is saved as the last list.
                    mainActivity.playbackFragment.updatePlaylist(tracks, trackPosition, R.menu.action_option);
                    PlayingService.playing = true;
                    mainActivity.playTrackAt(tracks, trackPosition);
                    saveLastList();
                    hideKeyboard();
                }
            }
        }
    };

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		if (item.getItemId() == R.id.itemSort)
		{
			// The current choice is read from sortFolder_pos. queryTracksInFolder applies the
			// folder sort order and sortFolder_check when it reloads.
			PrefDialog sortDialog = PrefDialog.newInstance(SettingsFragment.getAppPrefs().getInt("sortFolder_pos", 0),
					getResources().getStringArray(R.array.sort_array), getString(R.string.sort),
					"sortFolder", getString(R.string.reverse_order));
			sortDialog.show(getFragmentManager(), "PrefDialog");
			success = true;
		}
		else
		{
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

    final void saveLastList()
    {
        // Records with AppState the folder name, its path and the current search text as the last
        // played list.
        AppState.saveLastList(currentDir.getName(), ItemsList.Folders, getActivity(), currentDir.getAbsolutePath(), getSearchText());
    }

    /**
     * Counts the tracks whose path contains folderPath anywhere, including those in nested
     * subfolders. The count query yields one row, and 0 is returned if it yields none.
     */
    private int countTracks(String folderPath)
    {
        int numTracks = 0;
        if (database == null) {
            database = DatabaseHelper.getInstance().database;
        }
        Cursor cursor = database.rawQuery("SELECT count(_data) FROM alltracks WHERE _data LIKE ? LIMIT 1",
                new String[]
                        {"%" + folderPath + "%"});
        if (cursor.moveToFirst()) {
            numTracks = cursor.getInt(0);
        }
        cursor.close();
        return numTracks;
    }

    private void loadFolderIcons()
	{
        // process() needs both layers and returns null while either one is missing.
        bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_2);
        bitmapFront = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_1);
		int folderSize = DisplayUtils.dpToPx(getResources(), 70);
        // Scale factor relative to 160 dpi, e.g. 480 dpi gives 3.0. process() uses it to turn dp offsets
        // into pixels.
        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        int fileSize = DisplayUtils.dpToPx(getResources(), 60);
        folderLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, folderSize);
        fileLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fileSize);
    }

    @Override
    public void onStateChanged(boolean justNotify)
	{
        super.onStateChanged(justNotify);
        Logger.log("onNeedToRefresh called, justNotify = " + justNotify);
		// When justNotify is true, the folder is only reloaded. Otherwise, if this folder was
		// playing, the reloaded list also replaces the player's list.
		if (justNotify)
		{
            folderCache.evictAll();
            showDirectory(currentDir);
        }
		else
		{
            // Compared before showDirectory replaces tracks, so it reflects the list the player
            // was given.
            boolean sameList = AppState.isSameList(tracks, getMainActivity().playbackFragment.tracks);
            folderCache.evictAll();
            showDirectory(currentDir);
            MainActivity mainActivity = getMainActivity();
            // Nothing may be queued yet, so the player's list is read only when it is this list.
            int listSize = sameList ? mainActivity.playbackFragment.tracks.size() : 0;
            final int playingPosition = PlayingService.currentIndex;
            if (sameList && listSize > playingPosition)
			{
                // Locate the playing track in the reloaded list and hand the new list to the player
                final Audio trackToPlay = (Audio) mainActivity.playbackFragment.tracks.get(playingPosition);
                // Stays 0 when the playing track is no longer in the reloaded list, so the first
                // track becomes the playing position.
                int trackPosition = 0;
				for (int i = 0; i < tracks.size(); i++)
				{
					if (trackToPlay.equals(tracks.get(i)))
					{
                        trackPosition = i;
						break;
                    }
                }
                // An empty reload leaves the player's list as it was.
                if (tracks.size() > 0)
				{
					PlayingService.setPlaylist(tracks, trackPosition, true);
                    mainActivity.playbackFragment.updatePlaylist(tracks, trackPosition, R.menu.action_option);
                }
            }
        }
    }

    @Override
    public void onError()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
        // The row's three-dot image anchors the menu. Returning true consumes the long press, so
        // no click follows it.
        adapter.showMenu(position, view.findViewById(R.id.imageDots));
        return true;

    }

    /**
     * Folder rows offer play all, rename, hide and delete; track rows offer the track actions.
     * Hide and the deletes ask first with SureDialog unless its "don't ask" key is set.
     */
    @Override
    public void onMenuAction(MenuItem item, int position)
    {
        // Meaningful only for track rows. Folder actions use position directly as an index into
        // subDirs.
        final int trackIndex = position - subDirs.length;
        switch (item.getItemId()) {
            case R.id.itemPlayAll:
                // The folder with its subfolders, from the first track, as Play all on an artist row.
                ArrayList folderTracks = queryTracksRecursive(subDirs[position]);
                if (folderTracks.size() > 0) {
                    MainActivity main = getMainActivity();
                    main.playbackFragment.updatePlaylist(folderTracks, 0, R.menu.action_option);
                    PlayingService.playing = true;
                    main.playTrackAt(folderTracks, 0);
                    // Saved with an empty search, because the recursive list is not filtered.
                    AppState.saveLastList(subDirs[position].getName(), ItemsList.Folders, main, StringUtils.getDirPath(subDirs[position]), "");
                }
                break;
            case R.id.itemRenameFolder:
                // Kept in a field because the dialog calls back through renameCallback later,
                // possibly after re-creation.
                fileToRename = subDirs[position];
                NewPlaylistDialog editFolderDialog = NewPlaylistDialog.newInstanceWithInitTitle(5, fileToRename.getName());
                editFolderDialog.setValidator(renameCallback);
                editFolderDialog.show(getFragmentManager(), "editFolderDialog");
                break;
            case R.id.itemHideFolder:
                confirmAction("hideStoreNoAsk", R.string.hide_folder, position, new IndexSelectListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        hideFolder(index);
                    }
                });
                break;
            case R.id.itemDeleteFolder:
                confirmAction("deleteFolderNoAsk", R.string.delete, position, new IndexSelectListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        deleteDirectory(subDirs[index]);
                    }
                });
                break;
            case R.id.itemDeleteFile:
                // Track rows pass the track index, so deleteTrack indexes tracks, not adapter
                // rows.
                confirmAction("deleteFileNoAsk", R.string.delete, trackIndex, new IndexSelectListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        deleteTrack(index);
                    }
                });
                break;
            case R.id.itemToPlaylist:
                // Refused while a background task such as a folder delete is running.
                if (BackgroundThread.running) {
                    Toaster.showBusy(getActivity());
                } else {
                    ArrayList audioItems = new ArrayList();
                    audioItems.add(tracks.get(trackIndex));
                    ToPlaylistDialog.newInstance(audioItems).show(getChildFragmentManager(), "tag");
                }
                break;
            case R.id.itemSetAsRingtone:
                AppState.setAsRingtone((Audio) tracks.get(trackIndex));
                break;
            case R.id.itemShare:
                shareAudio((Audio) tracks.get(trackIndex), false);
                break;
            case R.id.itemCover:
            case R.id.itemGetLiricks:
            case R.id.itemInfo:
                Toaster.show(R.string.only_pro, getActivity());
                break;
        }
    }

    // Refused while a background task runs; runs at once when prefKey is set, else asks first.
    private void confirmAction(String prefKey, int titleRes, int index, IndexSelectListener listener)
    {
        // deleteDirectory sets BackgroundThread.running and keeps it set until its task ends.
        if (BackgroundThread.running) {
            Toaster.show(R.string.please_wait, getActivity());
        } else if (SettingsFragment.getAppPrefs().getBoolean(prefKey, false)) {
            listener.onIndexSelected(index);
        } else {
            SureDialog dialog = SureDialog.newInstance(prefKey, getString(titleRes), index);
            dialog.setListener(listener);
            // The SureDialog tag lets onActivityCreated find the dialog and set its listener again
            // after re-creation.
            dialog.show(getFragmentManager(), "SureDialog");
        }
    }

   // Hides a folder from the library by placing a .nomedia file in it
   private void hideFolder(int index)
   {
	   String dirPath = StringUtils.getDirPath(subDirs[index]);
	   File nomediaFile = new File(dirPath, ".nomedia");
	   String fileContent = "no_media content haha";
	   // The result of writeTextFile decides everything: on failure, the index is left untouched.
	   boolean success = MainActivity.writeTextFile(fileContent, nomediaFile);
	   if (success)
	   {
		   Logger.log("new file path  " + nomediaFile.exists() + " path " + nomediaFile.getPath());
		   // Removes every indexed track whose path contains the folder path, including those in
		   // subfolders, so the reload below no longer lists the folder.
		   DatabaseHelper.getInstance().database.delete("alltracks", "_data LIKE ? ", new String[]{"%" + dirPath + "%"});
		   folderCache.evictAll();
		   showDirectory(currentDir);
	   } else {
		   Toaster.show(getString(R.string.error) + ": Can not hide this dir", getActivity());
	   }
   }

    // Draws the cover image tilted in 3D between the back and front parts of the folder icon
    @Override
    public Bitmap process(Bitmap bitmap)
	{
        // No composite is produced when the fragment is gone or the icon layers have not been
        // decoded.
        if (this.isFragmentUnavailable() || bitmapFront == null || bitmapBack == null) {
            return null;
        }
        Matrix m = new Matrix();
        Camera camera = new Camera();
        camera.rotateX(40);
        camera.rotateY(25);
        camera.rotateZ(-2.5f);
        // The camera's rotations become a perspective matrix for drawing the cover.
        camera.getMatrix(m);
        Canvas canvas = null;
        // The canvas is 3 * density px larger in each dimension than the back icon, to leave
        // room for the tilted cover. Density 2.0 adds 6 px; density 1.5 adds 4 px.
        Bitmap bigBitmap = Bitmap.createBitmap(bitmapBack.getWidth() + (int) (3 * density), bitmapBack.getHeight() + (int) (3 * density), Bitmap.Config.ARGB_4444);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas = new Canvas(bigBitmap);
        // postTranslate applies after the rotation and preScale before it. The cover is first
        // shrunk to the back icon's size less 3.333 * density px, then tilted, then shifted 5.333
        // * density px right and 4 * density px down. With a 100 px back icon, density 2 and a 200
        // px cover, the scale is (100 - 6.666) / 200, about 0.47.
        m.postTranslate(5.333f * density, 4 * density);
        m.preScale((bitmapBack.getWidth() - 3.333f * density) / bitmap.getWidth(), (bitmapBack.getHeight() - 3.333f * density) / bitmap.getHeight());
        // This drawing order puts the cover between the back layer and the front layer, which is
        // lowered by 1.3333 * density px.
        canvas.drawBitmap(bitmapBack, 0, 0, paint);
        canvas.drawBitmap(bitmap, m, paint);
        canvas.drawBitmap(bitmapFront, 0, 1.3333f * density, paint);
        // The loader displays this composite in place of the decoded cover.
        return bigBitmap;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pending cover loads are stopped before the icon layers are recycled. loadFolderIcons
        // decodes the layers again in onActivityCreated.
        imageLoader.stop();
        imageLoader.clearMemoryCache();
        if (bitmapBack != null && !bitmapBack.isRecycled()) {
            bitmapBack.recycle();
        }
        if (bitmapFront != null && !bitmapFront.isRecycled()) {
            bitmapFront.recycle();
        }
        if (folderCache != null) {
            folderCache.evictAll();
        }
    }

    /**
     * Orders Files by name, ignoring case. showDirectory uses it for subDirs.
     */
    public static final Comparator fileNameComparator = new Comparator()
    {
        @Override
		public int compare(Object object1, Object object2)
		{
            return compareNames((File) object1, (File) object2);
        }

        public int compareNames(File file1, File file2)
		{
            return file1.getName().compareToIgnoreCase(file2.getName());
        }

    };

    /**
     * Returns the first entry in listing order whose name ends in .jpeg, .jpg or .png, joined to
     * the folder path. The suffix match is case-sensitive. Returns null for an empty or unreadable
     * folder, or when no name matches.
     */
    private String findCoverPath(File folder)
    {
        String coverPath = null;
        String[] contents = folder.list();
        if (contents != null && contents.length >= 1)
        {
            for (String name : contents)
            {
				if (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png"))
                {
                    coverPath = StringUtils.joinPath(folder.getPath(), name);
                    break;
                }
            }
        }
        return coverPath;
    }

    /**
     * Unlike queryTracksInFolder, matches every track whose path contains the folder path, so
     * nested subfolders are included, and it applies no search text. The same folder sort settings
     * order the result.
     */
    public static ArrayList queryTracksRecursive(File folder)
    {
        ArrayList tracks = null;
        SharedPreferences prefs = SettingsFragment.getAppPrefs();
        String folderPath = StringUtils.getDirPath(folder);
        Cursor cursor = DatabaseHelper.getInstance().database.query("alltracks", DatabaseHelper.COLUMNS,
                "_data LIKE ? ",
                new String[]{"%" + folderPath + "%"},
                null, null,
                AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.Folders));
        tracks = Audio.fromCursor(cursor, prefs.getBoolean("sortFolder_check", false));
        cursor.close();
        return tracks;
    }

    /**
     * position indexes tracks, not the adapter; onMenuAction has already subtracted
     * subDirs.length.
     */
    protected void deleteTrack(int position)
    {
        Audio trackToDelete = (Audio) tracks.get(position);
        String path = trackToDelete.getPath();
        File file = new File(path);
        // After the file, the track is also removed from the app database, its playlists,
        // MediaStore and CacheHelper so no list keeps showing it; a file that stays keeps them all.
        if (!file.delete())
        {
            Toaster.show(R.string.error, getActivity());
            return;
        }
        MainActivity mainActivity = getMainActivity();
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Its playlist entries and its alltracks row go together, as in the other track lists.
        db.database.beginTransactionNonExclusive();
        for (String pl : db.getPlaylistNames())
            db.removeFromPlaylist(trackToDelete, pl);
        db.database.delete("alltracks", "_data = ?", new String[]
                {path});
        db.database.setTransactionSuccessful();
        db.database.endTransaction();
        // MediaStore is a separate content provider, so it is updated outside the database
        // transaction.
        mainActivity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]
                {path});
        CacheHelper.getInstance().removeFromCache(path);
        // Finally drops the row and adjusts the player when this list is the one playing.
        removeTrack(mainActivity, position);
    }

    /**
     * Works depth-first: children are removed before their directory, and the first failure stops
     * the walk with false. A directory that cannot be written, or whose listing returns null, is
     * left in place. Plain files are deleted directly.
     */
    public static boolean deleteRecursive(File directory)
    {
        boolean result = false;
        if (directory.canWrite())
        {
            if (directory.isDirectory())
            {
                File[] fileList = directory.listFiles();
                if (fileList != null)
                {
                    for (File innerDir : fileList) {
                        if (!deleteRecursive(innerDir))
                        {
                            return result;
                        }
                    }
                }
                else
                {
                    return result;
                }
            }
            result = directory.delete();
        }
        return result;
    }

    private void deleteDirectory(final File dir)
    {
        // Set before the task starts, so confirmAction and adding to a playlist are refused until
        // onPostDelete clears it.
        BackgroundThread.running = true;
        MainActivity mainActivity = getMainActivity();
        mainActivity.refreshAttacher.setRefreshing(true);

        new AsyncTask<File, Integer, Boolean>()
        {
            @Override
			protected Boolean doInBackground(File... params)
			{
                // Index rows are removed only when the whole tree was deleted; after a partial
                // delete they stay in place.
                boolean success = deleteRecursive(params[0]);
                if (success)
                {
                    String dirPath = StringUtils.getDirPath(params[0]);
                    DatabaseHelper.getInstance().database.delete("alltracks", "_data LIKE ? ", new String[]{"%" + dirPath + "%"});
                }
                return success;
            }

            @Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
                onPostDelete(result);
            }

			protected void onPostDelete(Boolean result)
			{
                // Cleared even when the view is gone, so later actions are not blocked.
                BackgroundThread.running = false;
                // The fragment may have been detached while the task ran, and UI work is skipped
                // in that case.
                if (!isFragmentUnavailable())
				{
                    getMainActivity().refreshAttacher.setRefreshing(false);
                    if (result)
					{
                        folderCache.evictAll();
                        showDirectory(currentDir);
                    }
					else
					{
                        Toaster.show(getString(R.string.error) + ": Can not delete this directory", getActivity());
                    }
                }
            }
        }
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir);

    }

    protected void removeTrack(MainActivity mainActivity, int deletePosition)
    {
        // When this list is playing, currentIndex is shifted so it still points at the same track,
        // or at a neighbour when that track is deleted. With 5 tracks and index 3 playing,
        // deleting 1 gives 2. Deleting 3 keeps 3, now the next track, which starts playing.
        // Deleting the last track while it plays moves back to the new last one.
        if (AppState.isSameList(mainActivity.playbackFragment.tracks, tracks))
        {
            int currentIndex = PlayingService.currentIndex;
            boolean deletingTrackIsPlaying = (currentIndex == deletePosition);
            if (deletePosition < currentIndex)
            {
                currentIndex--;
            }
            else
            {
                if (currentIndex == tracks.size() - 1)
                {
                    if (currentIndex != 0)
                    {
                        currentIndex--;
                    }
                }
            }
            tracks.remove(deletePosition);
            // The player is given the same list object that this fragment shows.
            mainActivity.playbackFragment.tracks = tracks;
            mainActivity.playbackFragment.onPlaylistChanged(currentIndex);
            adapter.notifyDataSetChanged();
            if (deletingTrackIsPlaying)
            {
                mainActivity.playTrackAt(tracks, currentIndex);
            }
            else
            {
                // When a different track was deleted, playback continues and only the service's
                // list and index are updated.
                PlayingService.setPlaylist(tracks, currentIndex, true);
            }
        }
        else
        {
            // Otherwise only the visible list changes.
            tracks.remove(deletePosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The rename dialog uses the playlist-name interface. isNameTaken rejects names already
     * present in currentDir, and createPlaylist renames fileToRename to the given name.
     */
    final PlaylistNameListener renameCallback = new PlaylistNameListener()
	{
		@Override
		public boolean isNameTaken(String name) {
			return new File(currentDir.getPath(), name).exists();
		}

		@Override
		public void createPlaylist(String name)
		{
			MainActivity mainActivity = getMainActivity();
			mainActivity.refreshAttacher.setRefreshing(true);
			// The task receives two parameters: the old folder, and a new File with the chosen
			// name in currentDir.
			new AsyncTask<File, Integer, Boolean>()
			{
				@Override
				protected Boolean doInBackground(File... params)
				{
					// The index is updated only when renameTo succeeds.
					boolean success = params[0].renameTo(params[1]);
					if (success)
					{
						// Move the stored paths of all tracks under the renamed folder
						String oldPath = StringUtils.getDirPath(params[0]);
						String newPath = StringUtils.getDirPath(params[1]);
						DatabaseHelper dbHelper = DatabaseHelper.getInstance();
						// The pattern matches every path that contains the old folder path, so
						// tracks in subfolders move too.
						String folder = "%" + oldPath + "%";
						Cursor tracksCursor = dbHelper.database.query("alltracks", new String[]{"_data", "parent"}, "_data LIKE ?", new String[]{folder}, null, null, null);
						dbHelper.database.beginTransactionNonExclusive();
						if (tracksCursor.moveToFirst())
						{
							do
							{
								String parent = tracksCursor.getString(1);
								String path = tracksCursor.getString(0);
								// The old prefix of parent is swapped for the new one, then the
								// file part of _data is appended. For example, with old /m/A and
								// new /m/B, parent /m/A/x becomes /m/B/x, and _data /m/A/x/t.mp3
								// becomes /m/B/x/t.mp3.
								String newParent = newPath + parent.substring(oldPath.length(), parent.length());
								String newDataPath = newParent + path.substring(parent.length(), path.length());
								ContentValues values = new ContentValues();
								values.put("parent", newParent);
								values.put("_data", newDataPath);
								// Each row is found again by its old _data value.
								dbHelper.database.update("alltracks", values, "_data = ?", new String[]{path});
							}
							while (tracksCursor.moveToNext());
						}
						// All the updates are committed together.
						dbHelper.database.setTransactionSuccessful();
						dbHelper.database.endTransaction();
						tracksCursor.close();
					}

					return success;
				}

				protected void onPostExecute(Boolean result)
				{
					super.onPostExecute(result);
					onPostRename(result);
				}

				protected void onPostRename(Boolean result)
				{
					if (!isFragmentUnavailable())
					{
						getMainActivity().refreshAttacher.setRefreshing(false);
						if (result)
						{
							folderCache.evictAll();
							// currentDir is reloaded, so the folder appears under its new name
							// with a fresh track count.
							showDirectory(currentDir);
						}
						else
						{
							Toaster.show(getString(R.string.error) + ": Can't rename directory", getActivity());
						}
					}
				}
			}
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileToRename, new File(currentDir.getPath(), name));
		}
	};

}
