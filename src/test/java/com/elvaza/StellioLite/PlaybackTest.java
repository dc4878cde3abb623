/*
 * Drives PlayingService through the real BASS audio engine under Robolectric and checks playback
 * through the bottom panel, the notification, the lock screen, the home-screen widget and system
 * broadcasts. The helpers run queued service intents and the main looper in 50 ms steps while real
 * time passes, because the engine decodes on its own threads; a new track is detected by a change
 * of PlayingService.player.channel. The service state lives in static fields, so setUp resets them
 * and tearDown destroys every service to stand for the end of the process. Several tests call
 * tearDown in the middle to check what survives a restart through saved preferences.
 */
package com.elvaza.StellioLite;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.StellioLite.Activities.LockScreenActivity;
import com.elvaza.StellioLite.Adapters.TrackListAdapter;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.CachedBitmap;
import com.elvaza.StellioLite.Fragments.MenuFragment;
import com.elvaza.StellioLite.Fragments.PlaybackFragment;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Services.HeadsetMiniService;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Widgets.PlayerWidget4x1;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the service, the panel, notification, lock screen, widget and system events. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * A fresh folder per test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by start() or startWithCueSheet(); resumesAfterRestart and the restart steps launch the
	 * app again on the same folder.
	 */
	private File music;

	@Before
	public void setUp() throws Exception {
		Launcher.startServers();
		// These flags are static and outlive a test, so each test starts with shuffle, repeat and
		// foreground off.
		PlayingService.shuffle = PlayingService.loop = PlayingService.foreground = false;
		PlayingService.setSleepTimer(519815);
		// Without crossfade a 3 s track plays to its end (with it, completion comes 1.5 s early).
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("crossfadeonchange", false).commit();
	}

	@After
	public void tearDown() {
		// Destroying every service and clearing the map stands for the process ending; tests call
		// this mid-test to check what a restart restores.
		for (Service service : Launcher.services.values()) service.onDestroy();
		Launcher.services.clear();
		// One test turns colour extraction off, so it is switched back on for the tests that
		// follow.
		PlaybackFragment.averageColor = true;
	}

	// --- helpers -----------------------------------------------------------------------------

	private MainActivity start() throws Exception {
		// Each call makes a new "music" folder, so this helper can run only once per test.
		music = TestMedia.library(temp.newFolder("music"));
		MainActivity a = Launcher.startMain(music);
		Launcher.runServices();
		return a;
	}

	/** Runs queued service intents and the main looper (with its clock) for about ms. */
	private static void pump(int ms) {
		// Each 50 ms step delivers queued intents, moves the looper clock 50 ms and sleeps 50 ms
		// of real time so the engine advances too; pump(300) is six steps. An interrupt ends the
		// loop early.
		for (int t = 0; t < ms; t += 50) {
			Launcher.runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		}
		// Delivers intents posted during the last step.
		Launcher.runServices();
	}

	private static void waitFor(String what, BooleanSupplier done) {
		// Gives up after at most 100 pumps of 50 ms, about five seconds, and then fails with the
		// given message.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) pump(50);
		assertTrue(what, done.getAsBoolean());
	}

	/** Waits until the service has opened a new channel and its broadcasts have reached the screens. */
	private static void waitLoaded(int oldChannel) {
		// A different channel handle means the service opened a new track; the extra pump lets its
		// broadcasts reach the views.
		waitFor("track loaded", () -> PlayingService.player.channel != oldChannel);
		pump(300);
	}

	private static ListView list(MainActivity a) {
		return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(android.R.id.list);
	}

	private static TrackListAdapter adapter(MainActivity a) {
		ListAdapter adapter = list(a).getAdapter();
		// The list may be wrapped in a HeaderViewListAdapter when it has headers, so the
		// TrackListAdapter is unwrapped first.
		return (TrackListAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	private static int row(MainActivity a, String title) {
		// Looks the title up in the adapter's items rather than by a fixed index, so a different
		// sort order cannot pick the wrong row.
		for (int i = 0; i < adapter(a).items.size(); i++)
			if (((Audio) adapter(a).items.get(i)).getTitle().equals(title)) return i;
		throw new AssertionError(title + " not listed");
	}

	/** Taps the row of the track in the list on screen and waits until the service plays it. */
	private static PlayingService play(MainActivity a, String title) {
		// Read before the click, so waitLoaded can see the channel change.
		int channel = PlayingService.player.channel;
		list(a).performItemClick(null, row(a, title), 0);
		waitLoaded(channel);
		// The running service instance, which the notification tests inspect.
		return (PlayingService) Launcher.services.get(PlayingService.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String title() {
		// Fails if the service has no playlist yet.
		return ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTitle();
	}

	private static void touch(View view) {
		// Transport buttons react to touch events, so a down followed by an up stands for a tap;
		// hold keeps the down pressed longer.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Holds the button down until done, then lets it go. */
	private static void hold(View button, String what, BooleanSupplier done) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(what, done);
		// The up is sent only after the condition holds, so the hold lasts as long as the service
		// needs.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		pump(300);
	}

	/** A quick horizontal swipe of a finger across the view, between fractions of its width. */
	private static void swipe(View view, float from, float to) {
		// Sends six events 10 ms apart (down, four moves, up) with x stepping evenly; on a width
		// of 100 from 0.8 to 0.1 that is 80, 66, 52, 38, 24, 10, a quick fling.
		int w = view.getWidth(), y = view.getHeight() / 2;
		for (int i = 0; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 5), y, 0));
	}

	/** The drawable the list row shows for its state (icon_play on the playing row). */
	private static int rowIcon(MainActivity a, int position) {
		View row = adapter(a).getView(position, null, list(a));
		// Reports which resource the row's picture was built from.
		return shadowOf(((ImageView) row.findViewById(R.id.imagePicture)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a button of a notification or widget layout the way the host shows it. */
	private static void click(RemoteViews views, int id) {
		// Inflating the RemoteViews gives real views whose clicks fire their pending intents, as
		// the host's would.
		View shown = views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		shown.findViewById(id).performClick();
	}

	// --- jobs (rows of the all-songs list: Four, One, Three, Two, untagged) -------------------

	@Test
	public void playsListFromTrackScreenAndPanelFollows() throws Exception {
		MainActivity a = start();
		// The all-songs list is sorted by title: Four, One, Three, Two, untagged.
		play(a, "Two");
		View panel = a.playbackFragment.getView();

		assertTrue(PlayingService.playing);
		assertEquals("Two", title());
		assertEquals("Two", text(panel, R.id.textTitle));
		assertEquals("Alpha", text(panel, R.id.textArtist));
		// The test files are three-second tracks at 44100 Hz; the bitrate may read 128 or 129
		// kbps.
		assertEquals("0:03", text(panel, R.id.textDuration));
		assertEquals("44100Hz", text(panel, R.id.textSampleRate));
		assertTrue(text(panel, R.id.textBitrate), text(panel, R.id.textBitrate).matches("12[89] kbps"));
		assertTrue(panel.findViewById(R.id.imagePlay).isSelected());
		assertEquals(R.drawable.icon_play, rowIcon(a, row(a, "Two")));

		// The play button toggles, so a second press pauses and unselects it.
		panel.findViewById(R.id.imagePlay).performClick();
		pump(300);
		assertFalse(PlayingService.playing);
		assertFalse(panel.findViewById(R.id.imagePlay).isSelected());
	}

	@Test
	public void transportWrapsShufflesRepeatsSeeksAndEndsTracks() throws Exception {
		MainActivity a = start();
		play(a, "One");
		View panel = a.playbackFragment.getView();
		SeekBar seekBar = (SeekBar) panel.findViewById(R.id.seek_bar);
		SharedPreferences prefs = SettingsFragment.getPrefs(a);

		int channel = PlayingService.player.channel;
		// From One (index 1), previous gives Four (index 0); a second previous wraps to untagged
		// (index 4), and next wraps back to Four.
		touch(panel.findViewById(R.id.imagePrevious));
		waitLoaded(channel);
		assertEquals("Four", title());
		channel = PlayingService.player.channel;
		touch(panel.findViewById(R.id.imagePrevious));
		waitLoaded(channel);
		assertEquals("untagged", title());
		assertEquals(R.drawable.icon_play, rowIcon(a, 4));
		channel = PlayingService.player.channel;
		touch(panel.findViewById(R.id.imageNext));
		waitLoaded(channel);
		assertEquals("Four", title());
		assertEquals("Four", text(panel, R.id.textTitle));

		// shuffle: next draws another track, previous walks the history back
		touch(panel.findViewById(R.id.imageShuffle));
		// Turning shuffle on is saved as shuffle_save, so a restart keeps it.
		assertTrue(PlayingService.shuffle);
		assertTrue(prefs.getBoolean("shuffle_save", false));
		channel = PlayingService.player.channel;
		touch(panel.findViewById(R.id.imageNext));
		waitLoaded(channel);
		// Under shuffle, next draws a different track and previous returns to Four through the
		// history.
		assertFalse("Four".equals(title()));
		channel = PlayingService.player.channel;
		touch(panel.findViewById(R.id.imagePrevious));
		waitLoaded(channel);
		assertEquals("Four", title());
		touch(panel.findViewById(R.id.imageShuffle));
		assertFalse(prefs.getBoolean("shuffle_save", true));

		// seek bar: 70..1070 over the track
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 760, true);
		// seekTo and the bar share the range 70..1070 over the track, so 760 on a three-second
		// track is (760-70)/1000*3 = 2.07, read as second 2.
		assertEquals(2, PlayingService.getPlaybackPosition());

		// repeat: the end of the track starts it again
		touch(panel.findViewById(R.id.imageLoop));
		assertTrue(prefs.getBoolean("loop_save", false));
		channel = PlayingService.player.channel;
		// No seek is needed: from second 2 the track ends within about a second, and repeat
		// reloads Four.
		waitLoaded(channel);
		assertEquals("Four", title());

		touch(panel.findViewById(R.id.imageLoop));
		assertFalse(PlayingService.loop);
		// With repeat off, (900-70)/1000*3 is about 2.5 s, so the track ends and the next one,
		// One, plays.
		PlayingService.seekTo(900);
		channel = PlayingService.player.channel;
		waitLoaded(channel);
		assertEquals("One", title());
		assertTrue(PlayingService.playing);

		// held next seeks 3 s on (paused at 0:00, to the end); held previous at 0:02 goes back one track
		panel.findViewById(R.id.imagePlay).performClick();
		pump(600);
		// Progress 70 is the start of the track; holding next on the paused track seeks forward
		// until it reaches second 3, its end.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 70, true);
		hold(panel.findViewById(R.id.imageNext), "held next", () -> PlayingService.getPlaybackPosition() == 3);
		assertEquals("One", title());
		assertEquals("0:03", text(panel, R.id.textElapsed));
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 760, true);
		// At second 2, holding previous changes the track once, and the extra pump shows that a
		// longer hold does not skip again.
		hold(panel.findViewById(R.id.imagePrevious), "held previous", () -> "Four".equals(title()));
		pump(600);
		assertEquals("once per hold", "Four", title());

		// a swipe of the cover pager plays the page it lands on
		channel = PlayingService.player.channel;
		// A leftward swipe of the cover pager lands on the next page, and the service plays that
		// track.
		swipe(panel.findViewById(R.id.viewPager), 0.8f, 0.1f);
		waitLoaded(channel);
		assertEquals("One", title());
		assertEquals("One", text(panel, R.id.textTitle));
	}

	@Test
	public void draggingTheExpandedPagerBlendsPagesWithoutExtractedColours() throws Exception {
		// covers loaded while average colour was off keep no colours of their own; expanding the panel then
		// drags the pager by 0, and a swipe changes the track
		PlaybackFragment.averageColor = false;
		music = TestMedia.library(temp.newFolder("music"));
		TestMedia.png(new File(music, "cover.png"));
		MainActivity a = Launcher.startMain(music);
		Launcher.runServices();
		play(a, "Two");
		// Paused so the track does not end while covers load.
		a.playbackFragment.getView().findViewById(R.id.imagePlay).performClick();
		waitFor("covers", () -> a.playbackFragment.colorCache.get(3) != null && ((CachedBitmap) a.playbackFragment.colorCache.get(3)).bitmap != null);
		assertNull(((CachedBitmap) a.playbackFragment.colorCache.get(3)).colors);
		PlaybackFragment.averageColor = true;
		// Expanding the panel with extraction back on must blend pages that have no colours; from
		// Two, the swipe plays the next track, untagged.
		a.slidingLayout.expandPane();
		pump(600);
		int channel = PlayingService.player.channel;
		swipe(a.playbackFragment.getView().findViewById(R.id.viewPager), 0.8f, 0.1f);
		waitLoaded(channel);
		assertEquals("untagged", title());
	}

	/** The cue sheet splits a 12 s WAV into Intro 0-4, Middle 4-8 and the open-ended Outro 8-. */
	private MainActivity startWithCueSheet() throws Exception {
		music = TestMedia.library(temp.newFolder("music"));
		// A twelve-second WAV with no tags, split by the cue sheet below.
		TestMedia.wav(new File(music, "live/Live.wav"), 12, null, null, null, null, 0);
		TestMedia.write(new File(music, "live/Live.cue"), "PERFORMER \"Gamma\"\nTITLE \"Live\"\nFILE \"Live.wav\" WAVE\n"
				+ "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
				+ "  TRACK 02 AUDIO\n    TITLE \"Middle\"\n    INDEX 01 00:04:00\n"
				+ "  TRACK 03 AUDIO\n    TITLE \"Outro\"\n    INDEX 01 00:08:00\n");
		MainActivity a = Launcher.startMain(music);
		Launcher.runServices();
		return a;
	}

	@Test
	public void cueTracksPlayTheirSegment() throws Exception {
		MainActivity a = startWithCueSheet();
		play(a, "Middle");
		View panel = a.playbackFragment.getView();
		// Middle runs from 4 to 8 s, so it shows a length of 0:04 and starts at file second 4 or
		// later.
		assertEquals("0:04", text(panel, R.id.textDuration));
		assertTrue(PlayingService.player.getPositionSeconds() >= 4);
		panel.findViewById(R.id.imagePlay).performClick();
		pump(600);

		// On the 4 s segment, (570-70)/1000*4 = 2 s past its start, which is file second 6 and
		// segment position 2.
		PlayingService.seekTo(570);
		assertEquals(6, PlayingService.player.getPositionSeconds());
		assertEquals(2, PlayingService.getPlaybackPosition());
		PlayingService.seekTo(10);
		// Progress 10 is below the bar's 70, so the position is clamped to the segment's start.
		assertEquals("below the bar's minimum: the segment's start", 4, PlayingService.player.getPositionSeconds());

		// the last segment is open-ended: with crossfade it completes 1.5 s before the file's end
		RuntimeEnvironment.getApplication().startService(new Intent("Stellio.SettingsChanged").setClass(a, PlayingService.class)
				.putExtra("Stellio.Key", "crossfadeonchange").putExtra("Stellio.SettingsValue", true));
		play(a, "Outro");
		assertEquals("not before its end", "Outro", title());
		assertEquals("0:04", text(panel, R.id.textDuration));
		// (800-70)/1000*4 is about 2.9 s, so file second 10.9, already past the point 1.5 s before
		// the 12 s end, so the segment completes and another track loads.
		PlayingService.seekTo(800);
		int channel = PlayingService.player.channel;
		waitLoaded(channel);
		assertFalse("Outro".equals(title()));
	}

	@Test
	public void resumesLastListAtSavedSecondAfterRestart() throws Exception {
		MainActivity a = startWithCueSheet();
		play(a, "Middle");
		a.playbackFragment.getView().findViewById(R.id.imagePlay).performClick();
		pump(600);
		PlayingService.seekTo(570);
		a.sendServiceAction("StellioLite.Close");
		pump(300);
		// Closing saves the segment-relative second, 2, not the file's second 6.
		assertEquals(2, SettingsFragment.getPrefs(a).getInt("Stellio.CurTime", 0));

		// the process ends: the service goes, the static playlist with it
		tearDown();
		// The playlist is static, so tearDown alone does not clear it; the null shows that the
		// service's destruction dropped it.
		assertNull(PlayingService.playlist);
		int channel = PlayingService.player.channel;
		a.startService(new Intent("StellioLite.Play").setClass(a, PlayingService.class));
		waitLoaded(channel);
		assertEquals("Middle", title());
		assertTrue(PlayingService.playing);
		int second = PlayingService.player.getPositionSeconds();
		// On resume, the saved 2 s plus Middle's start of 4 gives 6; 7 allows for timing, and 10
		// would mean the start was added twice.
		assertTrue("resumed at " + second + ", the cue start added once", second == 6 || second == 7);

		a.playFromService();
		pump(600);
		// A new activity on the running service shows the current track in its panel.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		pump(300);
		assertEquals("Middle", text(again.playbackFragment.getView(), R.id.textTitle));

		// a new start, with a file added so that a scan runs: the panel holds the saved track and its play resumes it
		tearDown();
		// New files make the startup scan run, and that scan must not queue a playlist.
		TestMedia.mp3(new File(music, "new/Zeta - Zulu.mp3"), 3, "Zulu", "Zeta", "Last", "Pop", 1);
		TestMedia.mp3(new File(music, "sub/deep/Beta - Six.mp3"), 3, "Six", "Beta", "Only", "Jazz", 2);
		MainActivity b = Launcher.startMain(music);
		View panel = b.playbackFragment.getView();
		assertNull("the scan queued nothing", PlayingService.playlist);
		assertEquals("Middle", text(panel, R.id.textTitle));
		assertEquals("Gamma", text(panel, R.id.textArtist));
		channel = PlayingService.player.channel;
		// The play button loads the saved list and resumes it at the saved second.
		panel.findViewById(R.id.imagePlay).performClick();
		waitLoaded(channel);
		assertEquals("Middle", title());
		assertTrue(PlayingService.playing);
		second = PlayingService.player.getPositionSeconds();
		assertTrue("resumed at " + second, second == 6 || second == 7);

		// a searched list comes back as searched, a searched folder too
		TestViews.openSearch(b).setText("out");
		play(b, "Outro");
		String of = " " + b.getString(R.string.of) + " ";
		// In the searched list Outro is 1 of 1, and it resumes at 8 + 2 = file second 10.
		b = resumesAfterRestart(b, "Outro", "1" + of + "1", 10);
		TestViews.openScreen(b, MenuFragment.ITEM_FOLDERS);
		TestViews.openSearch(b).setText("two");
		TestViews.tapRow(TestViews.list(b), TestViews.rows(TestViews.list(b)).indexOf("Two|Alpha"));
		waitFor("folder track", () -> PlayingService.playing);
		// Two is a plain three-second file: (570-70)/1000*3 = 1.5, read as second 1.
		b = resumesAfterRestart(b, "Two", "1" + of + "1", 1);

		// a search closed before the app closed, after the track played a moment: the whole list, at the track that played
		TestViews.openSearch(b).setText("out");
		play(b, "Outro");
		pump(600);
		// The first back collapses the panel and the second closes the search, so the queue
		// becomes the full list of ten.
		b.onBackPressed();
		pump(300);
		assertFalse("the first back collapses the panel", b.slidingLayout.isExpanded());
		b.onBackPressed();
		pump(300);
		assertEquals("the search closed", 10, PlayingService.playlist.size());
		String count = (PlayingService.currentIndex + 1) + of + PlayingService.playlist.size();
		b = resumesAfterRestart(b, "Outro", count, 10);

		// a folder's Play all comes back with its subfolder's tracks
		TestViews.openScreen(b, MenuFragment.ITEM_FOLDERS);
		// Play all on sub, now with three tracks including the nested Six; two nexts reach Six, 3
		// of 3, resumed at second 1.
		TestViews.pickFromRowMenu(TestViews.list(b), TestViews.rows(TestViews.list(b)).indexOf("sub|" + b.getString(R.string.tracks) + ": 3"), R.id.itemPlayAll);
		Launcher.runServices();
		for (int i = 0; i < 2; i++) {
			channel = PlayingService.player.channel;
			touch(b.playbackFragment.getView().findViewById(R.id.imageNext));
			waitLoaded(channel);
		}
		resumesAfterRestart(b, "Six", "3" + of + "3", 1);
	}

	/** Pauses, seeks to the middle, closes and starts anew: the panel shows the track at count, and play resumes it at second. */
	private MainActivity resumesAfterRestart(MainActivity a, String title, String count, int second) {
		// Pauses first so the seek and the saved second are not moved by playback before the
		// close.
		a.playbackFragment.getView().findViewById(R.id.imagePlay).performClick();
		pump(600);
		PlayingService.seekTo(570);
		a.sendServiceAction("StellioLite.Close");
		pump(300);
		tearDown();
		MainActivity b = Launcher.startMain(music);
		View panel = b.playbackFragment.getView();
		assertEquals(title, text(panel, R.id.textTitle));
		assertEquals(count, text(panel, R.id.textCount));
		int channel = PlayingService.player.channel;
		panel.findViewById(R.id.imagePlay).performClick();
		waitLoaded(channel);
		assertEquals(title, title());
		int at = PlayingService.player.getPositionSeconds();
		// Accepts one second more, since playback may advance before the position is read.
		assertTrue("resumed at " + at, at == second || at == second + 1);
		return b;
	}

	@Test
	public void notificationButtonsReachServiceAndCloseStopsAfterFade() throws Exception {
		MainActivity a = start();
		PlayingService service = play(a, "One");
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The service keeps one fixed id for its foreground notification.
		assertEquals(795, shadowOf(service).getLastForegroundNotificationId());
		View big = notification.bigContentView.apply(a, new FrameLayout(a));
		assertEquals("One", text(big, R.id.notifTitle));
		assertEquals("Alpha", text(big, R.id.notifArtist));
		// The count shows the position in the queue as n/total: One is the second of five.
		assertEquals("2/5", text(big, R.id.textNotifCount));

		int channel = PlayingService.player.channel;
		// From One, next plays Three; the service posts a new notification with the new title.
		click(notification.contentView, R.id.notifNext);
		waitLoaded(channel);
		assertEquals("Three", title());
		notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Three", text(notification.contentView.apply(a, new FrameLayout(a)), R.id.notifTitle));

		click(notification.contentView, R.id.notifPrevious);
		waitFor("previous", () -> "One".equals(title()));
		// The notification is read again after each action because the service replaces it.
		click(shadowOf(service).getLastForegroundNotification().contentView, R.id.notifPlay);
		pump(100);
		assertFalse(PlayingService.playing);
		click(shadowOf(service).getLastForegroundNotification().contentView, R.id.notifPlay);
		pump(100);
		assertTrue(PlayingService.playing);

		channel = PlayingService.player.channel;
		click(shadowOf(service).getLastForegroundNotification().contentView, R.id.notifClose);
		pump(100);
		assertFalse(PlayingService.playing);
		// Close drops the foreground notification at once, but the channel is still valid while it
		// fades out.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue("the fade is still heard", BASS.BASS_ChannelGetLength(channel, 0) > 0);
		pump(2000);
		// BASS returns -1 for the length of a handle that has been freed.
		assertEquals("then the engine is freed", -1, BASS.BASS_ChannelGetLength(channel, 0));
	}

	@Test
	public void lockScreenOpensOnScreenOffAndControlsPlayback() throws Exception {
		MainActivity a = start();
		play(a, "One");
		a.playFromService();
		pump(600);
		// Turning the screen off makes the service start the lock-screen activity, which is built
		// here from that intent.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pump(100);
		Intent shown = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
		View root = lock.getWindow().getDecorView();
		assertEquals("One", text(root, R.id.textTitle));
		assertEquals("Alpha", text(root, R.id.textArtist));
		assertTrue(text(root, R.id.textTime).matches("\\d\\d:\\d\\d"));
		assertFalse(root.findViewById(R.id.imageCPlay).isSelected());

		int channel = PlayingService.player.channel;
		root.findViewById(R.id.imageCNext).performClick();
		waitLoaded(channel);
		assertEquals("Three", text(root, R.id.textTitle));
		// With onlongvolume on, a long press of volume down plays the previous track, here Three
		// back to One.
		SettingsFragment.getPrefs(a).edit().putBoolean("onlongvolume", true).commit();
		channel = PlayingService.player.channel;
		lock.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitLoaded(channel);
		assertEquals("One", text(root, R.id.textTitle));
		channel = PlayingService.player.channel;
		// A left fling on the lock screen plays the next track and a right fling the previous one.
		swipe(root.findViewById(R.id.rootRelative), 0.8f, 0.1f);
		waitLoaded(channel);
		assertEquals("fling left: next", "Three", text(root, R.id.textTitle));
		channel = PlayingService.player.channel;
		swipe(root.findViewById(R.id.rootRelative), 0.1f, 0.8f);
		waitLoaded(channel);
		assertEquals("fling right: previous", "One", text(root, R.id.textTitle));
		root.findViewById(R.id.imageCPlay).performClick();
		pump(300);
		assertTrue(PlayingService.playing);
		assertTrue(root.findViewById(R.id.imageCPlay).isSelected());

		// With the lockscreen preference off, turning the screen off starts nothing.
		SettingsFragment.getPrefs(a).edit().putBoolean("lockscreen", false).commit();
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pump(100);
		assertNull(shadowOf(a.getApplication()).getNextStartedActivity());
	}

	@Test
	public void widgetFollowsServiceAndItsButtonsWork() throws Exception {
		MainActivity a = start();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
		// A 4x1 widget instance the shadow keeps up to date from the service's RemoteViews.
		int widget = widgets.createWidget(PlayerWidget4x1.class, R.layout.widget);
		play(a, "One");
		a.playFromService();
		pump(600);
		assertEquals("One", text(widgets.getViewFor(widget), R.id.widgetTitle));
		assertEquals("Alpha", text(widgets.getViewFor(widget), R.id.widgetArtist));

		int channel = PlayingService.player.channel;
		// The widget's next button plays Three and the widget's title follows.
		widgets.getViewFor(widget).findViewById(R.id.widgetNext).performClick();
		waitLoaded(channel);
		assertEquals("Three", title());
		assertEquals("Three", text(widgets.getViewFor(widget), R.id.widgetTitle));

		widgets.getViewFor(widget).findViewById(R.id.widgetPlay).performClick();
		pump(300);
		assertTrue(PlayingService.playing);
	}

	private static void press(int keyCode) {
		// Only a key-down event is sent, as a media-button receiver gets it from a headset or
		// another device.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Presses are about 50 ms apart, so back-to-back calls land within one multi-press series.
		pump(50);
	}

	@Test
	public void mediaButtonsAndUnplugControlPlayback() throws Exception {
		MainActivity a = start();
		play(a, "One");
		// From One, pause stops playback and next moves to Three.
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		pump(600);
		assertFalse(PlayingService.playing);
		int channel = PlayingService.player.channel;
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		waitLoaded(channel);
		assertEquals("Three", title());

		channel = PlayingService.player.channel;
		// Headset-hook presses are counted: two mean next (Three to Two), three mean previous (Two
		// to Three), and one means play or pause.
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		waitLoaded(channel);
		assertEquals("two presses: next", "Two", title());
		channel = PlayingService.player.channel;
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		waitLoaded(channel);
		assertEquals("three presses: previous", "Three", title());

		press(KeyEvent.KEYCODE_HEADSETHOOK);
		pump(600);
		assertTrue("one press: play", PlayingService.playing);
		// The audio-becoming-noisy broadcast, sent when headphones are unplugged, pauses playback.
		a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		pump(100);
		assertFalse("unplugged: paused", PlayingService.playing);
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		pump(600);
		assertTrue(PlayingService.playing);
	}

	@Test
	public void unreadableFileGivesErrorToastAndServiceGoesOn() throws Exception {
		MainActivity a = start();
		// Overwrites Two with text so the engine cannot open it.
		TestMedia.write(new File(music, "Alpha - Two.mp3"), "not audio");
		list(a).performItemClick(null, row(a, "Two"), 0);
		waitFor("error shown", () -> ShadowToast.getTextOfLatestToast() != null);
		// The toast carries the engine's error code and message; the service stops playing and
		// shows a bitrate of 0.
		assertEquals(a.getString(R.string.error) + ": 41 Unsupported file format", ShadowToast.getTextOfLatestToast());
		assertFalse(PlayingService.playing);
		assertEquals("0 kbps", text(a.playbackFragment.getView(), R.id.textBitrate));

		// The service goes on: the next track loads normally, at 8000 Hz.
		play(a, "untagged");
		assertTrue(PlayingService.playing);
		assertEquals("8000Hz", text(a.playbackFragment.getView(), R.id.textSampleRate));
	}

	// --- rules the jobs rest on --------------------------------------------------------------

	@Test
	public void shuffleRoundPlaysEveryOtherTrackOnceAndPreviousWalksItBack() throws Exception {
		MainActivity a = start();
		play(a, "One");
		touch(a.playbackFragment.getView().findViewById(R.id.imageShuffle));
		java.util.List<Integer> order = new java.util.ArrayList<Integer>();
		order.add(PlayingService.currentIndex);
		// With five tracks, four shuffled nexts must visit each of the other four exactly once.
		for (int i = 0; i < 4; i++) {
			int channel = PlayingService.player.channel;
			a.playNext();
			waitLoaded(channel);
			assertFalse(order.contains(PlayingService.currentIndex));
			order.add(PlayingService.currentIndex);
		}
		// Previous walks the history back, to the 4th and then the 3rd track played.
		for (int i = 3; i >= 2; i--) {
			int channel = PlayingService.player.channel;
			a.playPrevious();
			waitLoaded(channel);
			assertEquals(order.get(i), Integer.valueOf(PlayingService.currentIndex));
		}
	}

	@Test
	public void focusCallsShakeAndHeadsetActOnPlayback() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer must exist before start() so the service can register for it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity a = start();
		play(a, "One");
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

		// A full loss of audio focus pauses only when longfocus is on, and it is off by default.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue("longfocus is off by default", PlayingService.playing);
		SettingsFragment.getPrefs(a).edit().putBoolean("longfocus", true).commit();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(PlayingService.playing);
		a.playFromService();
		pump(100);

		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback and the idle state that follows resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		pump(100);
		assertFalse("a call pauses", PlayingService.playing);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		pump(100);
		assertTrue("and playback resumes after it", PlayingService.playing);

		a.playFromService();
		pump(600);
		int channel = PlayingService.player.channel, index = PlayingService.currentIndex;
		// The sensor event is taken as a shake, and the service skips to the next index.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 22}).build());
		waitLoaded(channel);
		assertEquals("a shake skips", index + 1, PlayingService.currentIndex);

		// a Bluetooth headset connecting plays with bluetoothcon on
		a.startService(new Intent("Stellio.SettingsChanged").setClass(a, PlayingService.class)
				.putExtra("Stellio.Key", "bluetoothcon").putExtra("Stellio.SettingsValue", true));
		// Enabling bluetoothcon leaves the skipped track paused; only a Bluetooth connection
		// starts it.
		assertFalse("the shake's track waits paused", PlayingService.playing);
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		pump(300);
		assertTrue("Bluetooth connected: plays", PlayingService.playing);

		// closed with headset autoplay on: HeadsetMiniService listens and a plugged headset plays
		SettingsFragment.getPrefs(a).edit().putBoolean("headsetpluggedplay", true).putBoolean("bluetoothcon", true).commit();
		a.startService(new Intent("Stellio.SettingsChanged").setClass(a, PlayingService.class)
				.putExtra("Stellio.Key", "headsetpluggedplay").putExtra("Stellio.SettingsValue", true));
		// The service handles the setting before tearDown, so its destruction can start
		// HeadsetMiniService.
		Launcher.runServices();
		tearDown();
		assertEquals(HeadsetMiniService.class.getName(), shadowOf(a.getApplication()).peekNextStartedService().getComponent().getClassName());
		Launcher.runServices();
		// An unplug (state 0) comes first, so the plug (state 1) is a change from unplugged and
		// starts playback of the saved track.
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		channel = PlayingService.player.channel;
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitLoaded(channel);
		assertTrue(PlayingService.playing);
		assertEquals(index + 1, PlayingService.currentIndex);
		// closed again: HeadsetMiniService plays when a Bluetooth headset connects
		tearDown();
		// Delivers the restarted HeadsetMiniService so it can hear the Bluetooth broadcast.
		Launcher.runServices();
		channel = PlayingService.player.channel;
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		waitLoaded(channel);
		assertTrue("closed, Bluetooth connected: plays", PlayingService.playing);
	}

	@Test
	public void settingsChangedSleepTimerAndInstantPlay() throws Exception {
		MainActivity a = start();
		PlayingService service = play(a, "One");
		assertNotNull(shadowOf(service).getLastForegroundNotification().bigContentView);
		a.startService(new Intent("Stellio.SettingsChanged").setClass(a, PlayingService.class)
				.putExtra("Stellio.Key", "onlysmallnotif").putExtra("Stellio.SettingsValue", true));
		int channel = PlayingService.player.channel;
		a.playNext();
		waitLoaded(channel);
		// The next notification after onlysmallnotif is posted without a big view.
		assertNull("only the small notification now", shadowOf(service).getLastForegroundNotification().bigContentView);

		// the sleep timer pauses after its one track and drops the notification
		PlayingService.setSleepTimer(1);
		// With a sleep timer of one track, ending the track pauses playback and drops the
		// foreground notification.
		PlayingService.seekTo(900);
		waitFor("sleep timer", () -> !PlayingService.playing);
		assertTrue(shadowOf(service).isForegroundStopped());

		// Instantly.Play plays; a second one while it loads does not pause it
		channel = PlayingService.player.channel;
		a.sendServiceAction("StellioLite.Instantly.Play");
		// A second Instantly.Play while the first still loads must not toggle playback back to
		// paused.
		a.sendServiceAction("StellioLite.Instantly.Play");
		pump(600);
		assertTrue(PlayingService.playing);
	}
}
