/*
 * Starts MainActivity on an empty scan folder and checks the first screen. It expects the track
 * list fragment with no rows and the scan hint, a collapsed player panel, and a side menu that
 * begins with all songs and ends with settings.
 */
package com.elvaza.StellioLite;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Fragments.local.ListTracksFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app builds and MainActivity starts with its default screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Gives each run a fresh folder, so no files from other tests reach the scan.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainActivityStartsWithEmptyDefaultScreen() throws Exception {
		// The folder is empty, so the scan that startMain waits for finds no tracks.
		MainActivity activity = Launcher.startMain(temp.newFolder("empty"));

		assertTrue(MainActivity.activityAlive);
		assertNotNull(MyApplication.getInstance());
		Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(screen instanceof ListTracksFragment);
		// An empty list is the state in which the scan hint below is expected.
		assertEquals(0, ((ListView) screen.getView().findViewById(android.R.id.list)).getAdapter().getCount());
		assertTrue(TestViews.shownTexts(screen.getView()).contains(activity.getString(R.string.pull_for_scanning)));
		// Nothing is playing after a fresh start, so the panel must stay collapsed.
		assertFalse(activity.slidingLayout.isExpanded());

		ListView menu = (ListView) activity.menuFragment.getView().findViewById(R.id.listMenu);
		// getView with a null convertView builds a new row, read as a TextView; only the first and
		// last rows are checked.
		assertEquals(activity.getString(R.string.all_songs), ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
		assertEquals(activity.getString(R.string.settings), ((TextView) menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu)).getText().toString());
	}
}
