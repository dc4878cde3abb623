package com.elvaza.StellioLite;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.api.ConnectionManager;
import com.elvaza.StellioLite.api.CoverLookup;
import com.elvaza.StellioLite.api.StellioAdApi;
import com.elvaza.StellioLite.stubs.AdServer;
import com.elvaza.StellioLite.stubs.CoverServer;
import com.elvaza.StellioLite.stubs.MediaStoreProvider;
import com.elvaza.StellioLite.stubs.VkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host would: the replacement servers of stubs/ run on 127.0.0.1 and
 * the app's server settings point at them, the scan folder is a small tagged music folder, then
 * Robolectric creates MyApplication and MainActivity with its real fragments, and the screen is
 * saved as target/screen.png.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		startServers();
		MainActivity activity = startMain(TestMedia.library(new File("target/music").getAbsoluteFile()));
		savePng(activity, new File("target/screen.png"));
	}

	/** The running VK stand-in (its token signs in; stop() it to see the app's error). */
	public static VkServer vk;

	/** The device's media provider stand-in that startServers registered. */
	public static MediaStoreProvider media;

	/** Registers the media provider, starts the VK, cover and offer servers and points the app's settings at them. */
	public static void startServers() throws Exception {
		media = MediaStoreProvider.install();
		vk = new VkServer();
		vk.start();
		ConnectionManager.apiBase = vk.baseUrl;
		CoverServer covers = new CoverServer();
		covers.start();
		CoverLookup.coverUrl = covers.url();
		startAds();
	}

	/** Starts the offer server and points the app at it. */
	public static AdServer startAds() throws Exception {
		AdServer ads = AdServer.start();
		StellioAdApi.adUrl = ads.adUrl();
		return ads;
	}

	/**
	 * Starts the app as a new process would (no playlist, nothing playing): creates MainActivity
	 * with the given scan folder and waits until its first scan is done.
	 */
	/** The controller of the last startMain, for recreate(). */
	public static ActivityController<MainActivity> controller;

	public static MainActivity startMain(File musicFolder) {
		services.clear();
		PlayingService.playlist = null;
		PlayingService.playing = false;
		PlayingService.currentIndex = 0;
		SettingsFragment.getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("scanfolder", musicFolder.getPath())
				.putString("beginningfolder", musicFolder.getPath()).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForScan();
		return controller.get();
	}

	public static void waitForScan() {
		idle();
		for (int i = 0; i < 400 && BackgroundThread.running; i++) idle();
		idle();
	}

	/** The services that runServices() has created, by class; the host keeps one instance each. */
	public static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	/**
	 * Does what the host does with the startService calls queued so far: creates each service once
	 * and hands it the intents (Robolectric only records them).
	 */
	public static PlayingService runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				Service service = services.get(type);
				if (service == null) {
					service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
					services.put(type, service);
				}
				service.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			idle();
		}
		return (PlayingService) services.get(PlayingService.class);
	}

	/** Runs the main looper until the posted work (AsyncTask results, delayed UI steps) is done. */
	public static void idle() {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(25); } catch (InterruptedException e) { return; }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void savePng(MainActivity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
