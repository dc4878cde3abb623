/*
 * Robolectric tests of the VK side of the app, plus the static user-step helpers that
 * TrackCacheTest also imports. Each test starts signed out through startSignedOut and signs in by
 * leading LoginActivity's WebView to a redirect. It then opens menu screens and pager tabs, taps
 * rows and popup menus, and compares what the lists show with what Launcher's VK server holds,
 * read back through ConnectionManager. The helpers never sleep: waitUntil idles Launcher and
 * advances the main looper's clock until a condition holds, and hostPage, titles and openFriend
 * build on it to wait for pages and adapters.
 */
package com.elvaza.StellioLite;

import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Activities.LoginActivity;
import com.elvaza.StellioLite.Adapters.VkTrackAdapter;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.AuthManager;
import com.elvaza.StellioLite.Fragments.AbstractListFragment;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.Vk.AlbumsVkFragment;
import com.elvaza.StellioLite.Fragments.Vk.ListPlaylistVkFragment;
import com.elvaza.StellioLite.Fragments.Vk.ListVkTracksFragment;
import com.elvaza.StellioLite.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.api.ConnectionManager;
import com.elvaza.StellioLite.api.VkAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VK sign-in, my music, friends, groups, an owner's tabs, search, resume and errors. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = startSignedOut(temp.newFolder("tracks"), temp.newFolder("music"));
	}

	/** Signed out, with the servers running and VK tracks kept in the tracks folder, starts the app on the music folder. */
	static MainActivity startSignedOut(File tracks, File music) throws Exception {
		// Logging out first makes every test begin without a VK session, whatever the shared
		// AuthManager instance held before.
		AuthManager.getInstance().logout();
		// The tracks folder is stored before the app starts, so streamed VK tracks are cached
		// there.
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("foldertracks", tracks.getPath()).commit();
		Launcher.startServers();
		MainActivity activity = Launcher.startMain(music);
		// Runs the services the start queued, so each test begins from a settled app.
		Launcher.runServices();
		return activity;
	}

	@Test
	public void signInShowsVkEntriesAndNameSignOutHidesThem() throws Exception {
		assertFalse(menuItems(activity).contains(MenuFragment.ITEM_VK_MUSIC));
		Fragment settings = signIn(activity);
		// After sign-in the VK row's title becomes the logout text and its subtitle the user's
		// name.
		waitUntil(() -> prefTexts(settings).equals(activity.getString(R.string.vk_logout) + " / Test User"));
		assertTrue(menuItems(activity).contains(MenuFragment.ITEM_VK_FRIENDS));

		settings.getView().findViewById(R.id.prefVkLogout).performClick();
		assertFalse(menuItems(activity).contains(MenuFragment.ITEM_VK_GROUPS));
		// After logout the row shows the authorization title and subtitle again.
		assertEquals(activity.getString(R.string.authorization) + " / " + activity.getString(R.string.auth_subtitle), prefTexts(settings));
	}

	@Test
	public void anErrorRedirectSignsNobodyIn() throws Exception {
		// A blank-page redirect carrying an error instead of an access token must leave the user
		// signed out and show no success toast.
		signIn(activity, "error=access_denied&user_id=1");
		assertFalse(AuthManager.getInstance().isLoggedIn());
		assertFalse(activity.getString(R.string.auth_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myMusicPlaysFromServerSharesMovesAndRemoves() throws Exception {
		signIn(activity);
		AbstractListFragment list = hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		assertEquals("[First Light, Second Wind, Morning Tea]", titles(list).toString());

		list.listView.performItemClick(null, 2, 0);
		Launcher.runServices();
		// Row 2 is the 50-second Morning Tea; waiting for that length shows it has loaded.
		waitUntil(() -> PlayingService.player.durationSeconds == 50);
		assertEquals(((Audio) list.audioAdapter.getItemAt(2)).getUrl(), activity.currentTrackPath());
		// Nothing is cached yet, so the track plays from its server URL.
		assertTrue(activity.currentTrackPath().startsWith(Launcher.vk.baseUrl));

		rowMenu(list, 0, R.id.itemShare);
		assertNotNull(list.getFragmentManager().findFragmentByTag("ShareDialog"));
		rowMenu(list, 0, R.id.itemMoveToAlbum);
		pickAlbum(list, "Workout");
		// After the move, the server's album 101 must list First Light ahead of Morning Tea.
		assertEquals("[First Light, Morning Tea]", apiTitles(1, 101));

		// Removing row 1, Second Wind, drops it from the list at once; the refresh after it proves
		// the server removed it too.
		rowMenu(list, 1, R.id.itemDislike);
		waitUntil(() -> titles(list).size() == 2);
		assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
		list.onRefreshStarted(list.listView);
		Launcher.idle();
		assertEquals("[First Light, Morning Tea]", titles(list).toString());
	}

	@Test
	public void friendsAndGroupsFilterAndOpenTheirOwnersMusic() throws Exception {
		signIn(activity);
		// Each case pairs a filter text with the music of the one owner left after filtering:
		// "bor" on friends, "jazz" on groups.
		String[][] cases = {{"bor", "[Winter Waltz]"}, {"jazz", "[Smoky Blues, Late Swing]"}};
		int[] screens = {MenuFragment.ITEM_VK_FRIENDS, MenuFragment.ITEM_VK_GROUPS};
		for (int i = 0; i < 2; i++) {
			ListView owners = TestViews.list(open(activity, screens[i]));
			// Both screens list two owners before filtering.
			waitUntil(() -> owners.getAdapter() != null && owners.getAdapter().getCount() == 2);
			search(activity, cases[i][0]);
			assertEquals(1, owners.getAdapter().getCount());
			owners.performItemClick(null, 0, 0);
			assertEquals(cases[i][1], titles(hostPage(content(activity), 0)).toString());
		}
	}

	@Test
	public void ownersTabsLoadMusicWallAlbumsAndSaved() throws Exception {
		signIn(activity);
		MyMusicHostFragment host = openFriend(activity, 0);
		Launcher.runServices();
		// Tab 0 is the owner's music, tab 1 the wall, tab 2 the albums and tab 3 the saved tracks.
		assertEquals("[Highway Song, City Lights]", titles(hostPage(host, 0)).toString());
		assertEquals("[City Lights, Winter Waltz]", titles(hostPage(host, 1)).toString());
		AbstractListFragment saved = hostPage(host, 3);
		// the opened list resumed playing its first track, which streamed into the cache
		waitUntil(() -> CacheHelper.getInstance().isCached("Anna's Band", "Highway Song"));
		saved.onRefreshStarted(saved.listView);
		waitUntil(() -> titles(saved).toString().equals("[Highway Song]"));

		// Row 1 of the music tab is City Lights; tapping it starts that track before the albums
		// tab is opened.
		hostPage(host, 0).listView.performItemClick(null, 1, 0);
		AlbumsVkFragment albums = (AlbumsVkFragment) page(host, 2);
		waitUntil(() -> albums.listView.getAdapter() != null && albums.listView.getAdapter().getCount() == 1);
		albums.listView.performItemClick(null, 0, 0);
		assertTrue(content(activity) instanceof ListPlaylistVkFragment);
		assertEquals("[Highway Song]", titles((AbstractListFragment) content(activity)).toString());
		// the album's track plays, and after a restart the album comes back from its owner
		((AbstractListFragment) content(activity)).listView.performItemClick(null, 0, 0);
		// After the restart, playFromService must restore the album's one-track list rather than
		// the owner's two-track music.
		activity = Launcher.startMain(temp.getRoot());
		activity.playFromService();
		Launcher.runServices();
		waitUntil(() -> PlayingService.playlist != null);
		assertEquals("[Highway Song]", TestViews.titles(PlayingService.playlist).toString());
	}

	@Test
	public void friendsTrackAddsToMyMusicAndToAnAlbum() throws Exception {
		signIn(activity);
		AbstractListFragment list = hostPage(openFriend(activity, 0), 0);
		rowMenu(list, 1, R.id.itemLike);
		// apiTitles(0, 0) reads owner 1's tracks outside any album, where the liked track must now
		// appear.
		waitUntil(() -> apiTitles(0, 0).contains("City Lights"));
		assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());

		rowMenu(list, 0, R.id.itemToPlaylistFast);
		pickAlbum(list, "Favourites");
		// Album 100 is expected to list the added Highway Song ahead of First Light.
		assertEquals("[Highway Song, First Light]", apiTitles(1, 100));
		AbstractListFragment mine = hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		// My music lists the two added tracks first, the latest one on top, ahead of the original
		// three.
		assertEquals("[Highway Song, City Lights, First Light, Second Wind, Morning Tea]", titles(mine).toString());
		// the closed friend's list leaves no bitrate threads of its own running: the lists share them
		Field pool = VkTrackAdapter.class.getDeclaredField("executor");
		pool.setAccessible(true);
		// The private executor field is read by reflection, and both adapters must hold the very
		// same object.
		assertSame(pool.get(list.audioAdapter), pool.get(mine.audioAdapter));
	}

	@Test
	public void searchBoxSearchesVkAndTheResultsPlay() throws Exception {
		signIn(activity);
		hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		search(activity, "blue");
		// Typing only fills the box; the IME search action is what runs the VK search and opens
		// the results list.
		TestViews.searchBox(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AbstractListFragment results = (AbstractListFragment) content(activity);
		assertTrue(results instanceof ListVkTracksFragment);
		assertEquals("[Smoky Blues, Late Swing]", titles(results).toString());
		results.listView.performItemClick(null, 1, 0);
		Launcher.runServices();
		// Row 1, Late Swing, must stream from a server path ending in /audio/4002.mp3.
		assertTrue(activity.currentTrackPath().endsWith("/audio/4002.mp3"));
	}

	@Test
	public void lastVkListAndTrackComeBackAfterARestart() throws Exception {
		signIn(activity);
		AbstractListFragment list = hostPage(openFriend(activity, 0), 0);
		list.listView.performItemClick(null, 1, 0);
		Launcher.runServices();
		// The last title in the app prefs is the saved playback state the restart below is
		// expected to resume.
		waitUntil(() -> "City Lights".equals(SettingsFragment.getAppPrefs().getString("last_title", null)));

		// a file added to the music folder makes a scan run at the restart; it queues nothing over the saved list
		TestMedia.mp3(new File(temp.getRoot(), "music/One.mp3"), 3, "One", "Alpha", "First", "Rock", 1);
		activity = Launcher.startMain(new File(temp.getRoot(), "music"));
		activity.playbackFragment.getView().findViewById(R.id.imagePlay).performClick();
		Launcher.runServices();
		waitUntil(() -> PlayingService.playlist != null);
		// The restored list is the friend's two tracks with City Lights current, so the restart's
		// scan queued nothing over it.
		assertEquals("City Lights", ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTitle());
		assertEquals(2, PlayingService.playlist.size());
		waitUntil(() -> TestViews.shownTexts(activity.playbackFragment.getView()).contains("City Lights"));
	}

	@Test
	public void errorsShowInTheListAndAToastEmptyShowsNothingFound() throws Exception {
		signIn(activity);
		// With the server stopped, loading friends must fail with the error text in the list and
		// an error toast.
		Launcher.vk.stop();
		Fragment friends = open(activity, MenuFragment.ITEM_VK_FRIENDS);
		waitUntil(() -> TestViews.shownTexts(friends.getView()).contains(activity.getString(R.string.error)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error) + ": "));

		Launcher.startServers();
		// A bad token still reaches the server, whose own error message the list must show.
		AuthManager.getInstance().login("wrong-token", 1);
		AbstractListFragment mine = hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		assertTrue(TestViews.shownTexts(mine.getView()).contains("User authorization failed: invalid access_token"));

		// With the valid token back, a search that matches nothing must show nothing_found rather
		// than an error.
		AuthManager.getInstance().login(Launcher.vk.token, 1);
		hostPage(open(activity, MenuFragment.ITEM_VK_MUSIC), 0);
		search(activity, "no such song");
		TestViews.searchBox(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AbstractListFragment results = (AbstractListFragment) content(activity);
		waitUntil(() -> TestViews.shownTexts(results.getView()).contains(activity.getString(R.string.nothing_found)));
	}

	// --- the steps a user takes ---

	static Fragment signIn(MainActivity activity) throws Exception {
		// Uses the server's token with user id 1, the owner id under which the tests read the
		// user's own tracks.
		return signIn(activity, "access_token=" + Launcher.vk.token + "&user_id=1");
	}

	/**
	 * Opens Settings from the menu and taps its VK row; the sign-in page, which lets other pages
	 * load, is sent to the blank page with the given fragment and its result goes back to the menu.
	 */
	static Fragment signIn(MainActivity activity, String redirect) throws Exception {
		Fragment settings = open(activity, MenuFragment.ITEM_SETTINGS);
		settings.getView().findViewById(R.id.prefVkLogout).performClick();
		// The VK row starts LoginActivity for a result; the shadow hands back that request so the
		// test can build and answer it by hand.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.vkontakteview);
		// The authorize URL is not intercepted, so the WebView loads it and LoginActivity stays
		// open.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, VkAuth.getAuthorizeUrl()));
		assertFalse(login.isFinishing());
		// The redirect to the blank page carries its result after '#'; intercepting it finishes
		// LoginActivity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.com/blank.html#" + redirect);
		assertTrue(login.isFinishing());
		// The login's result code and intent are delivered to MainActivity as the answer to its
		// request, then idling lets it act on them.
		shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Launcher.idle();
		return settings;
	}

	/** Title and subtitle of Settings' VK row. */
	private static String prefTexts(Fragment settings) {
		// The row's first child is a ViewGroup whose first two children are the title and subtitle
		// TextViews.
		ViewGroup texts = (ViewGroup) ((ViewGroup) settings.getView().findViewById(R.id.prefVkLogout)).getChildAt(0);
		return ((TextView) texts.getChildAt(0)).getText() + " / " + ((TextView) texts.getChildAt(1)).getText();
	}

	static List<Integer> menuItems(MainActivity activity) {
		ListView menu = (ListView) activity.menuFragment.getView().findViewById(R.id.listMenu);
		List<Integer> items = new ArrayList<Integer>();
		// The menu adapter's items are the Integer item ids, matched against the MenuFragment
		// constants.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add((Integer) menu.getAdapter().getItem(i));
		return items;
	}

	/** Opens the menu's entry for the item, wherever sign-in has put its row. */
	static Fragment open(MainActivity activity, int item) {
		// Rows shift when sign-in adds or removes VK entries, so the position is looked up on each
		// call; indexOf gives -1 for an item not shown.
		return TestViews.openScreen(activity, menuItems(activity).indexOf(item));
	}

	static Fragment content(MainActivity activity) {
		// Idling first lets pending fragment transactions commit, so the screen read is the one
		// just opened.
		Launcher.idle();
		return TestViews.screen(activity);
	}

	static MyMusicHostFragment openFriend(MainActivity activity, int position) throws Exception {
		ListView list = TestViews.list(open(activity, MenuFragment.ITEM_VK_FRIENDS));
		// The friends list loads in the background, so the click waits until the row at position
		// exists.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		list.performItemClick(null, position, 0);
		return (MyMusicHostFragment) content(activity);
	}

	private static Fragment page(Fragment host, int position) {
		// Looks a tab up by the tag FragmentPagerAdapter gives its pages, android:switcher:<pager
		// id>:<position>; it is null until the pager has created that page.
		return host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + position);
	}

	/** A track list page of the host, once it has loaded. */
	static AbstractListFragment hostPage(Fragment host, int position) throws Exception {
		// Waits first for the page to exist, then for a track list or an "Error" text, so callers
		// get a list that either loaded or failed.
		waitUntil(() -> page(host, position) != null);
		AbstractListFragment list = (AbstractListFragment) page(host, position);
		waitUntil(() -> list.audioList != null || TestViews.shownTexts(list.getView()).contains("Error"));
		return list;
	}

	static List<String> titles(AbstractListFragment list) throws Exception {
		// The adapter is set only once loading is done, so titles waits for it before reading
		// rows.
		waitUntil(() -> list.audioAdapter != null);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.audioAdapter.getCount(); i++) titles.add(((Audio) list.audioAdapter.getItemAt(i)).getTitle());
		return titles;
	}

	/** Taps the row's dots and the popup menu's item. */
	static void rowMenu(AbstractListFragment list, int position, int itemId) {
		// A fresh row view is built with a null convertView so its dots can be clicked; TestViews
		// then picks the item from the popup that opened.
		list.audioAdapter.getView(position, null, list.listView).findViewById(R.id.imageDots).performClick();
		TestViews.pickFromPopup(itemId);
	}

	/** Taps the album in ToVkPlaylistDialog and waits for the toast. */
	private static void pickAlbum(AbstractListFragment list, String title) throws Exception {
		DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("ToVkPlaylistDialog");
		ListView albums = (ListView) dialog.getView().findViewById(android.R.id.list);
		waitUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
		// Resetting before the tap lets the final wait see only the toast this pick raises.
		ShadowToast.reset();
		for (int i = 0; i < albums.getAdapter().getCount(); i++)
			if (TestViews.shownTexts(albums.getAdapter().getView(i, null, albums)).contains(title)) albums.performItemClick(null, i, 0);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** Taps the action bar's search item and types the text. */
	static void search(MainActivity activity, String text) {
		TestViews.openSearch(activity).setText(text);
		Launcher.idle();
	}

	/** Titles of one owner's tracks (0 = me) or album as the server now has them. */
	private static String apiTitles(long ownerId, long albumId) throws Exception {
		List<String> titles = new ArrayList<String>();
		// Owner 0 stands for the signed-in user, whose id is 1 in every sign-in these tests make;
		// albumId is passed through as is.
		for (Audio audio : ConnectionManager.getInstance().getAudios(ownerId == 0 ? 1 : ownerId, albumId)) titles.add(audio.getTitle());
		return titles.toString();
	}

	static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times, each time idling Launcher and moving the main looper's clock on
		// by 100 ms, about 20 simulated seconds in all; a condition already true skips the loop.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Launcher.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The condition is checked once more, so a timeout fails with "timed out" instead of
		// returning silently.
		assertTrue("timed out", done.call());
	}
}
