/*
 * Checks that the equalizer screen changes the effects of the playing BASS channel at once, stores
 * each value in its preferences, and reapplies the values to later tracks and presets. Each test
 * launches the app on two 60 s tracks, plays one and opens the equalizer through the menu, then
 * moves switches, seek bars and band bars. Results are read back by reflection from private fields
 * of the BASS class (effects, channels, lock) and from the saved preferences. Services are driven
 * by hand through Launcher.runServices and a stepped main looper, and a change of
 * PlayingService.player.channel marks a newly opened track.
 */
package com.elvaza.StellioLite;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.StellioLite.Dialogs.NewPlaylistDialog;
import com.elvaza.StellioLite.Fragments.EqualizerBandsFragment;
import com.elvaza.StellioLite.Fragments.EqualizerEffSecondFragment;
import com.elvaza.StellioLite.Fragments.EqualizerHostFragment;
import com.elvaza.StellioLite.Services.PlayingService;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.un4seen.bass.BASS.*;
import static com.un4seen.bass.BASS_FX.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer screen drives the effects of the playing channel and keeps its values. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	/**
	 * A fresh folder per test holds the generated tracks.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by launch(); host is reassigned each time the equalizer screen is opened, because
	 * reopening builds a new fragment.
	 */
	private MainActivity activity;
	private EqualizerHostFragment host;

	@Before
	public void setUp() throws Exception {
		Launcher.startServers();
		// Reset to 0 so that the first play() sees the channel change from a known value.
		PlayingService.player.channel = 0;
	}

	@After
	public void tearDown() {
		// Destroys the services that runServices() built and empties the map, so the next test
		// creates fresh ones.
		for (Service service : Launcher.services.values()) service.onDestroy();
		Launcher.services.clear();
	}

	/** Starts the app on two 60 s tracks, plays the first from the list and opens the equalizer from the menu. */
	private void start() throws Exception {
		launch();
		play();
		// Menu position 6 is the equalizer screen, as the cast shows.
		host = (EqualizerHostFragment) TestViews.openScreen(activity, 6);
	}

	private void launch() throws Exception {
		File music = temp.newFolder("music");
		TestMedia.mp3(new File(music, "One.mp3"), 60, "One", "Alpha", "First", "Rock", 1);
		TestMedia.mp3(new File(music, "Two.mp3"), 60, "Two", "Alpha", "First", "Rock", 2);
		activity = Launcher.startMain(music);
	}

	/** Taps the first track of the track list on screen and waits until the service has opened it. */
	private void play() {
		// Read before the click so that waitChannel can tell when a new channel replaces it.
		int channel = PlayingService.player.channel;
		TestViews.list(activity).performItemClick(null, 0, 0);
		waitChannel(channel);
	}

	private static void pump(int ms) {
		// Each step starts queued services, advances the main looper clock by 50 ms and sleeps 20
		// ms of real time for background threads; pump(200) makes four steps.
		for (int t = 0; t < ms; t += 50) {
			Launcher.runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	private static void waitChannel(int old) {
		// Up to 100 single steps, about 5 s of looper time, until the channel changes.
		for (int i = 0; i < 100 && PlayingService.player.channel == old; i++) pump(50);
		assertTrue("track loaded", PlayingService.player.channel != old);
		// Extra steps after the change let the effect chain reach the new channel before the tests
		// read it.
		pump(200);
	}

	private View view(int id) {
		return host.getView().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private void seek(int id, int progress) {
		((SeekBar) view(id)).setProgress(progress);
	}

	/**
	 * Band bars have no ids and are found by the tag "band" plus the band number.
	 */
	private void band(int band, int progress) {
		((SeekBar) host.getView().findViewWithTag("band" + band)).setProgress(progress);
	}

	private SharedPreferences prefs() {
		return EqualizerHostFragment.getPrefs(activity);
	}

	/** The parameters (key: peak band, else 0) of each FX of the type on the playing channel, oldest first, as the BASS stand-in keeps them. */
	private static List<Object> fx(int type, int key) throws Exception {
		// Keyed by the effect handle, so ascending handles give the order; only FX on the current
		// channel that have parameters for the key are counted.
		TreeMap<Integer, Object> found = new TreeMap<Integer, Object>();
		synchronized (field(BASS.class, null, "lock")) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) field(BASS.class, null, "effects")).entrySet()) {
				Object fx = e.getValue(), params = ((Map<?, ?>) field(fx.getClass(), fx, "params")).get(key);
				if (field(fx.getClass(), fx, "channel").equals(PlayingService.player.channel) && field(fx.getClass(), fx, "type").equals(type) && params != null)
					found.put((Integer) e.getKey(), params);
			}
		}
		return new ArrayList<Object>(found.values());
	}

	private static Object lastFx(int type, int key) throws Exception {
		List<Object> all = fx(type, key);
		// With no matching FX the index is -1 and the call throws, which fails the test.
		return all.get(all.size() - 1);
	}

	private static BASS_BFX_BQF shelf(int filter) throws Exception {
		BASS_BFX_BQF last = null;
		// Several BQF filters share one FX type, so lFilter picks the shelf; the last match wins,
		// and null means none was found.
		for (Object p : fx(BASS_FX_BFX_BQF, 0)) if (((BASS_BFX_BQF) p).lFilter == filter) last = (BASS_BFX_BQF) p;
		return last;
	}

	private static BASS_BFX_PEAKEQ peq(int band) throws Exception {
		return (BASS_BFX_PEAKEQ) lastFx(BASS_FX_BFX_PEAKEQ, band);
	}

	private static float gain(int band) throws Exception {
		return peq(band).fGain;
	}

	private static float attribute(int attrib) throws Exception {
		// Looks up the object of the playing channel and calls its private attrib method for the
		// value.
		Object channel = ((Map<?, ?>) field(BASS.class, null, "channels")).get(PlayingService.player.channel);
		Method attribute = channel.getClass().getDeclaredMethod("attrib", int.class);
		attribute.setAccessible(true);
		return (Float) attribute.invoke(channel, attrib);
	}

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		// owner is null for static fields such as those of BASS.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void menuOpensEqualizerWithItsPagesAndKeepsTheSwitch() throws Exception {
		start();
		ViewPager pager = (ViewPager) view(R.id.pagerEqualizer);
		// Three pages, the third titled with eq_effects_more.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(activity.getString(R.string.eq_effects_more), pager.getAdapter().getPageTitle(2));
		CompoundButton equalizer = (CompoundButton) view(R.id.switchEqualizer);
		assertTrue(equalizer.isChecked());

		// Turning the switch off must be written to preferences. Opening screen 7 and coming back
		// then rebuilds the fragment, which must read the switch back as off.
		equalizer.performClick();
		assertFalse(prefs().getBoolean("equalizer", true));
		TestViews.openScreen(activity, 7);
		host = (EqualizerHostFragment) TestViews.openScreen(activity, 6);
		assertFalse(((CompoundButton) view(R.id.switchEqualizer)).isChecked());
	}

	@Test
	public void bandChangesGainLiveAndSwitchRemovesAndRestoresBands() throws Exception {
		start();
		// Progress 25 gives 10 dB; together with 10→−5 and 30→15 from other tests, these pairs fit
		// gain = progress − 15.
		band(3, 25);
		assertEquals(10f, gain(3), 0);
		assertEquals(25, prefs().getInt("equal3", 0));

		// Off sets the band gain to 0 while the saved progress stays, so switching back on
		// restores 10 dB.
		click(R.id.switchEqualizer);
		assertEquals(0f, gain(3), 0);
		click(R.id.switchEqualizer);
		assertEquals(10f, gain(3), 0);
	}

	@Test
	public void firstEffectsPageSwitchesAndMovesEachEffectLive() throws Exception {
		start();
		click(R.id.switchBass);
		// Switching bass on applies the shelf gain of value 25, which other tests expect as 3.75
		// dB.
		assertEquals(EqualizerBandsFragment.shelfValueToGain(25), shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0);
		seek(R.id.seekBass, 80);
		assertEquals(12f, shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0.001);
		seek(R.id.seekLowWidth, 33);
		click(R.id.switchLowWidth);
		// Low width progress 33, applied on switching on, sets band 4's bandwidth to 0.8 and band
		// 5's to 0.4.
		assertEquals(0.8f, peq(4).fBandwidth, 0.001);
		assertEquals(0.4f, peq(5).fBandwidth, 0.001);
		click(R.id.switchCompressor);
		seek(R.id.seekCompressor, 30);
		assertEquals(4f, ((BASS_BFX_COMPRESSOR2) lastFx(BASS_FX_BFX_COMPRESSOR2, 0)).fGain, 0.001);
		click(R.id.switchVolume);
		seek(R.id.seekVolume, 50);
		assertEquals(1.5f, ((BASS_BFX_VOLUME) lastFx(BASS_FX_BFX_VOLUME, 0)).fVolume, 0.001);

		click(R.id.switchBass);
		click(R.id.switchVolume);
		// Switched off, bass returns to 0 dB and volume to 1, the neutral values.
		assertEquals(0f, shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0);
		assertEquals(1f, ((BASS_BFX_VOLUME) lastFx(BASS_FX_BFX_VOLUME, 0)).fVolume, 0);
		// Slot 17 holds bass: its switch E17 is off, while its value F17 keeps the 80 set above.
		assertFalse(prefs().getBoolean("equalE17", true));
		assertEquals(80f, prefs().getFloat("equalF17", 0), 0);
	}

	@Test
	public void secondEffectsPageMovesEffectsTempoPitchAndPanLive() throws Exception {
		start();
		click(R.id.switchEcho);
		seek(R.id.seekEcho, 40);
		assertEquals(40f, ((BASS_DX8_ECHO) lastFx(BASS_FX_DX8_ECHO, 0)).fWetDryMix, 0);
		click(R.id.switchAutowah);
		seek(R.id.seekAutowah, 100);
		assertEquals(0.99f, ((BASS_BFX_AUTOWAH) lastFx(BASS_FX_BFX_AUTOWAH, 0)).fFeedback, 0.001);
		click(R.id.switchReverb);
		seek(R.id.seekReverb, 100);
		assertEquals(0f, ((BASS_DX8_REVERB) lastFx(BASS_FX_DX8_REVERB, 0)).fReverbMix, 0.001);
		click(R.id.switchFlanger);
		assertEquals(20f, ((BASS_DX8_FLANGER) lastFx(BASS_FX_DX8_FLANGER, 0)).fDepth, 0);
		click(R.id.switchDamping);
		assertEquals(0.92f, ((BASS_BFX_DAMP) lastFx(BASS_FX_BFX_DAMP, 0)).fTarget, 0.001);

		seek(R.id.seekTempo, 75);
		seek(R.id.seekPitch, 75);
		seek(R.id.seekPan, 0);
		// Tempo progress 75 gives +50 percent, and progressToSpeed of the saved progress must
		// agree: 1 + 50/100 = 1.5.
		assertEquals(50f, attribute(BASS_ATTRIB_TEMPO), 0);
		assertEquals(1 + attribute(BASS_ATTRIB_TEMPO) / 100, EqualizerEffSecondFragment.progressToSpeed(prefs().getInt("equal21", 50)), 0.001);
		// Pitch progress 75 gives 6, and pan progress 0 gives −1, full left.
		assertEquals(6f, attribute(BASS_ATTRIB_TEMPO_PITCH), 0.001);
		assertEquals(-1f, attribute(BASS_ATTRIB_PAN), 0);

		click(R.id.switchEcho);
		click(R.id.switchFlanger);
		// Echo and flanger switched off keep their FX with the neutral value 0 rather than
		// removing it, unlike the effects in the next test.
		assertEquals(0f, ((BASS_DX8_ECHO) lastFx(BASS_FX_DX8_ECHO, 0)).fWetDryMix, 0);
		assertEquals(0f, ((BASS_DX8_FLANGER) lastFx(BASS_FX_DX8_FLANGER, 0)).fDepth, 0);
		assertTrue(prefs().getBoolean("equalE28", false));
		// Seek positions stay saved after switching off; equal22 still holds 75.
		assertEquals(75, prefs().getInt("equal22", 50));
	}

	/** Compressor, autowah and damping have no off value: switched off their FX leaves the channel; on, off and on again, one stays. */
	@Test
	public void effectsWithoutOffValueSwitchedOnAgainStayOnce() throws Exception {
		start();
		int[][] effects = {{R.id.switchCompressor, BASS_FX_BFX_COMPRESSOR2}, {R.id.switchAutowah, BASS_FX_BFX_AUTOWAH}, {R.id.switchDamping, BASS_FX_BFX_DAMP}};
		for (int[] effect : effects) {
			for (int i = 0; i < 3; i++) {
				click(effect[0]);
				// 1 - i % 2 expects one FX after clicks 1 and 3 and none after click 2, so
				// switching on a second time never leaves two.
				assertEquals(1 - i % 2, fx(effect[1], 0).size());
			}
		}
	}

	@Test
	public void nextTrackGetsTheSameChain() throws Exception {
		start();
		band(0, 30);
		click(R.id.switchBass);
		click(R.id.switchEcho);
		seek(R.id.seekEcho, 60);
		seek(R.id.seekTempo, 60);
		seek(R.id.seekPan, 100);
		// Kept so that waitChannel can spot the next track's channel.
		int first = PlayingService.player.channel;

		activity.playNext();
		waitChannel(first);
		// On the new channel: band 0 at progress 30 gives 15 dB, bass sits at its default 3.75 dB,
		// echo at 60, tempo progress 60 gives 20 percent, and pan 100 is full right.
		assertEquals(15f, gain(0), 0);
		assertEquals(3.75f, shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0.001);
		assertEquals(60f, ((BASS_DX8_ECHO) lastFx(BASS_FX_DX8_ECHO, 0)).fWetDryMix, 0);
		assertEquals(20f, attribute(BASS_ATTRIB_TEMPO), 0);
		assertEquals(1f, attribute(BASS_ATTRIB_PAN), 0);
		// Only one peak EQ FX exists for band 0 on the new channel, so the chain is not applied
		// twice.
		assertEquals(1, fx(BASS_FX_BFX_PEAKEQ, 0).size());
	}

	@Test
	public void valuesSetBeforeAnyTrackWithEqualizerOffReachTheFirstTrackWithoutBands() throws Exception {
		launch();
		host = (EqualizerHostFragment) TestViews.openScreen(activity, 6);
		// The equalizer is off before any track plays, yet the band, bass and tempo values set
		// next are still saved.
		click(R.id.switchEqualizer);
		band(3, 25);
		click(R.id.switchBass);
		seek(R.id.seekTempo, 60);

		// Screen 0 shows the track list, so play() can tap its first row.
		TestViews.openScreen(activity, 0);
		play();
		// With the equalizer off no band FX is added, while the bass shelf and tempo still reach
		// the channel.
		assertEquals(0, fx(BASS_FX_BFX_PEAKEQ, 3).size());
		assertEquals(3.75f, shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0.001);
		assertEquals(20f, attribute(BASS_ATTRIB_TEMPO), 0);
		host = (EqualizerHostFragment) TestViews.openScreen(activity, 6);
		click(R.id.switchEqualizer);
		// Switching on later applies the saved progress 25 as 10 dB.
		assertEquals(10f, gain(3), 0);
	}

	@Test
	public void presetIsSavedPickedBackLiveAndDeleted() throws Exception {
		start();
		band(3, 25);
		click(R.id.switchBass);
		click(R.id.buttonSavePreset);
		// Lets the dialog's fragment transaction run before the dialog is looked up.
		Launcher.idle();
		NewPlaylistDialog dialog = (NewPlaylistDialog) host.getChildFragmentManager().findFragmentByTag("NewPlaylistDialog");
		// No preset exists yet.
		assertEquals("Presets: 0", ((TextView) dialog.getView().findViewById(R.id.textCount)).getText().toString());
		((EditText) dialog.getView().findViewById(R.id.editNewPlaylist)).setText("Loud");
		dialog.getView().findViewById(R.id.buttonSaveNewDialog).performClick();
		// Lets the save finish and the list refresh.
		Launcher.idle();
		ListView presets = (ListView) view(R.id.listPresets);
		assertEquals("Loud", TestViews.rows(presets).get(0));

		band(3, 10);
		click(R.id.switchBass);
		// Values are moved away from the preset: progress 10 gives −5 dB, and bass is off.
		assertEquals(-5f, gain(3), 0);
		// A fresh row view from the adapter, whose click targets act on preset 0.
		View row = presets.getAdapter().getView(0, null, presets);
		row.findViewById(R.id.linearitem).performClick();
		// Picking the preset restores band 3, bass and the saved progress at once, and marks the
		// preset's radio button.
		assertEquals(10f, gain(3), 0);
		assertEquals(3.75f, shelf(BASS_BFX_BQF_LOWSHELF).fGain, 0.001);
		assertEquals(25, prefs().getInt("equal3", 0));
		assertTrue(((CompoundButton) presets.getAdapter().getView(0, null, presets).findViewById(R.id.radioPreset)).isChecked());

		// The close icon deletes the preset, leaving the list empty.
		row.findViewById(R.id.imageClose).performClick();
		assertEquals(0, presets.getAdapter().getCount());
	}
}
