/*
 * Robolectric tests that drive the app through VkTest's user-step helpers, against the servers
 * Launcher starts, and check the VK track cache on disk, in its cached_tracks table and in the
 * list and playback views. Before each test, start puts the tracks and covers folders under a
 * fresh TemporaryFolder, stores the cover folder in the prefs and starts the app signed out on a
 * generated music library. Most tests sign in and play tracks through play, which waits for the
 * player's duration to learn which track loaded. They then poll with waitUntil until background
 * caching, deleting or importing has finished.
 */
package com.elvaza.StellioLite;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.AlbumArtFolders;
import com.elvaza.StellioLite.Utils.StringUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.elvaza.StellioLite.VkTest.content;
import static com.elvaza.StellioLite.VkTest.hostPage;
import static com.elvaza.StellioLite.VkTest.open;
import static com.elvaza.StellioLite.VkTest.openFriend;
import static com.elvaza.StellioLite.VkTest.rowMenu;
import static com.elvaza.StellioLite.VkTest.signIn;
import static com.elvaza.StellioLite.VkTest.titles;
import static com.elvaza.StellioLite.VkTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The track cache (streamed, offline, deleted, imported, cleared), bitrates and covers. */
@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	MainActivity activity;
	File tracks, covers;

	@Before
	public void start() throws Exception {
		tracks = temp.newFolder("tracks");
		covers = temp.newFolder("covers");
		// The cover folder is committed before the app starts, so the download in
		// coverIsDownloadedForATrackWhoseFolderHasNone lands under covers, which that test checks
		// by path prefix.
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("folderalbumart", covers.getPath()).commit();
		// startSignedOut also points the foldertracks pref at tracks, which is why cached files
		// are expected directly in that folder.
		activity = VkTest.startSignedOut(tracks, TestMedia.library(temp.newFolder("music")));
	}

	/** Signs in, opens My music and plays its first track. */
	private AbstractListFragment myMusic() throws Exception {
		signIn(activity);
		AbstractListFragment list = hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		// Row 0 is First Light, a 40-second track; the tests that call this rely on it streaming
		// into the cache.
		play(list, 0, 40);
		return list;
	}

	/**
	 * Clicks the row, runs the queued service work, then waits until the player reports the
	 * expected length in seconds; that length is how the test knows the chosen track has loaded.
	 */
	private void play(AbstractListFragment list, int position, int seconds) throws Exception {
		list.listView.performItemClick(null, position, 0);
		Launcher.runServices();
		waitUntil(() -> PlayingService.player.durationSeconds == seconds);
	}

	@Test
	public void streamedTrackIsCachedWithFileRowAndIcons() throws Exception {
		AbstractListFragment list = myMusic();
		waitUntil(() -> CacheHelper.getInstance().isCached("The Testers", "First Light"));
		File file = new File(CacheHelper.getInstance().getCachedFilePath("The Testers", "First Light"));
		assertEquals(tracks, file.getParentFile());
		// The file must hold the whole stream, 1532 × 417 = 638,844 bytes, so a partly written
		// file fails here.
		assertEquals(1532 * 417, file.length());
		// Exactly one cache row is expected for track 1001 of owner 1, the user id the sign-in
		// redirect carries.
		assertEquals(1, CacheHelper.getInstance().database.query("cached_tracks", null, "_id = 1001 AND owner_id = 1",
				null, null, null, null).getCount());
		waitUntil(() -> activity.playbackFragment.getView().findViewById(R.id.imageDownloaded).isSelected());
		View row = list.audioAdapter.getView(0, null, list.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageCached).getVisibility());
		// Row 1 was never played, so only row 0 shows the cached icon; a null convertView makes
		// getView build a fresh row for each check.
		assertEquals(View.INVISIBLE, list.audioAdapter.getView(1, null, list.listView).findViewById(R.id.imageCached).getVisibility());
	}

	@Test
	public void cachedTrackPlaysAgainWithoutTheServer() throws Exception {
		AbstractListFragment list = myMusic();
		play(list, 2, 50);
		waitUntil(() -> CacheHelper.getInstance().isCached("Quiet Room", "Morning Tea"));
		// With the VK server stopped, only already cached tracks can still play; row 1, Second
		// Wind, was never cached and must fail with an error toast.
		Launcher.vk.stop();
		list.listView.performItemClick(null, 1, 0);
		Launcher.runServices();
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error) + ": "));
		// A failed stream must leave neither a partial file nor a cache entry behind.
		assertFalse(new File(tracks, "The Testers - Second Wind.mp3").exists());
		assertFalse(CacheHelper.getInstance().isCached("The Testers", "Second Wind"));
		// After the reset, a null latest toast proves that replaying the cached row 2 raised no
		// error.
		ShadowToast.reset();
		play(list, 2, 50);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedTabDropsATrackDeletedThroughTheDialog() throws Exception {
		myMusic();
		waitUntil(() -> CacheHelper.getInstance().isCached("The Testers", "First Light"));
		Fragment host = content(activity);
		((ViewPager) host.getView().findViewById(R.id.pagerTabs)).setCurrentItem(3);
		// Page 3 of the host's pager is the Saved tab; the refresh makes it reread the cache so
		// the newly cached track appears.
		AbstractListFragment saved = hostPage(host, 3);
		saved.onRefreshStarted(saved.listView);
		waitUntil(() -> titles(saved).toString().equals("[First Light]"));
		rowMenu(saved, 0, R.id.itemDeleteCache);
		DialogFragment dialog = (DialogFragment) saved.getChildFragmentManager().findFragmentByTag("DeleteCacheDialog");
		dialog.getView().findViewById(R.id.buttonDelete).performClick();
		waitUntil(() -> titles(saved).isEmpty());
	}

	@Test
	public void cachedTrackIsDeletedThroughTheDialogThenWithoutIt() throws Exception {
		AbstractListFragment list = myMusic();
		play(list, 2, 50);
		waitUntil(() -> CacheHelper.getInstance().isCached("Quiet Room", "Morning Tea"));
		File playing = new File(CacheHelper.getInstance().getCachedFilePath("Quiet Room", "Morning Tea"));
		File first = new File(CacheHelper.getInstance().getCachedFilePath("The Testers", "First Light"));

		rowMenu(list, 2, R.id.itemDeleteCache);
		DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("DeleteCacheDialog");
		// The subtitle must start with the cached file's name, so the dialog names the file of the
		// row being deleted.
		assertTrue(((TextView) dialog.getView().findViewById(R.id.textSubTitle)).getText().toString().startsWith(playing.getName()));
		((CheckBox) dialog.getView().findViewById(R.id.checkBox)).setChecked(true);
		// The box is ticked before confirming; the second deletion below is then expected straight
		// from the row menu, with no dialog tap.
		dialog.getView().findViewById(R.id.buttonDelete).performClick();
		Launcher.idle();
		assertFalse(playing.exists());
		assertFalse(CacheHelper.getInstance().isCached("Quiet Room", "Morning Tea"));
		// Morning Tea is the playing track, so deleting its file must also clear the downloaded
		// mark in the playback view.
		assertFalse(activity.playbackFragment.getView().findViewById(R.id.imageDownloaded).isSelected());

		// Reset so the success toast checked at the end can only come from the second deletion.
		ShadowToast.reset();
		rowMenu(list, 0, R.id.itemDeleteCache);
		assertFalse(first.exists());
		assertFalse(CacheHelper.getInstance().isCached("The Testers", "First Light"));
		assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importedCacheFolderShowsInSavedTabs() throws Exception {
		File folder = StringUtils.getImportFolder();
		// The two file names each join two ids with an underscore. 1_1002 has no tags and must
		// still show as Second Wind in My music, while 2_2002 carries its own tags.
		TestMedia.mp3(new File(folder, "1_1002.mp3"), 1, null, null, null, null, 0);
		TestMedia.mp3(new File(folder, "2_2002.mp3"), 1, "City Lights", "Night Drive", null, null, 0);
		// A non-audio file in the import folder must not show up in any tab.
		TestMedia.write(new File(folder, "notes.txt"), "skip me");
		signIn(activity);
		Fragment settings = content(activity);
		// Import is first tried with the server stopped and must fail with an error toast; it
		// succeeds once the servers are back.
		Launcher.vk.stop();
		settings.getView().findViewById(R.id.prefVkImport).performClick();
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.error) + ": "));
		Launcher.startServers();
		settings.getView().findViewById(R.id.prefVkImport).performClick();
		waitUntil(() -> activity.getString(R.string.successfully).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("[Second Wind]", titles(hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 3)).toString());
		// Friend 0's Saved tab holds the tagged file, and its URL points at the imported file
		// itself.
		AbstractListFragment saved = hostPage(openFriend(activity, 0), 3);
		assertEquals("[City Lights]", titles(saved).toString());
		assertTrue(((Audio) saved.audioAdapter.getItemAt(0)).getUrl().endsWith("2_2002.mp3"));
	}

	@Test
	public void importIsOfferedOnTheFirstStartThatFindsCachedFiles() throws Exception {
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImportCacheDialog"));
		TestMedia.mp3(new File(StringUtils.getImportFolder(), "2_2002.mp3"), 1, "City Lights", "Night Drive", null, null, 0);
		// Restarting with a file in the import folder must show ImportCacheDialog, and tapping
		// Sure imports the file into the cache.
		activity = Launcher.startMain(tracks);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImportCacheDialog")).getView().findViewById(R.id.buttonSure).performClick();
		waitUntil(() -> CacheHelper.getInstance().isCached("Night Drive", "City Lights"));
		// A further start must not offer the import again once it has been done.
		assertNull(Launcher.startMain(tracks).getSupportFragmentManager().findFragmentByTag("ImportCacheDialog"));
	}

	/**
	 * The local library's first track has no cover in its folder. Playing it must fetch one into
	 * the covers folder, and loadCover must then decode it at 32×32.
	 */
	@Test
	public void coverIsDownloadedForATrackWhoseFolderHasNone() throws Exception {
		AbstractListFragment songs = (AbstractListFragment) content(activity);
		Audio one = (Audio) songs.audioAdapter.getItemAt(0);
		assertNull(AlbumArtFolders.getCoverUri(one));
		songs.listView.performItemClick(null, 0, 0);
		Launcher.runServices();
		waitUntil(() -> AlbumArtFolders.getCoverUri(one) != null);
		assertTrue(AlbumArtFolders.getCoverUri(one).startsWith("file://" + covers.getPath()));
		assertNotNull(AlbumArtFolders.loadCover(one, 32, 32, activity));
	}

	@Test
	public void negativeBitrateIsFilledFromContentLengthAndDuration() throws Exception {
		AbstractListFragment list = myMusic();
		Audio audio = (Audio) list.audioAdapter.getItemAt(1);
		// The label is taken before the bitrate is known; its later text shows the adapter updates
		// the same view once the bitrate arrives.
		TextView label = (TextView) list.audioAdapter.getView(1, null, list.listView).findViewById(R.id.textBitrate);
		waitUntil(() -> audio.getBitrate() > 0);
		// With the numbers below, 479,133 bytes × 8 / 30 s ≈ 127,769 bit/s, so the expected 127 is
		// whole kbps rounded down.
		Launcher.idle();
		// 1149 frames of 417 bytes (479133 bytes) in 30 s
		assertEquals(127, audio.getBitrate());
		assertEquals("127 kbps", label.getText().toString());
	}
}
