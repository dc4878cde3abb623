/*
 * Robolectric tests of the settings screen, the licence and privacy texts, the offer banners
 * fetched from a local AdServer, and the crash hook installed by MyApplication. setUp starts a
 * fresh AdServer before each test and tearDown stops it, so any launch can reach it. open()
 * launches MainActivity on a folder and opens SettingsFragment. Helpers find rows by their title
 * text, read the preferences, the next started intent and the latest toast. pump() moves the main
 * looper forward 50 ms at a time, and waitFor() repeats it until a condition holds so background
 * work can finish.
 */
package com.elvaza.StellioLite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.CpaGameData;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.Helpers.StackTraces;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Views.CompoundItemPref;
import com.elvaza.StellioLite.stubs.AdServer;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, licence texts, offer banners and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MainActivity activity;
	private SettingsFragment settings;
	/**
	 * Records the views, clicks and mails the app sends, so tests can assert on them.
	 */
	private AdServer server;

	@Before
	public void setUp() throws Exception {
		// Started before every test, including those that only open settings, so no launch fails
		// to find a server.
		server = Launcher.startAds();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app on the music folder and opens Settings from the sliding menu. */
	private void open(File music) {
		activity = Launcher.startMain(music);
		// Pumping afterwards lets the screen's posted setup run before rows are looked up.
		settings = (SettingsFragment) TestViews.openScreen(activity, 7);
		pump();
	}

	private static void pump() {
		// Advances the looper's clock so delayed posts come due, then lets Launcher settle
		// whatever they queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Launcher.idle();
	}

	private static void waitFor(String what, BooleanSupplier done) {
		// Stops as soon as the condition holds, but tries at most 100 pumps, about 5 s of looper
		// time. The final assert fails with the given message if it never holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) pump();
		assertTrue(what, done.getAsBoolean());
	}

	private SharedPreferences prefs() {
		return SettingsFragment.getPrefs(activity);
	}

	private void tap(int id) {
		settings.getView().findViewById(id).performClick();
		pump();
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private View dialogView(String tag) {
		return dialog(tag).getView();
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static long tracks() {
		// Counts rows in the alltracks table directly, without going through the app's own list
		// loading.
		return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().database, "alltracks");
	}

	private CompoundItemPref row(int title) {
		// Relies on the row layout nesting the title TextView two levels inside the
		// CompoundItemPref. If no view has that exact text, find returns null and this throws.
		return (CompoundItemPref) find(settings.getView(), activity.getString(title)).getParent().getParent();
	}

	private static View find(View view, String text) {
		// Depth-first search in child order that returns the first TextView whose whole text
		// matches, or null.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String subtitle(CompoundItemPref row) {
		// Assumes the subtitle is the second child of the row's first child.
		return ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField only sees fields declared on the concrete class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void switchRowsShowAndWriteTheirPrefsAndTellTheRunningService() throws Exception {
		// Written before launch, so the row must read the stored value rather than its default.
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("lockscreen", false).commit();
		open(temp.newFolder("music"));
		// Sends an action so PlayingService is started; runServices then returns that instance for
		// the field check below.
		activity.sendServiceAction("StellioLite.Reload_image");
		PlayingService service = Launcher.runServices();
		// The first child of the audio section is its header; each click toggles the section's
		// rows.
		View audioHeader = ((ViewGroup) settings.getView().findViewById(R.id.prefAudio)).getChildAt(0);
		CompoundItemPref crossfade = row(R.string.pref_crossfade);
		assertEquals(View.GONE, crossfade.getVisibility());
		audioHeader.performClick();
		assertEquals(View.VISIBLE, crossfade.getVisibility());
		assertFalse(((CompoundButton) row(R.string.pref_lockscreen).getChildAt(1)).isChecked());

		// The stored default is true, so one click writes false.
		crossfade.performClick();
		assertFalse(prefs().getBoolean("crossfadeonchange", true));
		// Running services delivers the change, and the service's private field is read by
		// reflection to confirm it.
		Launcher.runServices();
		assertEquals(false, field(service, "crossfadeOnChange"));
		row(R.string.pref_headset_plug).performClick();
		assertFalse(prefs().getBoolean("headsetplug", true));
		// Toggling headset handling starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		audioHeader.performClick();
		assertEquals(View.GONE, crossfade.getVisibility());
	}

	@Test
	public void languageAndEncodingRowsPickAndShowTheirValue() throws Exception {
		// Stored raw, without the "name - code" label the picker writes. The row shows it as is,
		// but getEncoding returns null for it.
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("encoding", "UTF-8").commit();
		open(temp.newFolder("music"));
		assertEquals("UTF-8", subtitle(row(R.string.pref_encoding)));
		assertNull(SettingsFragment.getEncoding(prefs()));

		row(R.string.pref_language).performClick();
		// Item 3 of the language list stores and shows its full label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Deutsch - de", prefs().getString("language", null));
		assertEquals("Deutsch - de", subtitle(row(R.string.pref_language)));
		row(R.string.pref_encoding).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Unicode - UTF-8", subtitle(row(R.string.pref_encoding)));
		// After picking item 1, the row shows the labelled form and getEncoding returns just the
		// code.
		assertEquals("UTF-8", SettingsFragment.getEncoding(prefs()));
	}

	@Test
	public void scanReadsId3v1TagsInTheChosenEncoding() throws Exception {
		File music = temp.newFolder("music");
		// An ID3v1 tag is the last 128 bytes of an MP3: "TAG" followed by a 30-byte title field.
		// The 15 bytes copied are 3 for "TAG" and 12 single-byte characters; the rest stay zero.
		byte[] tag = new byte[128];
		System.arraycopy("TAGЗимний вечер".getBytes("Cp1251"), 0, tag, 0, 15);
		// Opened in append mode, so the tag lands after the audio data written by TestMedia.mp3.
		FileOutputStream out = new FileOutputStream(TestMedia.mp3(new File(music, "a.mp3"), 1, null, null, null, null, 0), true);
		out.write(tag);
		out.close();
		open(music);
		String title = "SELECT title FROM alltracks";
		// With no encoding chosen, the first scan stores a title that does not match the Cyrillic
		// text.
		assertEquals("Çèìíèé âå÷åð", DatabaseUtils.stringForQuery(DatabaseHelper.getInstance().database, title, null));
		row(R.string.pref_encoding).performClick();
		// Picking item 2 and rescanning stores the title exactly as written.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		activity.startScan();
		Launcher.waitForScan();
		assertEquals("Зимний вечер", DatabaseUtils.stringForQuery(DatabaseHelper.getInstance().database, title, null));
	}

	@Test
	public void folderRowsChooseAFolderAndWriteTheirPrefs() throws Exception {
		File root = temp.newFolder("root");
		new File(root, "a").mkdirs();
		open(temp.newFolder("music"));
		// The two arrays are parallel: rows[i] writes keys[i].
		int[] rows = {R.id.prefInitFolder, R.id.prefAlbumArtFolder, R.id.prefVkFolder, R.id.prefScanFolder};
		String[] keys = {"beginningfolder", "folderalbumart", "foldertracks", "scanfolder"};
		for (int i = 0; i < 4; i++) {
			// Each chooser opens at root, where the folder "a" exists.
			prefs().edit().putString(keys[i], root.getPath()).commit();
			tap(rows[i]);
			View chooser = dialogView("FoldersChooserDialog");
			// Only the album-art row (index 1) and the tracks row (index 2) offer a create-folder
			// button.
			assertEquals(i == 1 || i == 2 ? View.VISIBLE : View.GONE, chooser.findViewById(R.id.buttonCreateFolder).getVisibility());
			// Row 1 leads into "a", so choosing now selects root/a.
			TestViews.tapRow((ListView) chooser.findViewById(R.id.listFolders), 1);
			if (i == 2) {
				chooser.findViewById(R.id.buttonCreateFolder).performClick();
				pump();
				// The folder name dialog reuses the NewPlaylistDialog layout and sits in the
				// chooser's own child manager.
				DialogFragment name = (DialogFragment) dialog("FoldersChooserDialog").getChildFragmentManager().findFragmentByTag("NewPlaylistDialog");
				((EditText) name.getView().findViewById(R.id.editNewPlaylist)).setText("made");
				name.getView().findViewById(R.id.buttonSaveNewDialog).performClick();
				pump();
			}
			chooser.findViewById(R.id.buttonChoose).performClick();
			pump();
			// For the tracks row the new folder "made" is chosen instead, giving root/a/made.
			String chosen = new File(root, i == 2 ? "a/made" : "a").getPath();
			assertEquals(chosen, prefs().getString(keys[i], null));
			assertEquals(chosen, subtitle((CompoundItemPref) settings.getView().findViewById(rows[i])));
		}
		assertTrue(new File(root, "a/made").isDirectory());
		// After these choices the scan-time preference reads 0; the -1 default would show it was
		// never written.
		assertEquals(0, prefs().getLong("oldscantime", -1));
	}

	@Test
	public void cachesClearAfterTheSureDialogOrAtOnceWhenNotAsked() throws Exception {
		open(temp.newFolder("music"));
		File track = temp.newFile("Artist - Song.mp3");
		// A cache entry ties the artist and song to a real temporary file, so clearing the cache
		// can be seen by that file disappearing.
		CacheHelper.getInstance().addToCache(new Audio(5, 7, "Artist", "Song", 60, "http://127.0.0.1/a.mp3", 0), track.getPath());
		File cover = temp.newFile("Artist - Album.jpg");
		File photo = temp.newFile("Holiday.jpg");
		// The covers folder is the temporary root, which holds both the "Artist - Album" cover and
		// an unrelated photo.
		prefs().edit().putString("folderalbumart", cover.getParent()).commit();

		tap(R.id.prefVkDeleteCache);
		// Cancelling the SureDialog leaves the cached file in place.
		dialogView("SureDialog").findViewById(R.id.buttonCancel).performClick();
		pump();
		assertTrue(track.exists());
		tap(R.id.prefVkDeleteCache);
		TestViews.confirm(activity.getSupportFragmentManager(), true);
		// Clearing runs off the main thread, so the test polls until the file is gone and the
		// "Done" toast appears.
		waitFor("vk cache cleared", () -> !track.exists() && "Done".equals(toast()));
		// Confirming with the box ticked stores the "don't ask" flag for this cache.
		assertTrue(prefs().getBoolean("vkDeleteNoAsk", false));
		assertFalse(CacheHelper.getInstance().isCached("Artist", "Song"));

		// With this flag set in advance, the covers tap skips the dialog and clears at once.
		prefs().edit().putBoolean("coversDeleteNoAsk", true).commit();
		tap(R.id.prefCoversDeleteCache);
		assertNull(dialog("SureDialog"));
		waitFor("covers cleared", () -> !cover.exists());
		// Only the cover file is removed; the photo in the same folder stays.
		assertTrue(photo.exists());
	}

	@Test
	public void dropDatabaseIsRefusedWhileAScanRunsThenEmptiesTheLibrary() throws Exception {
		open(TestMedia.library(temp.newFolder("music")));
		assertTrue(tracks() > 0);
		// Fakes a running scan. The finally block resets the flag even if the tap throws, so later
		// taps and tests are not refused.
		BackgroundThread.running = true;
		try {
			tap(R.id.prefDropDb);
		} finally {
			BackgroundThread.running = false;
		}
		assertEquals(activity.getString(R.string.please_wait), toast());
		// The refusal shows a wait toast and leaves the table untouched.
		assertTrue(tracks() > 0);
		tap(R.id.prefDropDb);
		assertEquals("Done", toast());
		assertEquals(0, tracks());
	}

	@Test
	public void aboutRowsStartRateMailShareAndBrowserIntents() throws Exception {
		open(temp.newFolder("music"));
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = share.activityInfo.name = "share.app";
		// Registers an app that accepts plain-text sends, so the share chooser has a target and
		// does not fail.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

		tap(R.id.prefEvaluateApp);
		// Rating opens the store page for this app's package id.
		assertEquals("https://play.google.com/store/apps/details?id=com.elvaza.StellioLite", started().getDataString());
		tap(R.id.prefContact);
		// Contact wraps the mail intent in a chooser, so the mail intent is read from
		// EXTRA_INTENT.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@player.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(R.id.prefShareApp);
		assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.elvaza.StellioLite"));
		tap(R.id.prefOnSite);
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		tap(R.id.linearTrial);
		// The trial row points to the full app's package, with a referrer parameter added.
		assertTrue(started().getDataString().contains("id=com.elvaza.Stellio&referrer="));
	}

	@Test
	public void aboutRowsShowNotAvailableWhenNothingTakesTheirIntents() throws Exception {
		open(temp.newFolder("music"));
		// Makes activity starts fail when nothing resolves the intent. Four rows answer with a
		// not-available toast; share answers with a generic error.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int id : new int[]{R.id.prefEvaluateApp, R.id.prefContact, R.id.prefOnSite, R.id.linearTrial}) {
			// Cleared before each tap so a toast left by the previous row cannot satisfy the
			// assert.
			ShadowToast.reset();
			tap(id);
			assertEquals(activity.getString(R.string.fnct_not_available), toast());
		}
		tap(R.id.prefShareApp);
		assertEquals(activity.getString(R.string.error), toast());
	}

	@Test
	public void licencesAndPrivacyShowTheirTexts() throws Exception {
		open(temp.newFolder("music"));
		tap(R.id.prefLicenses);
		View licence = dialogView("LicenseDialog");
		assertEquals(activity.getString(R.string.Licenses), ((TextView) licence.findViewById(R.id.textTitle)).getText().toString());
		assertTrue(((TextView) licence.findViewById(R.id.textLicense)).getText().toString().startsWith("Open-source licences"));
		// Dismissed and pumped first, so the lookup by the same tag finds the new privacy dialog
		// and not the closing licence dialog.
		dialog("LicenseDialog").dismiss();
		pump();
		tap(R.id.prefPolicy);
		assertTrue(((TextView) dialogView("LicenseDialog").findViewById(R.id.textLicense)).getText().toString().startsWith("Privacy policy"));
	}

	/** Starts the app against the ad server and returns the tracks screen's banner slot once a banner shows in it. */
	private View startWithBanner() throws Exception {
		// A fixed Android ID makes the offer link's aid parameter predictable; the browser-offer
		// test checks it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		activity = Launcher.startMain(temp.newFolder("music"));
		// The banner slot lives on the tracks screen, which is the first screen after launch.
		final View stub = TestViews.screen(activity).getView().findViewById(R.id.stubAds);
		waitFor("banner shown", () -> stub.getVisibility() == View.VISIBLE);
		return stub;
	}

	/** Shows banners in the slot the way the list does until one of the type comes up, and taps it. */
	private DialogFragment tapOffer(View stub, String type) {
		CpaGameData data = activity.pickBanner();
		// Calls pickBanner up to 60 more times until the type matches. If it never matches, the
		// last pick is shown anyway, and the test then fails on the later checks.
		for (int i = 0; i < 60 && !data.getType().equals(type); i++) data = activity.pickBanner();
		activity.showGameData(data, stub);
		assertEquals(data.getTitle(), ((TextView) stub.findViewById(R.id.textTitle)).getText().toString());
		stub.performClick();
		pump();
		// The offer dialog opened by the click, or null if none opened.
		return dialog("CpaGameDialog");
	}

	@Test
	public void bannerFromTheAdServerShowsInTheListAndOpensItsOffer() throws Exception {
		View stub = startWithBanner();
		// The banner shows one of the three offer titles served by the ad server.
		assertTrue(((TextView) stub.findViewById(R.id.textTitle)).getText().toString().matches("Game key by mail|Browser game|Install the game"));
		// Showing the banner reports a view to the server in the background.
		waitFor("view recorded", () -> !server.views().isEmpty());

		tapOffer(stub, "browser").getView().findViewById(R.id.buttonCheck).performClick();
		// The browser offer opens its link with aid set to the Android ID from startWithBanner.
		assertEquals("http://vendor.example/offer/2?aid=a1b2", started().getDataString());
		// The click is reported with the offer's id, "2".
		waitFor("click recorded", () -> server.clicks().contains("2"));
	}

	@Test
	public void mailOfferRefusesABadAddressAndSendsAGoodOne() throws Exception {
		View stub = startWithBanner();
		DialogFragment offer = tapOffer(stub, "mail");
		EditText mail = (EditText) offer.getView().findViewById(R.id.editNewPlaylist);
		// An address with no dot after the @ is refused in the app with a toast, before any
		// request is sent.
		mail.setText("me@mail");
		offer.getView().findViewById(R.id.buttonCheck).performClick();
		assertEquals("Пожалуйста проверьте введенный email", toast());
		// This address passes the local check, but the server refuses it; the dialog stays open.
		mail.setText("me@mail.");
		offer.getView().findViewById(R.id.buttonCheck).performClick();
		waitFor("refused by the server", () -> toast().startsWith("Неизвестная ошибка"));
		assertTrue(offer.isAdded());

		mail.setText("me@mail.example");
		offer.getView().findViewById(R.id.buttonCheck).performClick();
		waitFor("sent", () -> "Сообщение успешно отправлено".equals(toast()));
		// A successful send closes the dialog, and the server receives exactly one mail.
		assertFalse(offer.isAdded());
		assertEquals("[me@mail.example]", server.mails().toString());
		waitFor("clicks recorded", () -> server.clicks().size() == 2);
		// Reopening a mail offer fills in the address that was last sent.
		assertEquals("me@mail.example", ((EditText) tapOffer(stub, "mail").getView().findViewById(R.id.editNewPlaylist)).getText().toString());
	}

	@Test
	public void noBannerShowsWhenTheAdServerCannotBeReached() throws Exception {
		// Another ad server is started and stopped at once before launch; the test then expects no
		// offers.
		Launcher.startAds().stop();
		activity = Launcher.startMain(temp.newFolder("music"));
		// Waits for the offers task to finish so the missing banner is its final outcome, not a
		// delay.
		waitFor("offers task done", () -> !ActivityTask.running);
		pump();
		assertNull(activity.pickBanner());
		assertEquals(View.GONE, TestViews.screen(activity).getView().findViewById(R.id.stubAds).getVisibility());
	}

	@Test
	public void uncaughtExceptionIsDescribedAndReachesThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// Launching the application installs ExceptionReporter as the default handler. It is kept
		// so the finally block can restore it for later tests.
		assertTrue(installed instanceof ExceptionReporter);
		final List<Throwable> previous = new ArrayList<Throwable>();
		// A recording handler is set first, so initAnalytics wraps it as the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
		try {
			MyApplication.initAnalytics(RuntimeEnvironment.getApplication());
			Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); });
			worker.start();
			// Joining guarantees the handler chain has finished before the results are read.
			worker.join();
			// The tracker's private lastException field holds the description that the reporter
			// built.
			String description = (String) field(GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-0"), "lastException");
			assertEquals(1, previous.size());
			// The previous handler got the same throwable exactly once, and the description is
			// that throwable formatted by StackTraces.
			assertEquals(StackTraces.format(previous.get(0)), description);
			assertTrue(description, description.startsWith("java.lang.IllegalStateException: boom\n\tat com.elvaza.StellioLite.SettingsTest"));
		} finally {
			// Puts the app's reporter back even if an assertion failed.
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}
}
