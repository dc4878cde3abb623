package com.elvaza.StellioLite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Reads what a screen shows. */
public final class TestViews {

	private TestViews() {
	}

	/** The texts of every shown TextView under root. */
	public static List<String> shownTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	/** Each row of the list as its shown texts joined by "|" (header rows included). */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) rows.add(join(shownTexts(adapter.getView(i, null, list))));
		return rows;
	}

	private static String join(List<String> texts) {
		StringBuilder s = new StringBuilder();
		for (String t : texts) s.append(s.length() == 0 ? "" : "|").append(t);
		return s.toString();
	}

	/** The titles of a list of Audio. */
	public static List<String> titles(List tracks) {
		List<String> titles = new ArrayList<String>();
		for (Object audio : tracks) titles.add(((com.elvaza.StellioLite.Datas.Audio) audio).getTitle());
		return titles;
	}

	/** Taps row position of the list (its own row view) and runs the posted work. */
	public static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Launcher.idle();
	}

	/** Taps the row's dots button and picks itemId from the popup menu it opens. */
	public static void pickFromRowMenu(ListView list, int position, int itemId) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.imageDots).performClick();
		pickFromPopup(itemId);
	}

	/** Picks itemId from the popup menu shown last. */
	public static void pickFromPopup(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Launcher.idle();
	}

	/** Taps the playback panel's menu button and picks itemId from the menu it opens. */
	public static void pickFromPanelMenu(MainActivity activity, int itemId) {
		View button = activity.playbackFragment.getView().findViewById(R.id.imageContext);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		pickFromPopup(itemId);
	}

	/** Sets "don't ask again" in the shown SureDialog as given and confirms it. */
	public static void confirm(FragmentManager manager, boolean noAsk) {
		Launcher.idle();
		View sure = ((DialogFragment) manager.findFragmentByTag("SureDialog")).getView();
		((CheckBox) sure.findViewById(R.id.checkNoAsk)).setChecked(noAsk);
		sure.findViewById(R.id.buttonSure).performClick();
		Launcher.idle();
	}

	/** Taps the action bar's search item and returns its box. */
	public static EditText openSearch(MainActivity activity) {
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.itemSearch);
		return searchBox(activity);
	}

	public static EditText searchBox(MainActivity activity) {
		return (EditText) ((ViewGroup) activity.getActionBar().getCustomView()).getChildAt(0);
	}

	/** Taps the action bar's sort item, picks the order at position and saves; returns the sort dialog. */
	public static AlertDialog sortBy(MainActivity activity, int position) {
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.itemSort);
		Launcher.idle();
		AlertDialog sort = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrefDialog")).getDialog();
		sort.getListView().performItemClick(null, position, position);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		return sort;
	}

	/** Taps the sliding menu's row (MenuFragment.ITEM_*, signed out) and returns the screen it opens. */
	public static Fragment openScreen(MainActivity activity, int row) {
		ListView menu = (ListView) activity.menuFragment.getView().findViewById(R.id.listMenu);
		menu.performItemClick(null, row, row);
		Launcher.idle();
		return screen(activity);
	}

	public static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	public static ListView list(MainActivity activity) {
		return list(screen(activity));
	}

	public static ListView list(Fragment screen) {
		return (ListView) screen.getView().findViewById(android.R.id.list);
	}

	/** Lays the window out and drags a finger down the screen's pull-to-refresh layout. */
	public static void pull(MainActivity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View layout = screen(activity).getView().findViewById(R.id.pullToRefresh);
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 5 + layout.getHeight() / 2, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 5 + layout.getHeight() / 2, 0));
	}

	/** The first view of the given type under root (depth first), or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
