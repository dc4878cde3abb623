/*
 * Confirms deleting one cached audio file, whose path comes in the arguments, and shows its name
 * and size in megabytes. On confirm it saves the "cache_no_ask" checkbox, deletes the file,
 * removes it from CacheHelper, removes its "alltracks" row unless BackgroundThread is running, and
 * refreshes playback in the host MainActivity. onStart sizes the window to a fixed dimension,
 * clamped to the screen width.
 */
package com.elvaza.StellioLite.Dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.Toaster;

import java.io.File;

public class DeleteCashDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Built in onCreate from the "path" argument, so the dialog must be created through
	 * newInstance.
	 */
	File cacheFile;

	public static DeleteCashDialog newInstance(String path) {
		Bundle args = new Bundle();
		args.putString("path", path);
		DeleteCashDialog fragment = new DeleteCashDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cacheFile = new File(getArguments().getString("path"));
	}

	CheckBox checkBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.dialog_delete_cash, container, false);
		checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		v.findViewById(R.id.buttonDelete).setOnClickListener(this);
		TextView textSubTitle = (TextView) v.findViewById(R.id.textSubTitle);

		// Bytes divided by 1024×1024, e.g. 5,242,880 bytes gives 5.0; a missing file reports
		// length 0.
		float length = cacheFile.length() / (float) (1024 * 1024);
		textSubTitle.setText(String.format(getString(R.string.delete_cache_strings), cacheFile.getName(), length));

		return v;
	}

	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		int targetWidth = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
		final int screenWidth = getScreenWidth(getActivity());
		// When the preferred width does not fit, the dialog fills the screen: a 400 px target on a
		// 360 px screen gives MATCH_PARENT.
		if (targetWidth >= screenWidth) {
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			params.width = targetWidth;
		}
		window.setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		// The host must be MainActivity, otherwise this cast throws.
		final MainActivity activity = (MainActivity) getActivity();
		SharedPreferences prefs = SettingsFragment.getPrefs(activity);
		// The checkbox choice is saved whether or not the delete succeeds.
		prefs.edit().putBoolean("cache_no_ask", checkBox.isChecked()).commit();
		if (cacheFile.delete()) {
			final String path = cacheFile.getAbsolutePath();
			CacheHelper.getInstance().removeFromCache(path);
			// While BackgroundThread.running is true the database row is left in place and only
			// the cache entry is dropped.
			if(!BackgroundThread.running)
				DatabaseHelper.getInstance().database.delete("alltracks", "_data = ?", new String[]{path});
			activity.refreshPlayback();
			Toaster.show(R.string.successfully, activity);
		} else {
			Toaster.show(R.string.error, activity);
		}
		// Closes on both success and failure.
		dismiss();
	}
}
