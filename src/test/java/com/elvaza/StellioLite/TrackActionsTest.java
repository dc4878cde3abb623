/*
 * Tests the track actions of a library scanned from a temporary music folder: setting a ringtone,
 * sharing, deleting a file, removing a track from the library, and the items that only show the
 * only_pro toast. Each test starts from the track list that MainActivity opens on, whose rows read
 * Four, One, Three, Two, untagged. Actions are reached either through a row's dots menu or through
 * the playback panel's menu, and the checks then read the file system, the app databases, the stub
 * MediaStore rows, toasts and PlayingService's static playlist. Static state such as
 * BackgroundThread.running carries over between tests, so it is reset after each one.
 */
package com.elvaza.StellioLite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.ShareDialog;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track actions (ringtone, share, delete the file, remove from the library, only_pro items). */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {

	/**
	 * A fresh folder per test, so files deleted by one test are back for the next.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The stub MediaStore provider from Launcher; its rows database is queried directly to check
	 * what the app wrote.
	 */
	private MediaStoreProvider store;
	private File music;
	private MainActivity activity;
	private Fragment list;

	/**
	 * Starts the servers before the activity, builds the library (the hidden folder's .nomedia
	 * keeps Five out), launches MainActivity on that folder and keeps the track list screen it
	 * shows.
	 */
	@Before
	public void start() throws Exception {
		Launcher.startServers();
		store = Launcher.media;
		music = TestMedia.library(temp.newFolder("music"));
		activity = Launcher.startMain(music);
		list = TestViews.screen(activity);
	}

	/**
	 * The refusal test sets this static flag; without the reset, every later test would see a scan
	 * running and have its deletes refused.
	 */
	@After
	public void clearBusy() {
		BackgroundThread.running = false;
	}

	/** The titles a track list shows (Four, One, Three, Two, untagged after the scan). */
	private List<String> titles(Fragment fragment) {
		// Takes only the first shown text of each row, which is the title, so the lists compare by
		// title alone.
		List<String> titles = new ArrayList<String>();
		ListView view = TestViews.list(fragment);
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			titles.add(TestViews.shownTexts(view.getAdapter().getView(i, null, view)).get(0));
		return titles;
	}

	private static void pick(Fragment fragment, int row, int itemId) {
		TestViews.pickFromRowMenu(TestViews.list(fragment), row, itemId);
	}

	private void panel(int itemId) {
		TestViews.pickFromPanelMenu(activity, itemId);
	}

	/**
	 * Tapping a row starts PlayingService with the list as its playlist; runServices lets the
	 * service act on that before the test goes on.
	 */
	private static void play(Fragment fragment, int row) {
		TestViews.tapRow(TestViews.list(fragment), row);
		Launcher.runServices();
	}

	private String playingTitle() {
		return ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTitle();
	}

	/**
	 * Idles first so a dialog shown through a pending fragment transaction is found; null means no
	 * dialog was shown, which is how the don't-ask-again path is checked.
	 */
	private View dialogView(FragmentManager manager, String tag) {
		Launcher.idle();
		DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
		return dialog == null ? null : dialog.getView();
	}

	/**
	 * Counts rows whose _data column equals the file's path; used on the app databases, the cache
	 * and the stub MediaStore alike.
	 */
	private static long count(SQLiteDatabase database, String table, File file) {
		return DatabaseUtils.queryNumEntries(database, table, "_data = ?", new String[]{file.getPath()});
	}

	/** Gives the track a playlist entry, a MediaStore row and a cache row, which a delete must take along. */
	private void register(Audio audio) {
		// Puts the track into a playlist named Fav, so a delete must also clear playlist_tracks.
		DatabaseHelper.getInstance().addPlaylist("Fav");
		DatabaseHelper.getInstance().addTracksToPlaylist("Fav", new ArrayList<Audio>(Arrays.asList(audio)));
		ContentValues values = new ContentValues();
		values.put("_data", audio.getPath());
		store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		CacheHelper.getInstance().addToCache(audio, audio.getPath());
	}

	/**
	 * Checks the file and its four records: the library table, playlist entries, MediaStore row
	 * and cache row.
	 */
	private void assertDeletedEverywhere(File file) {
		assertFalse(file.exists());
		assertEquals(0, count(DatabaseHelper.getInstance().database, "alltracks", file));
		assertEquals(0, count(DatabaseHelper.getInstance().database, "playlist_tracks", file));
		assertEquals(0, count(store.rows, "files", file));
		assertEquals(0, count(CacheHelper.getInstance().database, "cached_tracks", file));
	}

	/**
	 * The ringtone setting holds a MediaStore URI whose last segment is a files _id; that row must
	 * be flagged is_ringtone and carry the expected title, and a success toast must follow.
	 */
	private void assertRingtone(String title) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		assertEquals(title, DatabaseUtils.stringForQuery(store.rows, "SELECT title FROM files WHERE is_ringtone = 1 AND _id = ?",
				new String[]{uri.getLastPathSegment()}));
		assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneFromListAndPanel() {
		// Row 1 is One.
		pick(list, 1, R.id.itemSetAsRingtone);
		assertRingtone("One");

		// Row 3 is Two. Its MediaStore row is inserted only after playback starts and before the
		// panel action, and the last assert checks that the ringtone points at that same _id.
		play(list, 3);
		ContentValues row = new ContentValues();
		row.put("_data", new File(music, "Alpha - Two.mp3").getPath());
		Uri known = store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		panel(R.id.itemSetAsRingtone);
		assertRingtone("Two");
		assertEquals(known.getLastPathSegment(), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
	}

	@Test
	public void ringtoneOfVkTrackNeedsItsCachedCopy() throws Exception {
		// The path is a URL, so without a cached copy there is no file to use: an error toast
		// shows and no ringtone is set.
		Audio vk = new Audio(7, 1, "Vk", "Song", 3, "http://127.0.0.1/7.mp3", 0);
		AppState.setAsRingtone(vk);
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// The cached copy is an untagged MP3, so the title Song checked after it comes from the
		// Audio and not from the file's tags.
		CacheHelper.getInstance().addToCache(vk, TestMedia.mp3(temp.newFile("Vk - Song.mp3"), 1, null, null, null, null, 0).getPath());
		AppState.setAsRingtone(vk);
		assertRingtone("Song");
	}

	/**
	 * A local track's share dialog hides the text box; the started activity wraps an ACTION_SEND
	 * whose stream is the file's URI.
	 */
	private void assertShares(FragmentManager manager, File file) {
		View dialog = dialogView(manager, "ShareDialog");
		assertEquals(View.GONE, dialog.findViewById(R.id.editShareText).getVisibility());
		dialog.findViewById(R.id.buttonShare).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareSendsTheFileFromListAndPanel() {
		pick(list, 1, R.id.itemShare);
		assertShares(activity.getSupportFragmentManager(), new File(music, "Alpha - One.mp3"));

		play(list, 3);
		panel(R.id.itemShare);
		// The panel's dialog lives in the playback fragment's child manager, not the activity's.
		assertShares(activity.playbackFragment.getChildFragmentManager(), new File(music, "Alpha - Two.mp3"));
	}

	@Test
	public void shareOfVkTrackWithTheGroupFlagSendsEditedTextAndLink() {
		Audio vk = new Audio(7, 1, "Vk", "Song", 3, "http://127.0.0.1/7.mp3", 0);
		ShareDialog.newInstance(vk, true).show(activity.getSupportFragmentManager(), "ShareDialog");
		View dialog = dialogView(activity.getSupportFragmentManager(), "ShareDialog");
		EditText text = (EditText) dialog.findViewById(R.id.editShareText);
		// The box starts as the two names joined by an en dash; the sent text is the edited text,
		// a newline, then the track's URL.
		assertEquals("Vk – Song", text.getText().toString());
		text.setText("Listen");
		dialog.findViewById(R.id.buttonShare).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Listen\nhttp://127.0.0.1/7.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteFileFromListAsksUntilTickedAndKeepsThePlayingTrack() {
		// Plays Two; playlist item 1 is One, the track about to be deleted.
		play(list, 3);
		File one = new File(music, "Alpha - One.mp3");
		register((Audio) PlayingService.playlist.get(1));

		pick(list, 1, R.id.itemDeleteFile);
		// Ticking don't-ask-again here is why the second delete, of Four at row 0, shows no
		// SureDialog.
		TestViews.confirm(activity.getSupportFragmentManager(), true);
		assertDeletedEverywhere(one);
		assertEquals(Arrays.asList("Four", "Three", "Two", "untagged"), titles(list));
		assertEquals("Two", playingTitle());

		pick(list, 0, R.id.itemDeleteFile);
		assertNull(dialogView(activity.getSupportFragmentManager(), "SureDialog"));
		assertFalse(new File(music, "sub/Beta - Four.mp3").exists());
		assertEquals(Arrays.asList("Three", "Two", "untagged"), titles(list));
		assertEquals("Two", playingTitle());
	}

	@Test
	public void deleteFileFromPlaylistTakesTheSamePath() {
		File one = new File(music, "Alpha - One.mp3");
		// Item 1 of the track list is One; register puts it in Fav, the first row of the playlists
		// screen.
		register((Audio) ((AbstractListFragment) list).audioAdapter.getItemAt(1));
		TestViews.tapRow(TestViews.list(TestViews.openScreen(activity, MenuFragment.ITEM_PLAYLISTS)), 0);
		Fragment playlist = TestViews.screen(activity);
		assertEquals(Arrays.asList("One"), titles(playlist));

		pick(playlist, 0, R.id.itemDeleteFile);
		TestViews.confirm(activity.getSupportFragmentManager(), false);
		assertDeletedEverywhere(one);
		assertEquals(0, titles(playlist).size());
	}

	@Test
	public void deleteFileFromFoldersList() {
		File untagged = new File(music, "untagged.wav");
		Fragment folders = TestViews.openScreen(activity, MenuFragment.ITEM_FOLDERS);
		// Looks the row up by title, since the folders screen orders tracks its own way.
		int row = titles(folders).indexOf("untagged");

		pick(folders, row, R.id.itemDeleteFile);
		TestViews.confirm(activity.getSupportFragmentManager(), false);
		assertFalse(untagged.exists());
		assertEquals(0, count(DatabaseHelper.getInstance().database, "alltracks", untagged));
		assertFalse(titles(folders).contains("untagged"));
	}

	@Test
	public void deleteFileFromPanelAsksEvenAfterRotationAndPlaysTheNextTrack() {
		// Plays One, so the panel deletes the playing track and playback moves on to Three, the
		// track that followed it.
		play(list, 1);
		File one = new File(music, "Alpha - One.mp3");
		register((Audio) PlayingService.playlist.get(1));

		panel(R.id.itemDeleteFile);
		// Recreating the activity stands for a rotation; the dialog restored in the new playback
		// fragment must still delete.
		activity = Launcher.controller.recreate().get(); // rotation: the restored dialog still deletes
		list = TestViews.screen(activity);
		TestViews.confirm(activity.playbackFragment.getChildFragmentManager(), false);
		assertDeletedEverywhere(one);
		assertEquals(Arrays.asList("Four", "Three", "Two", "untagged"), titles(list));
		assertEquals("Three", playingTitle());
	}

	@Test
	public void deleteFileFromPanelWithoutAskingKeepsTheIndexOnTheLastTrack() {
		// With the preference already set no dialog is shown. Playing untagged at index 4 and
		// deleting it leaves four tracks, so the index becomes 3, which is Two.
		SettingsFragment.getPrefs(activity).edit().putBoolean("deleteFileNoAsk", true).commit();
		play(list, 4);
		panel(R.id.itemDeleteFile);
		assertFalse(new File(music, "untagged.wav").exists());
		assertEquals(3, PlayingService.currentIndex);
		assertEquals("Two", playingTitle());
	}

	@Test
	public void removeFromLibraryInPanelAndListKeepsTheFile() {
		play(list, 1);
		File one = new File(music, "Alpha - One.mp3");
		panel(R.id.itemDeleteTrack);
		assertTrue(one.exists());
		assertEquals(0, count(DatabaseHelper.getInstance().database, "alltracks", one));
		assertEquals(Arrays.asList("Four", "Three", "Two", "untagged"), titles(list));
		assertEquals("Three", playingTitle());

		// the list's row menu does the same, and the playing track stays
		File four = new File(music, "sub/Beta - Four.mp3");
		// Row 0 is Four, which is not playing, so the current track stays Three.
		pick(list, 0, R.id.itemDeleteTrack);
		assertTrue(four.exists());
		assertEquals(0, count(DatabaseHelper.getInstance().database, "alltracks", four));
		assertEquals(Arrays.asList("Three", "Two", "untagged"), titles(list));
		assertEquals("Three", playingTitle());
	}

	@Test
	public void deleteIsRefusedWhileAScanRuns() {
		// While the flag is set, each of the three delete actions only shows the please_wait
		// toast, so three toasts are counted and all five rows and the files stay.
		play(list, 1);
		BackgroundThread.running = true;
		pick(list, 0, R.id.itemDeleteFile);
		assertEquals(activity.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		panel(R.id.itemDeleteFile);
		panel(R.id.itemDeleteTrack);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(5, titles(list).size());
		assertTrue(new File(music, "sub/Beta - Four.mp3").exists());
	}

	@Test
	public void deleteInSearchResultsLeavesTheWholeListToo() {
		// The query Alpha leaves One, Three and Two; deleting row 0 removes One, and clearing the
		// query shows it is gone from the full list as well.
		EditText search = TestViews.openSearch(activity);
		search.setText("Alpha");
		assertEquals(Arrays.asList("One", "Three", "Two"), titles(list));
		pick(list, 0, R.id.itemDeleteFile);
		TestViews.confirm(activity.getSupportFragmentManager(), false);
		search.setText("");
		assertEquals(Arrays.asList("Four", "Three", "Two", "untagged"), titles(list));
	}

	@Test
	public void coverLyricsInfoAndDownloadAreOnlyInTheFullVersion() {
		play(list, 1);
		// Each item is tried from the row menu and from the panel, and toasts are reset between
		// checks so a stale toast cannot pass the next one.
		for (int item : new int[]{R.id.itemCover, R.id.itemGetLiricks, R.id.itemInfo}) {
			pick(list, 1, item);
			assertOnlyPro();
			panel(item);
			assertOnlyPro();
		}
		// Switches the panel to the action_vk menu, the one that offers the download item.
		activity.playbackFragment.updatePlaylist(activity.playbackFragment.tracks, 1, R.menu.action_vk);
		panel(R.id.itemDownload);
		assertOnlyPro();
	}

	private void assertOnlyPro() {
		assertEquals(activity.getString(R.string.only_pro), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}
}
