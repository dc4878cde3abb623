/*
 * Base for fragments that show a track list with pull-to-refresh, search and sync with the
 * playback panel. audioList holds the whole list and audioAdapter.items holds what is shown:
 * either that list or a filtered copy from filterTracks. This class reads audioList and
 * audioAdapter but never assigns them. Clicks hand the shown items to the playback panel and
 * PlayingService. syncPlaying and syncPlayingAt mark the playing row only when the panel's tracks
 * and the shown items pass AppState.isSameList. Subclasses supply the menu id, the empty hint and
 * the step that runs once playback starts.
 */
package com.elvaza.StellioLite.Fragments;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.elvaza.StellioLite.Adapters.TrackListAdapter;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Views.EmptyView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractListFragment extends AbstractSearchFragment implements OnItemClickListener,
		OnItemLongClickListener {
	protected String title;
	protected ItemsList itemsList;
	public TrackListAdapter audioAdapter;
	public ArrayList audioList;
	protected DatabaseHelper databaseHelper;
	protected PullToRefreshLayout refreshLayout;
	protected EmptyView statusView;
	/**
	 * Whether the first-click pane expansion has happened. It is loaded from the "wasClicked"
	 * preference and saved back to it, so it carries over to later fragment instances.
	 */
	boolean wasClicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set, since getArguments() is used without a check. A missing or empty
		// title falls back to the all songs string.
		title = getArguments().getString("title");
		if (StringUtils.isEmpty(title))
			title = getResources().getString(R.string.all_songs);
		// The "icon" argument picks the ItemsList, which later gives the action bar icon and the
		// menu id used when a search closes.
		itemsList = AppState.getItemsList(getArguments().getInt("icon"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_with_controlls, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateTitle();
		MainActivity mainActivity = getMainActivity();
		Fragment parentFragment = getParentFragment();
		// Inside a MyMusicHostFragment, pull-to-refresh is attached only if the host reports this
		// fragment as current. With any other parent, or none, it is attached without a check.
		if (parentFragment != null && parentFragment instanceof MyMusicHostFragment) {
			if (((MyMusicHostFragment) parentFragment).isCurrentFragment(this)) {
				mainActivity.attachPullToRefresh(this, refreshLayout);
			}
		} else {
			mainActivity.attachPullToRefresh(this, refreshLayout);
		}
		wasClicked = SettingsFragment.getPrefs(mainActivity).getBoolean("wasClicked", false);
		if (audioAdapter != null) {
			audioAdapter.notifyDataSetChanged();
		}
		// The list selector takes PlaybackFragment's current colour filter, the same kind of
		// filter that applyColorFilter applies later.
		listView.getSelector().setColorFilter(PlaybackFragment.currentColorFilter);
		String query = getArguments().getString("search");
		// A "search" argument opens the search box and filters at once, as if the user had typed
		// the query.
		if (!StringUtils.isEmpty(query)) {
			openSearch(query);
			onSearchQueryChanged(query);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so that the next instance reads the value in onActivityCreated.
		SettingsFragment.getPrefs(getActivity()).edit().putBoolean("wasClicked", wasClicked).commit();
	}

	@Override
	public void onItemInserted(int position) {
		if (!isFragmentUnavailable()) {
			// Scrolls smoothly to the inserted position and marks that track as playing when the
			// panel holds this same list.
			syncPlayingAt(true, false, position);
		}
	}

	@Override
	public void applyColorFilter(ColorFilter colorFilter) {
		if (audioAdapter != null) {
			audioAdapter.notifyDataSetChanged();
		}
		if (statusView != null) {
			statusView.setColorFilter(colorFilter);
		}
		applyScrollbarColorFilter(colorFilter);
		listView.getSelector().setColorFilter(colorFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Not smooth but delayed: the list jumps to the playing row through a post delayed by 5 ms
		// instead of scrolling.
		syncPlaying(false, true);
	}

	protected void updateTitle() {
		int iconRes = AppState.getIcon(itemsList);
		setActionBarTitle(title, iconRes);
	}

	abstract protected int getMenuId();

	@Override
	public void refreshList() {
		if (audioAdapter != null) {
			audioAdapter.notifyDataSetChanged();
		}
	}

	protected void initViews(View view) {
		refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
		databaseHelper = DatabaseHelper.getInstance();
		listView = (ListView) view.findViewById(android.R.id.list);
		// The EmptyView is bound to the list and starts with the generic nothing-found title and
		// the subclass hint; onSearchQueryChanged rewrites these texts later.
		statusView = new EmptyView(getActivity(), listView);
		statusView.setTitle(getString(R.string.nothing_found));
		statusView.setSubtitle(getEmptyHint());
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollEnabled(true);
	}

	abstract protected String getEmptyHint();

	// Closes an open search, keeping the playing track selected; true if a search was open.
	@Override
	public boolean onBackPressed() {
		if (isFragmentUnavailable() || !searchActive) {
			return false;
		}
		final MainActivity activity = getMainActivity();
		Audio findTrack = null;
		boolean found = false;
		// The playing track is captured before clearSearch only when the shown items are the
		// panel's list, because currentIndex indexes that list; the size check keeps getItemAt in
		// range.
		if (audioAdapter != null && audioAdapter.items != null && audioAdapter.items.size() > PlayingService.currentIndex
				&& AppState.isSameList(audioAdapter.items, activity.playbackFragment.tracks)) {
			findTrack = (Audio) audioAdapter.getItemAt(PlayingService.currentIndex);
			found = true;
		}
		// After clearSearch the adapter's items are searched for the captured track using equals,
		// because its index can change. For example, playing index 1 in filtered [B, D] is D; if
		// the adapter then holds [A, B, C, D], D is found at 3.
		clearSearch();
		if (found) {
			int foundIndex = -1;
			int len = audioAdapter.items.size();
			for (int i = 0; i < len; i++) {
				if (((Audio) audioAdapter.getItemAt(i)).equals(findTrack)) {
					foundIndex = i;
					break;
				}
			}
			if (foundIndex >= 0) {
				final int newIndex = foundIndex;
				// The panel and the service both move to audioList at the new index, and
				// index_track is saved with search_phone cleared.
				activity.playbackFragment.updatePlaylist(audioList, newIndex, AppState.getMenuId(itemsList));
				PlayingService.setPlaylist(audioList, newIndex, true);
				audioAdapter.setPlaying(findTrack.getUrl(), foundIndex);
				audioAdapter.notifyDataSetChanged();
				SettingsFragment.getAppPrefs().edit().putString("search_phone", "").putInt("index_track", newIndex).commit();
				// The selection is posted to the list's queue instead of being set right away.
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(newIndex);
					}
				});
			}
			// Returns true whenever a search was open, even if the playing track was not among the
			// shown items.
			return true;
		}
		return true;
	}

	/**
	 * Case-insensitive substring match on title or artist. Example: "be" matches "Let It Be". The
	 * query is not trimmed, so spaces around it must match too. A blank query keeps the whole list.
	 */
	public static ArrayList filterTracks(ArrayList list, String query) {
		String queryLow = query.toLowerCase();
		if (queryLow.trim().length() < 1)
			return list;
		ArrayList filtered = new ArrayList();
		for (Object item : list) {
			Audio audio = (Audio) item;
			if (audio.getTitle().toLowerCase().contains(queryLow)
					|| audio.getArtist().toLowerCase().contains(queryLow)) {
				filtered.add(audio);
			}
		}
		return filtered;
	}

	@Override
	protected void onSearchQueryChanged(String query) {
		// Does nothing until both the list and the adapter exist, and while the fragment is
		// detached.
		if (audioList != null && audioAdapter != null && !isDetached() && isAdded()) {
			ArrayList filtered = filterTracks(audioList, query);
			String queryLow = query.toLowerCase();
			audioAdapter.setItems(filtered);
			if (filtered.size() > 0) {
				statusView.hide();
			} else {
				// An empty result for a blank query means the list itself is empty, so the
				// subclass hint is shown; otherwise the subtitle suggests changing the query.
				if (queryLow.trim().length() == 0) {
					statusView.setTitle(getString(R.string.nothing_found));
					statusView.setSubtitle(getEmptyHint());
				} else {
					statusView.setTitle(getString(R.string.nothing_found));
					statusView.setSubtitle(getString(R.string.try_to_change_searchq));
				}
				statusView.show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final MainActivity activity = getMainActivity();
		int playingIndex = PlayingService.currentIndex;
		// A click on the row that equals the panel's playing track resumes through playFromService
		// instead of restarting it. The check compares tracks, not positions.
		if (activity.playbackFragment.tracks != null
				&& activity.playbackFragment.tracks.size() > playingIndex
				&& ((Audio) (audioAdapter.items.get(position))).equals(activity.playbackFragment.tracks
						.get(playingIndex))) {
			activity.playFromService();
		} else {
			// Otherwise the shown items, filtered or not, become the playlist of both the panel
			// and the service, starting at the clicked position.
			activity.playbackFragment.updatePlaylist(audioAdapter.items, position, getMenuId());
			PlayingService.playing = true;
			activity.playTrackAt(audioAdapter.items, position);
			hideKeyboard();
			onPlaybackStarted();
			// Only on the first click ever: after 100 ms, sets wasClicked and calls
			// slidingLayout.expandPane().
			if (!wasClicked) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						wasClicked = true;
						activity.slidingLayout.expandPane();
					}
				}, 100);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// The long press opens the adapter's menu for this row, anchored on the row's imageDots
		// view.
		audioAdapter.showMenu(position, view.findViewById(R.id.imageDots));
		return true;
	}

	/**
	 * When the panel's tracks and the shown items are the same list, this scrolls to the playing
	 * row smoothly, or jumps there 5 ms later when delayed is set, and passes that track's url to
	 * setPlaying. For a different list it passes a null url. It returns early without an adapter
	 * or panel tracks, or when currentIndex is past the end of the panel's tracks.
	 */
	protected void syncPlaying(final boolean smooth, final boolean delayed) {
		if (audioAdapter == null) {
			return;
		}
		final MainActivity activity = getMainActivity();
		final int playingIndex = PlayingService.currentIndex;
		if (activity.playbackFragment.tracks == null) {
			return;
		}
		if (activity.playbackFragment.tracks.size() > playingIndex) {
			if (AppState.isSameList(activity.playbackFragment.tracks, audioAdapter.items)) {
				if (smooth) {
					listView.smoothScrollToPosition(playingIndex);
				} else if (delayed) {
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(playingIndex);
						}
					}, 5);
				}
				audioAdapter.setPlaying(((Audio) (activity.playbackFragment.tracks.get(playingIndex))).getUrl(),
						playingIndex);
			} else {
				audioAdapter.setPlaying(null, playingIndex);
			}
			audioAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Works like syncPlaying but for a given index, and it also returns early when
	 * playbackFragment itself is null.
	 */
	protected void syncPlayingAt(final boolean smooth, final boolean delayed, final int index) {
		if (audioAdapter == null) {
			return;
		}
		final MainActivity activity = getMainActivity();
		if (activity.playbackFragment == null || activity.playbackFragment.tracks == null) {
			return;
		}
		if (activity.playbackFragment.tracks.size() > index) {
			if (AppState.isSameList(activity.playbackFragment.tracks, audioAdapter.items)) {
				if (smooth) {
					listView.smoothScrollToPosition(index);
				} else if (delayed) {
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(index);
						}
					}, 5);
				}
				audioAdapter.setPlaying(((Audio) (activity.playbackFragment.tracks.get(index))).getUrl(),
						index);
			} else {
				audioAdapter.setPlaying(null, index);
			}
			audioAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the row at position from the shown items, keeping the panel, the service and the
	 * playing index in step when they hold the shown list.
	 */
	public void removeTrack(MainActivity activity, int position) {
		// A row removed from search results leaves the whole list too, which clearing the search shows.
		if (audioList != null && audioAdapter.items != audioList) {
			int whole = audioList.indexOf(audioAdapter.items.get(position));
			audioList.remove(whole);
			// The panel may hold the whole list: its pages and the playing index follow the removal.
			if (AppState.isSameList(activity.playbackFragment.tracks, audioList)) {
				if (whole < PlayingService.currentIndex) PlayingService.currentIndex--;
				activity.playbackFragment.onPlaylistChanged(PlayingService.currentIndex);
			}
		}
		if (AppState.isSameList(activity.playbackFragment.tracks, audioAdapter.items)) {
			// If the removed row is the one playing, playback restarts on the row that takes its
			// place. With 5 rows and playing at 2: removing 0 gives 1, and removing 2 keeps 2,
			// which is now the next track. With playing at the last row 4: removing 4 gives 3, and
			// removing 2 also gives 3.
			final boolean isForcePlaying = PlayingService.currentIndex == position;
			int oldIndex = PlayingService.currentIndex;
			if (position < oldIndex) {
				oldIndex--;
			} else if (oldIndex == audioAdapter.items.size() - 1) {
				if (oldIndex != 0)
					oldIndex--;
			}
			audioAdapter.items.remove(position);
			// This keeps the panel on the same list object as the adapter after the removal.
			activity.playbackFragment.tracks = audioAdapter.items;
			activity.playbackFragment.onPlaylistChanged(oldIndex);
			audioAdapter.setPlayingIndex(oldIndex);
			audioAdapter.notifyDataSetChanged();
			if (isForcePlaying) {
				activity.playTrackAt(audioAdapter.items, oldIndex);
			} else {
				// When another row was removed, the service gets the shortened list with the
				// shifted index.
				PlayingService.setPlaylist(audioAdapter.items, oldIndex, true);
			}
		} else {
			// A list the panel is not playing only loses the row.
			audioAdapter.items.remove(position);
			audioAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called after a click starts a new track, once the playlist has been handed over and the
	 * keyboard hidden.
	 */
	protected abstract void onPlaybackStarted();
}
