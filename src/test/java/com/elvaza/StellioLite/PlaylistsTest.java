/*
 * Robolectric tests that drive the playlists screen of MainActivity against a temporary music
 * folder holding a track library and two playlist files, one m3u and one pls. Each test seeds
 * state through library() and, where needed, playlist(), then calls start() before opening any
 * screen. The tests act through the shared TestViews helpers and the dialogs found by tag. They
 * check the rows shown, the playlists stored by DatabaseHelper and the static playback state of
 * PlayingService. Expected rows are "name|second line" strings, where the second line is a file
 * path for file playlists and an artist for tracks.
 */
package com.elvaza.StellioLite;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.local.ListPlaylistFragment;
import com.elvaza.StellioLite.Fragments.local.ListTracksFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.ItemsList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.elvaza.StellioLite.TestViews.list;
import static com.elvaza.StellioLite.TestViews.openScreen;
import static com.elvaza.StellioLite.TestViews.pickFromRowMenu;
import static com.elvaza.StellioLite.TestViews.rows;
import static com.elvaza.StellioLite.TestViews.screen;
import static com.elvaza.StellioLite.TestViews.tapRow;
import static com.elvaza.StellioLite.TestViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists — create, add tracks, open, play, remove tracks, delete; file playlists found by the scan. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	/**
	 * A fresh folder for each test, so deleting a playlist file or adding a scanned one cannot
	 * affect another test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The playlist files are kept so tests can compare the absolute paths shown in rows and check
	 * that deleting a file playlist removes m3u from disk.
	 */
	private File music, m3u, pls;
	private MainActivity activity;

	@Before
	public void library() throws Exception {
		// Runs before each test, so every test starts with the same library and the same two
		// playlist files under "music".
		music = TestMedia.library(temp.newFolder("music"));
		// The hidden track is not in the library: the playlist still plays it from its path.
		m3u = new File(music, "mix.m3u");
		// Entry paths are relative to the m3u's own folder, and the #EXTINF lines are mixed in.
		// Opening this playlist later shows three rows, Four|Beta, One|Alpha and Five|Gamma, with
		// the last one taken from the hidden folder.
		TestMedia.write(m3u, "#EXTM3U\n#EXTINF:3,Beta - Four\nsub/Beta - Four.mp3\nAlpha - One.mp3\n#EXTINF:3,Gamma - Five\nhidden/Gamma - Five.wav\n");
		pls = new File(music, "sub/list.pls");
		// The pls sits in sub/, so "../Alpha - Two.mp3" resolves to the music folder and "Beta -
		// Four.mp3" to sub/. Opening it shows Two|Alpha and then Four|Beta.
		TestMedia.write(pls, "[playlist]\nFile1=../Alpha - Two.mp3\nTitle1=Alpha - Two\nFile2=Beta - Four.mp3\nNumberOfEntries=2\n");
	}

	private void start() {
		// Must run after library() and after any reassignment of music, because the activity is
		// launched on whatever folder music points to at this moment.
		activity = Launcher.startMain(music);
		Launcher.runServices();
	}

	/** A library playlist holding these titles, added the way ToPlaylistDialog adds. */
	private static void playlist(String name, String... titles) {
		// The playlist row is created first, so a playlist with no matching titles still exists
		// but stays empty.
		DatabaseHelper.getInstance().addPlaylist(name);
		// Each title scans the whole library and each match is added in its own call. The stored
		// order therefore follows the argument order, and a repeated title adds the track again:
		// ("One", "Two", "One") stores three entries.
		for (String title : titles)
			for (Object audio : AppState.loadList(ItemsList.AllSongs, MyApplication.getInstance(), null, null))
				if (((Audio) audio).getTitle().equals(title))
					DatabaseHelper.getInstance().addTracksToPlaylist(name, new ArrayList(Arrays.asList(audio)));
	}

	/** Types name into the shown NewPlaylistDialog and saves; returns its error line. */
	private static TextView saveName(FragmentManager fm, String name) {
		// The dialog is looked up in the given manager, so callers must pass the manager that
		// shows it: the activity's for the options menu, or the screen's child manager when the
		// dialog is opened from the ToPlaylistDialog chooser.
		Dialog dialog = ((DialogFragment) fm.findFragmentByTag("NewPlaylistDialog")).getDialog();
		((EditText) dialog.findViewById(R.id.editNewPlaylist)).setText(name);
		dialog.findViewById(R.id.buttonSaveNewDialog).performClick();
		// Lets the work posted by the save click settle before the error line is read.
		Launcher.idle();
		// The error line is returned even after a successful save; callers then ignore it.
		return (TextView) dialog.findViewById(R.id.textDialogWrongName);
	}

	private static ListView choices(FragmentManager fm, String tag) {
		// Finds a ListView inside the whole dialog window, because the chooser's rows are not
		// exposed through the fragment's own view.
		return TestViews.find(((DialogFragment) fm.findFragmentByTag(tag)).getDialog().getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void playlistsScreenListsTheScannedFilesAndSearchFiltersThem() {
		start();
		Fragment playlists = openScreen(activity, MenuFragment.ITEM_PLAYLISTS);
		// With no library playlists, only the two files are listed, sorted by name: "list" comes
		// before "mix".
		assertEquals(Arrays.asList("list|" + pls.getAbsolutePath(), "mix|" + m3u.getAbsolutePath()), rows(list(playlists)));
		// A library playlist can't take a playlist file's name.
		shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
		Launcher.idle();
		assertEquals(activity.getString(R.string.playlist_already_exist), saveName(activity.getSupportFragmentManager(), "mix").getText().toString());

		EditText search = TestViews.openSearch(activity);
		// Typing "mi" keeps only mix. The next search, "zzz", matches nothing, so the list is
		// empty and the search hint text is shown instead.
		search.setText("mi");
		assertEquals(Arrays.asList("mix|" + m3u.getAbsolutePath()), rows(list(playlists)));
		search.setText("zzz");
		assertEquals(0, list(playlists).getAdapter().getCount());
		assertTrue(TestViews.shownTexts(playlists.getView()).contains(activity.getString(R.string.try_to_change_searchq)));
	}

	@Test
	public void createChecksTheNameAndListsTheNewPlaylist() throws Exception {
		// Reassigned before start(), so the app scans an empty folder: there are no file playlists
		// and the empty-screen hint is shown.
		music = temp.newFolder("empty");
		start();
		Fragment playlists = openScreen(activity, MenuFragment.ITEM_PLAYLISTS);
		assertTrue(TestViews.shownTexts(playlists.getView()).contains(activity.getString(R.string.click_to_create_playlist)));
		FragmentManager fm = activity.getSupportFragmentManager();

		shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
		Launcher.idle();
		// A two-character name is refused as too short, and the dialog stays open for the next
		// attempt.
		assertEquals(activity.getString(R.string.enter_more_symbols), saveName(fm, "ab").getText().toString());
		saveName(fm, "Road");
		// A library playlist has no file path, so its row's second part is empty.
		assertEquals(Arrays.asList("Road|"), rows(list(playlists)));

		shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
		Launcher.idle();
		assertEquals(activity.getString(R.string.playlist_already_exist), saveName(fm, "Road").getText().toString());
		// An empty name is not refused: it saves a default playlist that is listed before Road.
		saveName(fm, "");
		assertEquals(Arrays.asList("My playlist|", "Road|"), rows(list(playlists)));
	}

	@Test
	public void addFromATrackAnAlbumAndThePanelAppendsInOrder() {
		start();
		// Opens the menu of row 3 of the tracks list and picks "to playlist"; the chooser appears
		// in the current screen's child manager under the tag "tag".
		pickFromRowMenu(list(activity), 3, R.id.itemToPlaylist);
		FragmentManager child = screen(activity).getChildFragmentManager();
		// With no library playlists yet, the only choice is the "new playlist" row; file playlists
		// are not offered here.
		assertEquals(Arrays.asList(activity.getString(R.string.new_playlist)), rows(choices(child, "tag")));
		tapRow(choices(child, "tag"), 0);
		assertTrue(TestViews.shownTexts(((DialogFragment) child.findFragmentByTag("NewPlaylistDialog")).getDialog().getWindow().getDecorView())
				.contains("Playlists: 0"));
		// a playlist file's name is taken here too
		assertEquals(activity.getString(R.string.playlist_already_exist), saveName(child, "mix").getText().toString());
		saveName(child, "Road");
		// Saving the new playlist also closes the chooser it was opened from.
		assertNull(child.findFragmentByTag("tag"));

		Fragment albums = openScreen(activity, MenuFragment.ITEM_ALBUMS);
		pickFromRowMenu(list(albums), 1, R.id.itemToPlaylist);
		// The chooser now offers Road at row 1, after the "new playlist" row.
		assertEquals(Arrays.asList(activity.getString(R.string.new_playlist), "Road"), rows(choices(albums.getChildFragmentManager(), "tag")));
		tapRow(choices(albums.getChildFragmentManager(), "tag"), 1);

		// The panel's menu adds the track it shows.
		String shown = ((Audio) activity.playbackFragment.tracks.get(activity.playbackFragment.getCurrentPage())).getTitle();
		TestViews.pickFromPanelMenu(activity, R.id.itemToPlaylist);
		// The panel's chooser lives in the activity's manager under its class name, not in a
		// screen's child manager.
		tapRow(choices(activity.getSupportFragmentManager(), "ToPlaylistDialog"), 1);

		// Additions append in call order: Two from the single track, One and Two from the album,
		// then the track shown in the panel.
		assertEquals(Arrays.asList("Two", "One", "Two", shown), titles(DatabaseHelper.getInstance().getPlaylistTracks("Road")));
	}

	@Test
	public void openingAPlaylistListsItsTracksAndPlaysEntriesOutsideTheLibrary() {
		start();
		playlist("Road", "Three", "One");
		ListView list = list(openScreen(activity, MenuFragment.ITEM_PLAYLISTS));
		// Rows 0 and 1 are the two playlist files, so the library playlist Road is row 2.
		tapRow(list, 2);
		assertTrue(screen(activity) instanceof ListPlaylistFragment);
		// The tracks are listed in stored order, Three then One, not sorted.
		assertEquals(Arrays.asList("Three|Alpha", "One|Alpha"), rows(list(activity)));

		activity.onBackPressed();
		Launcher.idle();
		tapRow(list(activity), 0);
		assertEquals(Arrays.asList("Two|Alpha", "Four|Beta"), rows(list(activity)));

		activity.onBackPressed();
		Launcher.idle();
		// Row 1 is mix. A file playlist opens as a plain track list (ListTracksFragment), not as
		// the library playlist screen.
		tapRow(list(activity), 1);
		assertTrue(screen(activity) instanceof ListTracksFragment);
		assertEquals(Arrays.asList("Four|Beta", "One|Alpha", "Five|Gamma"), rows(list(activity)));
		// Row 2 is the entry from the hidden folder, which is not part of the library.
		tapRow(list(activity), 2);
		// Services run here so the play request reaches PlayingService before its static state is
		// read.
		Launcher.runServices();
		assertEquals(new File(music, "hidden/Gamma - Five.wav").getAbsolutePath(),
				((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getPath());
		assertTrue(PlayingService.playing);
	}

	@Test
	public void playAllPlaysFromTheFirstTrackAndRemembersTheList() {
		start();
		ListView list = list(openScreen(activity, MenuFragment.ITEM_PLAYLISTS));
		// Row 1 is mix, so "play all" queues its three entries.
		pickFromRowMenu(list, 1, R.id.itemPlayAll);
		Launcher.runServices();
		assertEquals(Arrays.asList("Four", "One", "Five"), titles(PlayingService.playlist));
		assertEquals(0, PlayingService.currentIndex);
		assertTrue(PlayingService.playing);
		// The saved list type and the "path" preference are enough to rebuild the same three-track
		// list, so the list can be restored later.
		assertEquals(ItemsList.PlsFile, AppState.getListType(SettingsFragment.getPrefs(activity)));
		assertEquals(Arrays.asList("Four", "One", "Five"), titles(AppState.loadList(ItemsList.PlsFile, activity, "mix",
				SettingsFragment.getPrefs(activity).getString("path", null))));
	}

	@Test
	public void removeATrackThenDeletePlaylistsAskingUntilDontAskIsTicked() {
		start();
		// The same track appears twice, at positions 0 and 2.
		playlist("Road", "One", "Two", "One");
		ListView list = list(openScreen(activity, MenuFragment.ITEM_PLAYLISTS));
		tapRow(list, 2);
		// the picked copy goes, the other stays
		pickFromRowMenu(list(activity), 2, R.id.itemDeleteTrack);
		// The first One at row 0 stays, which shows that removal works by position and not by
		// track.
		assertEquals(Arrays.asList("One|Alpha", "Two|Alpha"), rows(list(activity)));
		assertEquals(Arrays.asList("One", "Two"), titles(DatabaseHelper.getInstance().getPlaylistTracks("Road")));
		// the panel's "Remove from playlist" while the playlist plays: the library keeps the track
		tapRow(list(activity), 0);
		Launcher.runServices();
		TestViews.pickFromPanelMenu(activity, R.id.itemDeleteTrack);
		assertEquals(Arrays.asList("Two|Alpha"), rows(list(activity)));
		assertEquals(Arrays.asList("Two"), titles(DatabaseHelper.getInstance().getPlaylistTracks("Road")));
		// The library still holds its five tracks; only the playlist entry was removed.
		assertEquals(5, AppState.loadList(ItemsList.AllSongs, activity, null, null).size());

		openScreen(activity, MenuFragment.ITEM_PLAYLISTS);
		// Road is row 2 again; the true argument to confirm both confirms and ticks "Don't ask",
		// which the next deletion relies on.
		pickFromRowMenu(list(activity), 2, R.id.itemDeleteList);
		TestViews.confirm(activity.getSupportFragmentManager(), true);
		assertEquals(2, list(activity).getAdapter().getCount());
		// Deleting the playlist also clears its stored tracks.
		assertEquals(0, DatabaseHelper.getInstance().getPlaylistTracks("Road").size());

		// "Don't ask" was ticked: the file playlist goes at once, with its file.
		pickFromRowMenu(list(activity), 1, R.id.itemDeleteList);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SureDialog"));
		assertEquals(Arrays.asList("list|" + pls.getAbsolutePath()), rows(list(activity)));
		assertFalse(m3u.exists());
	}

	@Test
	public void playlistsScreenShowsPlaylistFilesFoundByAScan() throws Exception {
		start();
		Fragment playlists = openScreen(activity, MenuFragment.ITEM_PLAYLISTS);
		// Written after launch, so the file is unknown until the pull-to-refresh scan finishes.
		File found = new File(music, "found.m3u");
		TestMedia.write(found, "Alpha - One.mp3\n");
		TestViews.pull(activity);
		Launcher.waitForScan();
		// The new file sorts first by name: found, then list, then mix.
		assertEquals(Arrays.asList("found|" + found.getAbsolutePath(), "list|" + pls.getAbsolutePath(), "mix|" + m3u.getAbsolutePath()),
				rows(list(playlists)));
	}

	@Test
	public void sortReordersAPlaylistKeptInTheLibrary() {
		start();
		// Stored order Two, Three, One, so that a sort by title visibly changes it.
		playlist("Road", "Two", "Three", "One");
		tapRow(list(openScreen(activity, MenuFragment.ITEM_PLAYLISTS)), 2);
		// The sort dialog offers three choices. Choice 2 leaves the rows alphabetical by title:
		// One, Three, Two.
		assertEquals(3, TestViews.sortBy(activity, 2).getListView().getAdapter().getCount());
		assertEquals(Arrays.asList("One|Alpha", "Three|Alpha", "Two|Alpha"), rows(list(activity)));
	}
}
