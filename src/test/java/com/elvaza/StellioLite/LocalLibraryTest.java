/*
 * Builds a small tagged music folder for each test, launches the main activity on it and runs the
 * queued service work, then checks what the scan stored and what each library screen lists, opens
 * and plays. The @Before method makes a fresh folder, and most tests call start() before touching
 * the activity, because the first scan and the service start there. Tests that need more files
 * write them before start() so the first scan sees them. Rows are compared as "title|subtitle"
 * strings read through TestViews, and playback is checked through PlayingService's static
 * playlist, currentIndex and playing fields. Later tests change files on disk and let a pull or
 * the opening of a screen trigger a rescan.
 */
package com.elvaza.StellioLite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.ToPlaylistDialog;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.local.AlbumFragment;
import com.elvaza.StellioLite.Fragments.local.FoldersFragment;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvaza.StellioLite.TestViews.list;
import static com.elvaza.StellioLite.TestViews.openScreen;
import static com.elvaza.StellioLite.TestViews.rows;
import static com.elvaza.StellioLite.TestViews.screen;
import static com.elvaza.StellioLite.TestViews.tapRow;
import static com.elvaza.StellioLite.TestViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local library — scan, browse and play tracks, artists, albums, genres and folders, search and sort. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

	/**
	 * JUnit gives each test a new temporary folder and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Root folder the app scans; a test may point it elsewhere before start(), as the
	 * empty-library test does.
	 */
	private File music;
	/**
	 * Set only by start(), so tests must call start() before using it.
	 */
	private MainActivity activity;

	@Before
	public void library() throws Exception {
		// Judging by the assertions below, the base library holds One and Two by Alpha (album
		// First) and an untagged file in the root, plus Three (Alpha, Second) and Four (Beta,
		// Only) under sub/.
		music = TestMedia.library(temp.newFolder("music"));
	}

	/**
	 * Reads the music field at call time, so a folder swapped in before the call is the one
	 * scanned.
	 */
	private void start() {
		activity = Launcher.startMain(music);
		// The scan queued the library in the service; the host creates the service then.
		Launcher.runServices();
	}

	@Test
	public void scanStoresTheTagsAndPullToRefreshScansAgain() throws Exception {
		start();
		// Reads the table directly rather than through a screen, so the stored values are checked
		// without any list formatting.
		Cursor c = DatabaseHelper.getInstance().database.rawQuery(
				"SELECT title, artist, album, composer, track, parent FROM alltracks ORDER BY title", null);
		List<String> stored = new ArrayList<String>();
		// Joins each row's six columns with "|" in SELECT order, so one list comparison covers
		// every column of every track.
		while (c.moveToNext())
			stored.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
		c.close();
		// Stored parent paths end with a slash, so the expected values add one.
		String root = music.getAbsolutePath() + "/", sub = root + "sub/";
		// The untagged file is expected with "<unknown>" in its text columns and an empty track
		// field, not a number.
		assertEquals(Arrays.asList("Four|Beta|Only|Jazz|1|" + sub, "One|Alpha|First|Rock|1|" + root,
				"Three|Alpha|Second|Rock|1|" + sub, "Two|Alpha|First|Rock|2|" + root,
				"untagged|<unknown>|<unknown>|<unknown>||" + root), stored);

		// Written after the first scan, so only the rescan started by the pull can list it;
		// waitForScan blocks until that scan ends.
		TestMedia.mp3(new File(music, "Gamma - Six.mp3"), 3, "Six", "Gamma", "Third", "Pop", 1);
		TestViews.pull(activity);
		Launcher.waitForScan();
		assertTrue(rows(list(activity)).contains("Six|Gamma"));
	}

	@Test
	public void allTracksPlayTheTappedRowAndTheSameRowPauses() {
		start();
		ListView list = list(activity);
		// The all-tracks list is sorted by title, so row 2 is Three.
		assertEquals(Arrays.asList("Four|Beta", "One|Alpha", "Three|Alpha", "Two|Alpha", "untagged|<unknown>"), rows(list));

		// A tap queues the whole list of five with the current index on the tapped track;
		// runServices delivers the intent to the service.
		tapRow(list, 2);
		Launcher.runServices();
		assertEquals(5, PlayingService.playlist.size());
		assertEquals("Three", ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTitle());
		assertTrue(PlayingService.playing);
		// A freshly built row view shows icon_play on the row that is playing.
		ImageView picture = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.imagePicture);
		assertEquals(R.drawable.icon_play, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// Tapping the row that is already playing pauses it instead of restarting it.
		tapRow(list, 2);
		Launcher.runServices();
		assertFalse(PlayingService.playing);
	}

	/**
	 * Beta ends up with one album of two tracks, so it opens a track list; Alpha (First, Second)
	 * and Gamma (First, Third) each have two albums, so they open an album list.
	 */
	@Test
	public void artistWithSeveralAlbumsOpensItsAlbumsOtherwiseItsTracks() throws Exception {
		// Beta: one album of two tracks, which is not "several albums".
		TestMedia.mp3(new File(music, "sub/Beta - Five.mp3"), 3, "Five", "Beta", "Only", "Jazz", 2);
		// Alpha's album "First" also holds a track of Gamma, who has two albums.
		TestMedia.mp3(new File(music, "Gamma - Six.mp3"), 3, "Six", "Gamma", "First", "Pop", 3);
		TestMedia.mp3(new File(music, "Gamma - Seven.mp3"), 3, "Seven", "Gamma", "Third", "Pop", 1);
		start();
		String tracks = activity.getString(R.string.tracks) + ": ";
		ListView list = list(openScreen(activity, MenuFragment.ITEM_ARTISTS));
		// Artists are sorted by name with "<unknown>" first. Alpha counts 3 (One, Two, Three);
		// Beta and Gamma count 2 each after the added files.
		assertEquals(Arrays.asList("<unknown>|" + tracks + 1, "Alpha|" + tracks + 3, "Beta|" + tracks + 2, "Gamma|" + tracks + 2), rows(list));

		// Row 2 is Beta.
		tapRow(list, 2);
		assertTrue(screen(activity) instanceof ListTracksFragment);
		assertEquals(Arrays.asList("Five|Beta", "Four|Beta"), rows(list(activity)));

		activity.onBackPressed();
		Launcher.idle();
		// After going back, row 1 is Alpha.
		tapRow(list(activity), 1);
		assertTrue(screen(activity) instanceof AlbumFragment);
		// First is listed under Alpha although it also holds Gamma's Six.
		assertEquals(Arrays.asList("First|Alpha", "Second|Alpha"), rows(list(activity)));
		screen(activity).getView().findViewById(R.id.linearArtistInAlbum).performClick();
		Launcher.idle();
		// The artist header in the album screen lists all three of Alpha's tracks, whatever album
		// they are on.
		assertEquals(3, list(activity).getAdapter().getCount());

		// The first back leaves the artist's track list and the second leaves the album list,
		// returning to the artists screen.
		activity.onBackPressed();
		activity.onBackPressed();
		Launcher.idle();
		tapRow(list(activity), 3);
		// The album First shows up for Gamma too, because one of its tracks is Gamma's.
		assertEquals(Arrays.asList("First|Gamma", "Third|Gamma"), rows(list(activity)));
	}

	@Test
	public void albumsShowTheirCoverAndListTracksByTrackNumber() throws Exception {
		// Scanned first and titled first, but the album's track 9.
		TestMedia.mp3(new File(music, "Alpha - A.mp3"), 3, "Last", "Alpha", "First", "Rock", 9);
		// The cover sits in sub/, next to Second's track, while First's tracks are in the root,
		// which has no image.
		TestMedia.png(new File(music, "sub/cover.png"));
		start();
		ListView list = list(openScreen(activity, MenuFragment.ITEM_ALBUMS));
		assertEquals(Arrays.asList("<unknown>|<unknown>", "First|Alpha", "Only|Beta", "Second|Alpha"), rows(list));
		ImageView first = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imageSongPicture);
		ImageView second = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.imageSongPicture);
		// Covers load asynchronously, so the looper is idled repeatedly before the drawables are
		// read.
		for (int i = 0; i < 20; i++) Launcher.idle();
		assertEquals(R.drawable.icon_item_album, shadowOf(first.getDrawable()).getCreatedFromResId());
		// Second's row has been given a loaded image instead of the default album icon.
		assertTrue(shadowOf(second.getDrawable()).getCreatedFromResId() != R.drawable.icon_item_album);

		tapRow(list, 1);
		// Tracks come in track-number order (1, 2, 9), not by title, which would put Last first.
		assertEquals(Arrays.asList("One|Alpha", "Two|Alpha", "Last|Alpha"), rows(list(activity)));
	}

	@Test
	public void genresListTheirCountsAndOpenTheirTracks() {
		start();
		String tracks = activity.getString(R.string.tracks) + ": ";
		ListView list = list(openScreen(activity, MenuFragment.ITEM_GENRES));
		// Row 1 is Jazz, whose only base track is Four.
		assertEquals(Arrays.asList("<unknown>|" + tracks + 1, "Jazz|" + tracks + 1, "Rock|" + tracks + 3), rows(list));

		tapRow(list, 1);
		assertEquals(Arrays.asList("Four|Beta"), rows(list(activity)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void foldersShowThePathSubfoldersThenTracksAndBackGoesUp() {
		start();
		Fragment folders = openScreen(activity, MenuFragment.ITEM_FOLDERS);
		TextView header = (TextView) folders.getView().findViewById(R.id.textTitleFolders);
		ListView list = list(activity);
		assertEquals(music.getAbsolutePath(), header.getText().toString());
		// Subfolders come first with their track count, then the folder's own tracks.
		assertEquals(Arrays.asList("sub|" + activity.getString(R.string.tracks) + ": 2", "One|Alpha", "Two|Alpha", "untagged|<unknown>"), rows(list));
		// a folder's cover shows above the front flap of its icon
		Bitmap cover = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.RED);
		// On a 32x32 red cover, the upper pixel at (16,10) stays red and the lower one at (16,30)
		// does not, because the icon's front flap covers the bottom.
		Bitmap icon = ((FoldersFragment) folders).process(cover);
		assertEquals(Color.RED, icon.getPixel(16, 10));
		assertTrue(icon.getPixel(16, 30) != Color.RED);

		// Row 0 is the subfolder; opening it changes the header to its path and lists Three before
		// Four, unlike the title order of the all-tracks screen.
		tapRow(list, 0);
		assertEquals(new File(music, "sub").getAbsolutePath(), header.getText().toString());
		assertEquals(Arrays.asList("Three|Alpha", "Four|Beta"), rows(list));
		// Tapping a track in a folder queues only that folder's tracks, starting at the tapped
		// index 0.
		tapRow(list, 0);
		Launcher.runServices();
		assertEquals(Arrays.asList("Three", "Four"), titles(PlayingService.playlist));
		assertEquals(0, PlayingService.currentIndex);
		assertTrue(PlayingService.playing);

		// Back goes up one folder first; at the scan root it finishes the activity.
		activity.onBackPressed();
		assertEquals(music.getAbsolutePath(), header.getText().toString());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchNarrowsAndEmptiesTheListAndSortReordersIt() {
		start();
		Fragment tracks = screen(activity);
		EditText search = TestViews.openSearch(activity);
		// "alp" matches the artist Alpha, so matching ignores case and checks the artist as well
		// as the title.
		search.setText("alp");
		assertEquals(Arrays.asList("One|Alpha", "Three|Alpha", "Two|Alpha"), rows(list(activity)));
		// With no match the adapter is empty and both the "nothing found" and "try another query"
		// texts are on screen.
		search.setText("zzz");
		assertEquals(0, list(activity).getAdapter().getCount());
		assertTrue(TestViews.shownTexts(tracks.getView()).containsAll(Arrays.asList(
				activity.getString(R.string.nothing_found), activity.getString(R.string.try_to_change_searchq))));
		// A spoken query comes back through the recognizer's result.
		tracks.onActivityResult(174, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("four"))));
		assertEquals(Arrays.asList("Four|Beta"), rows(list(activity)));
		// Back closes the search, so the sort below works on the full list.
		activity.onBackPressed();

		// Sort option 1 is saved as sort_pos and orders the list differently from titles: root
		// files come before those in sub/.
		TestViews.sortBy(activity, 1);
		assertEquals(1, SettingsFragment.getPrefs(activity).getInt("sort_pos", 0));
		assertEquals(Arrays.asList("untagged|<unknown>", "One|Alpha", "Two|Alpha", "Three|Alpha", "Four|Beta"), rows(list(activity)));

		ListView artists = list(openScreen(activity, MenuFragment.ITEM_ARTISTS));
		// Search also filters the artists screen, and an empty result shows the same message
		// there.
		TestViews.openSearch(activity).setText("zzz");
		assertEquals(0, artists.getAdapter().getCount());
		assertTrue(TestViews.shownTexts(screen(activity).getView()).contains(activity.getString(R.string.nothing_found)));
	}

	@Test
	public void itemMenuPlaysAllOfAnArtistAndAddsAnAlbumToAPlaylist() {
		start();
		ListView artists = list(openScreen(activity, MenuFragment.ITEM_ARTISTS));
		// Row 1 is Alpha; Play all queues its three tracks from index 0 and saves Artist as the
		// list type.
		TestViews.pickFromRowMenu(artists, 1, R.id.itemPlayAll);
		Launcher.runServices();
		assertEquals(Arrays.asList("One", "Two", "Three"), titles(PlayingService.playlist));
		assertEquals(0, PlayingService.currentIndex);
		assertTrue(PlayingService.playing);
		assertEquals(ItemsList.Artist, AppState.getListType(SettingsFragment.getPrefs(activity)));

		Fragment albums = openScreen(activity, MenuFragment.ITEM_ALBUMS);
		// Row 3 of the albums screen is Second, whose only track is Three; the dialog gets it in
		// its "tracks" argument.
		TestViews.pickFromRowMenu(list(activity), 3, R.id.itemToPlaylist);
		ToPlaylistDialog dialog = (ToPlaylistDialog) albums.getChildFragmentManager().findFragmentByTag("tag");
		assertEquals(Arrays.asList("Three"), titles(dialog.getArguments().getParcelableArrayList("tracks")));
	}

	@Test
	public void anEmptyLibraryAsksForAScanOnEveryScreen() throws Exception {
		// Swapping in an empty folder before start() makes the scan find nothing, so each of the
		// three screens asks for a pull.
		music = temp.newFolder("empty");
		start();
		for (int item : new int[]{MenuFragment.ITEM_ARTISTS, MenuFragment.ITEM_ALBUMS, MenuFragment.ITEM_GENRES})
			assertTrue(TestViews.shownTexts(openScreen(activity, item).getView()).contains(activity.getString(R.string.pull_for_scanning)));
	}

	@Test
	public void aStateChangeWhileAScanRunsKeepsTheLoadingView() {
		start();
		Fragment artists = openScreen(activity, MenuFragment.ITEM_ARTISTS);
		// The pull starts a scan; refreshPlayback during it must leave the progress bar showing
		// and not swap in a list.
		TestViews.pull(activity);
		activity.refreshPlayback(); // as after a cached copy is deleted, before the scan ends
		assertTrue(TestViews.find(artists.getView(), ProgressBar.class).isShown());
		Launcher.waitForScan();
		// After the scan the artists list has three rows: unknown, Alpha and Beta.
		assertEquals(3, list(artists).getAdapter().getCount());
	}

	@Test
	public void folderMenuPlaysAllThenRenamesThenHidesAFolder() throws Exception {
		// A nested folder, so Play all and the track count of sub/ must include deeper tracks.
		TestMedia.mp3(new File(music, "sub/deep/Beta - Six.mp3"), 1, "Six", "Beta", "Only", "Jazz", 2);
		start();
		openScreen(activity, MenuFragment.ITEM_FOLDERS);
		// Play all takes the subfolders' tracks too and is remembered as the folder
		TestViews.pickFromRowMenu(list(activity), 0, R.id.itemPlayAll);
		Launcher.runServices();
		// Subfolder tracks follow the folder's own: Three, Four, then deep's Six.
		assertEquals(Arrays.asList("Three", "Four", "Six"), titles(PlayingService.playlist));
		assertEquals(0, PlayingService.currentIndex);
		assertTrue(PlayingService.playing);
		assertEquals(ItemsList.Folders, AppState.getListType(SettingsFragment.getPrefs(activity)));
		// The saved path of the played folder ends with a separator.
		assertEquals(new File(music, "sub").getAbsolutePath() + File.separator, SettingsFragment.getPrefs(activity).getString("path", null));

		// The rename dialog reuses the playlist-name field; the file moves on disk and the row
		// shows the new name with all three tracks.
		TestViews.pickFromRowMenu(list(activity), 0, R.id.itemRenameFolder);
		Dialog rename = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editFolderDialog")).getDialog();
		((EditText) rename.findViewById(R.id.editNewPlaylist)).setText("disc");
		rename.findViewById(R.id.buttonSaveNewDialog).performClick();
		// The rename finishes asynchronously, so the looper is idled several times before the disk
		// is checked.
		for (int i = 0; i < 10; i++) Launcher.idle();
		assertTrue(new File(music, "disc/Beta - Four.mp3").exists());
		assertEquals("disc|" + activity.getString(R.string.tracks) + ": 3", rows(list(activity)).get(0));

		// Hiding writes a .nomedia file into the folder and drops its row from the list.
		TestViews.pickFromRowMenu(list(activity), 0, R.id.itemHideFolder);
		TestViews.confirm(activity.getSupportFragmentManager(), false);
		assertTrue(new File(music, "disc/.nomedia").exists());
		assertEquals(Arrays.asList("One|Alpha", "Two|Alpha", "untagged|<unknown>"), rows(list(activity)));
		// The renamed rows were rewritten, so hiding found and dropped them.
		assertEquals(2, list(openScreen(activity, MenuFragment.ITEM_ARTISTS)).getAdapter().getCount());
	}

	@Test
	public void aChangedFolderIsScannedAgainWhenAScreenOpensForgettingGoneFilesListingCueTracks() throws Exception {
		start();
		// a .nomedia folder's change is not seen
		new File(music, "hidden").setLastModified(System.currentTimeMillis() + 60000);
		// Read before opening a screen; if it is unchanged afterwards, no scan ran for the change
		// to the .nomedia folder.
		long scanTime = SettingsFragment.getPrefs(activity).getLong("oldscantime", 0);
		openScreen(activity, MenuFragment.ITEM_ARTISTS);
		Launcher.waitForScan();
		assertEquals(scanTime, SettingsFragment.getPrefs(activity).getLong("oldscantime", 0));

		// Removes Four and adds a cue sheet over the untagged file's name, so the rescan must
		// forget one file and split another.
		new File(music, "sub/Beta - Four.mp3").delete();
		TestMedia.write(new File(music, "untagged.cue"), "PERFORMER \"Delta\"\nTITLE \"Live\"\nFILE \"untagged.wav\" WAVE\n"
				+ "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Song\"\n    INDEX 01 00:01:00\n");
		// the scan folder itself looks unchanged: its subfolder tells of the change
		music.setLastModified(1000);
		// The root is dated in the past, so only this subfolder's new time can show that something
		// changed.
		new File(music, "sub").setLastModified(System.currentTimeMillis() + 60000);
		// Opening the tracks screen checks the folder times and starts the rescan.
		openScreen(activity, MenuFragment.ITEM_TRACKS);
		Launcher.waitForScan();
		List<String> rows = rows(list(activity));
		assertTrue(rows.containsAll(Arrays.asList("Intro|Delta", "Song|Delta")));
		// The file the cue sheet names is listed only through its cue tracks, and the deleted Four
		// is gone.
		assertFalse(rows.contains("untagged|<unknown>") || rows.contains("Four|Beta"));
		// audioList shares the adapter's order, so a row index finds the matching Audio.
		ArrayList tracks = ((ListTracksFragment) screen(activity)).audioList;
		Audio song = (Audio) tracks.get(rows.indexOf("Song|Delta"));
		// A cue INDEX is minutes:seconds:frames, so 00:01:00 gives Song a start of one second.
		assertEquals(1, song.getStartTime());
	}
}
