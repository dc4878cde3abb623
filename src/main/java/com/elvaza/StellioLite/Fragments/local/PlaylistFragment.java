/*
 * Lists saved playlists of two kinds: type 1 lives in the database, and any other type is a file
 * at its path, read through PlaylistParser. Tapping a playlist opens its tracks in a new fragment,
 * and the row menu plays or deletes it. The action bar creates a playlist through
 * NewPlaylistDialog, with this fragment checking names and creating the entry. Every change ends
 * with onSearchQueryChanged, which refilters the adapter with the current search text and updates
 * the empty state. Dialogs restored after recreation are found by tag and given fresh listeners.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.StellioLite.Dialogs.IndexSelectListener;
import com.elvaza.StellioLite.Dialogs.NewPlaylistDialog;
import com.elvaza.StellioLite.Dialogs.PlaylistNameListener;
import com.elvaza.StellioLite.Dialogs.SureDialog;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.PlaylistParser;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.EmptyView;
import com.elvaza.StellioLite.Adapters.MenuActionListener;

import java.io.File;
import java.util.ArrayList;

public class PlaylistFragment extends AbstractLocalFragment implements
        AdapterView.OnItemLongClickListener,
        PlaylistNameListener,
		MenuActionListener
{
	/**
	 * Shared database helper, set in onCreateView.
	 */
	DatabaseHelper database;
	/**
	 * The filtered playlist list; positions passed to the menu and click handlers index into it.
	 */
	PlaylistAdapter adapter;

	@Override
	protected void onSearchQueryChanged(String query) {
		adapter.filter(query);
		if (adapter.countItems() > 0)
			emptyStateView.hide();
		else {
			emptyStateView.setTitle(getString(R.string.nothing_found));
			// trim makes a query of only spaces count as blank, so it gets the create-a-playlist
			// hint rather than the change-the-search hint.
			if (query.trim().length()==0) {
				emptyStateView.setSubtitle(getString(R.string.click_to_new_playlist));
			} else {
				emptyStateView.setSubtitle(getString(R.string.try_to_change_searchq));
			}
			showEmptyState();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(getResources().getString(R.string.Playlists),R.drawable.icon_playlist);
		// Listeners aren't restored with a recreated dialog, so both dialogs are looked up by the
		// tags they were shown with and reconnected.
		NewPlaylistDialog dialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("NewPlaylistDialog");
		if(dialog!=null) dialog.setValidator(this);
		SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
		if (sureDialog != null)
			sureDialog.setListener(new IndexSelectListener() {
				@Override
				public void onIndexSelected(int position) {
					// A restored dialog only has its stored position, so the playlist is looked up
					// again in the adapter; a fresh dialog instead captured the playlist itself.
					deletePlaylist(adapter.getPlaylist(position));
				}
			});
	}


	@Override
	public void applyColorFilter(ColorFilter filter) {
		emptyStateView.setColorFilter(filter);
		applyScrollbarColorFilter(filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_with_controlls, parent, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		emptyStateView = new EmptyView(getActivity(), listView);
		emptyStateView.setTitle(getString(R.string.nothing_found));
		emptyStateView.setSubtitle(getString(R.string.click_to_create_playlist));
		// The database and the adapter are created here, so methods that use them need
		// onCreateView to have run first.
		database = DatabaseHelper.getInstance();
		adapter = new PlaylistAdapter(getActivity(), this, R.menu.action_option_playlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Covers the case where no playlists exist when the view first appears.
		if (adapter.countItems() < 1) {
			emptyStateView.setTitle(getString(R.string.nothing_found));
			emptyStateView.setSubtitle(getString(R.string.click_to_create_playlist));
			showEmptyState();
		}
	}

	@Override
	protected void startLoading() {
		// The loading flag is held by the adapter, not by this fragment's views.
		adapter.setLoading(true);
	}

	@Override
	protected void stopLoading() {
		adapter.setLoading(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!searchActive) {
			inflater.inflate(R.menu.bar_playlist, menu);
		} else {
			inflater.inflate(R.menu.bar_ordinal, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemNewPlaylist:
			if (BackgroundThread.running) {
				Toaster.showBusy(getActivity());
				break;
			}
			NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(1, database.getPlaylistCount());
			// As PlaylistNameListener, the fragment answers the dialog's name checks and does the
			// creation; onActivityCreated sets it again after a restore.
			dialog.setValidator(this);
			dialog.show(getFragmentManager(), "NewPlaylistDialog");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only for itemNewPlaylist, and a busy refusal also counts as handled.
		return true;
	}

	@Override
	public boolean isNameTaken(String name) {
		// The comparison is exact and case-sensitive, so "Rock" and "rock" can both exist. Playlist
		// files count too: a library playlist can't take the name of one.
		boolean exist = false;
		String[] list = database.getPlaylistNames(true);
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(name)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	@Override
	public void createPlaylist(String name) {
		if (BackgroundThread.running) {
			Toaster.show(R.string.please_wait, getActivity());
		} else {
			database.addPlaylist(name);
			// Refilters with the current search text, so the new playlist appears if it matches.
			onSearchQueryChanged(getSearchText());
		}
	}

	@Override
	public void onStateChanged(boolean dirty) {
		super.onStateChanged(dirty);
		// The list is refiltered after every state change, so playlists found by a scan appear.
		onSearchQueryChanged(getSearchText());
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		// A long press opens the same menu as the dots, anchored on that row's dots view.
		adapter.showMenu(position, v.findViewById(R.id.imageDots));
		return true;
	}

	private void deletePlaylist(PlaylistItem playlist) {
		// only playlists stored outside the database have a file
		if (playlist.type != 1)
			new File(playlist.path).delete();
		// The entry is removed by name after any file is deleted, and then the list is refiltered.
		database.removePlaylist(playlist.name);
		onSearchQueryChanged(getSearchText());
	}

	@Override
	public void onMenuAction(MenuItem item, int position) {
		// Looked up before the switch, so the confirm listener below holds the playlist itself
		// rather than a position that may shift.
		final PlaylistItem playlist = adapter.getPlaylist(position);
		switch (item.getItemId()) {
		case R.id.itemPlayAll:
			ArrayList list = null;
			ItemsList listType = null;
			if (playlist.type==1) {
				list = database.getPlaylistTracks(playlist.name);
				listType = ItemsList.Playlist;
			} else {
				list = PlaylistParser.parse(new File(playlist.path), getActivity());
				listType = ItemsList.PlsFile;
			}
			// An empty list plays nothing and is not saved as the last list.
			if(list.size()>0) {
				MainActivity main = getMainActivity();
				// The player's queue is updated before playback starts, and the list is then saved
				// as the last list with its type and path.
				main.playbackFragment.updatePlaylist(list, 0, R.menu.action_option);
				PlayingService.playing = true;
				main.playTrackAt(list, 0);
				AppState.saveLastList(playlist.name, listType, main, playlist.path, "");
			}
			break;
		case R.id.itemDeleteList:
			if (BackgroundThread.running) {
				Toaster.showBusy(getActivity());
				break;
			}
			// With this preference on, deletion skips confirmation; the same key is also passed to
			// SureDialog.
			if (SettingsFragment.getPrefs(getActivity()).getBoolean("deletePlaylstNoAsk", false)) {
				deletePlaylist(playlist);
				break;
			}

			SureDialog dialog = SureDialog.newInstance("deletePlaylstNoAsk",
					getString(R.string.delete_playlist), position);
			dialog.setListener(new IndexSelectListener() {
				@Override
				public void onIndexSelected(int position) {
					deletePlaylist(playlist);
				}
			});
			// onActivityCreated searches for this tag after recreation.
			dialog.show(getFragmentManager(), "SureDialog");
			break;
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			PlaylistItem playlist = adapter.getPlaylist(position);
			// Database playlists open even when empty, but a file playlist opens only if parsing
			// gave tracks, and its file path is passed on to the track list.
			if (playlist.type==1) {
				ListPlaylistFragment fragment = ListPlaylistFragment.newInstance(
					database.getPlaylistTracks(playlist.name), playlist.name, ItemsList.Playlist, null);
				replaceFragment(fragment, true);
			} else {
				ArrayList list = PlaylistParser.parse(new File(playlist.path), getActivity());
				if (list.size() > 0) {
					ListTracksFragment fragment = ListTracksFragment.newInstance(
						list, playlist.name, ItemsList.PlsFile, null, playlist.path);
					replaceFragment(fragment, true);
				}
			}
		}
	};

}
