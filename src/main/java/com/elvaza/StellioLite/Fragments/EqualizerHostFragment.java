/*
 * Hosts the equalizer screen and keeps all its state in one store that the host and every page
 * reach through getPrefs. The master switch writes "equalizer" and, with a channel open, reapplies
 * or flattens the bands; single controls are handled by the pages' own listeners. Presets go both
 * ways through JSON: createPlaylist copies the current keys into an object under the chosen name,
 * applyPreset copies them back into the store and calls refresh on each page that has a view, and
 * those pages' listeners then store and apply the changed values. The preset list is rebuilt from
 * the JSON keys after each save and delete.
 */
package com.elvaza.StellioLite.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.elvaza.StellioLite.Dialogs.NewPlaylistDialog;
import com.elvaza.StellioLite.Dialogs.PlaylistNameListener;
import com.elvaza.StellioLite.Dialogs.PresetItemHolder;
import com.elvaza.StellioLite.Helpers.AudioPlayer;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Equalizer screen: the "equalizer" on/off switch, the saved presets and three pages (bands,
 * effects, more effects). Everything lives in its own store "equalizer_pref"; presets are kept
 * there as JSON under "presets" (name → values), the picked one under "preset".
 */
public class EqualizerHostFragment extends BaseFragment implements PlaylistNameListener,
		CompoundButton.OnCheckedChangeListener {

	private ViewPager pager;
	/**
	 * Sorted names shown by PresetAdapter; rebuilt only by loadPresetNames.
	 */
	private final ArrayList<String> presetNames = new ArrayList<String>();
	private PresetAdapter presetAdapter;

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("equalizer_pref", Context.MODE_MULTI_PROCESS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.equalizer_host, container, false);
		CompoundButton equalizerSwitch = (CompoundButton) view.findViewById(R.id.switchEqualizer);
		// Missing key counts as on, as in BandListener's check.
		equalizerSwitch.setChecked(getPrefs(getActivity()).getBoolean("equalizer", true));
		equalizerSwitch.setOnCheckedChangeListener(this);
		view.findViewById(R.id.buttonSavePreset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog checks names through isNameTaken and hands the chosen one to
				// createPlaylist, both reached through the validator set next.
				NewPlaylistDialog dialog = NewPlaylistDialog.newInstanceWithCount(3, presetNames.size());
				dialog.setValidator(EqualizerHostFragment.this);
				dialog.show(getChildFragmentManager(), "NewPlaylistDialog");
			}
		});
		presetAdapter = new PresetAdapter();
		((ListView) view.findViewById(R.id.listPresets)).setAdapter(presetAdapter);
		// Must follow the adapter's creation, since loadPresetNames notifies it.
		loadPresetNames();
		pager = (ViewPager) view.findViewById(R.id.pagerEqualizer);
		// With three pages a limit of 2 keeps every page next to the current one alive, so
		// applyPreset can find and refresh all of them.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Positions 0, 1, 2 are bands, first effects, second effects; getPageTitle follows
				// the same order.
				if (position == 0) return new EqualizerBandsFragment();
				return position == 1 ? new EqualizerEffFirstFragment() : new EqualizerEffSecondFragment();
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.equalizer_bands : position == 1 ? R.string.eq_effects : R.string.eq_effects_more);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(getString(R.string.equalizer_title), R.drawable.icon_equalizer);
		NewPlaylistDialog dialog = (NewPlaylistDialog) getChildFragmentManager().findFragmentByTag("NewPlaylistDialog");
		// A dialog still showing after recreation is found by its tag and pointed at this instance
		// again.
		if (dialog != null) dialog.setValidator(this);
	}

	/**
	 * Off sets every band of the playing channel to 0 dB; on adds the stored bands again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = getPrefs(getActivity());
		// Stored first, so BandListener stops or resumes applying band moves even when nothing
		// plays.
		prefs.edit().putBoolean("equalizer", isChecked).commit();
		AudioPlayer player = PlayingService.player;
		if (player.channel == 0) {
			return;
		}
		if (isChecked) {
			player.applyEqualizer(null, prefs, player.channel);
		} else {
			for (int i = 0; i < 15; i++) {
				// NEUTRAL (15) is mapped to 0 dB; the stored band values stay untouched, so
				// switching on brings them back.
				player.setBandGain(EqualizerBandsFragment.NEUTRAL, i);
			}
		}
	}

	private JSONObject readPresets() {
		try {
			// No presets yields "{}", and unreadable JSON also yields an empty object, so the list
			// shows nothing instead of failing.
			return new JSONObject(getPrefs(getActivity()).getString("presets", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private void loadPresetNames() {
		presetNames.clear();
		Iterator names = readPresets().keys();
		while (names.hasNext()) {
			presetNames.add((String) names.next());
		}
		// Case-insensitive, so "bass" sorts before "Rock".
		Collections.sort(presetNames, String.CASE_INSENSITIVE_ORDER);
		presetAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean isNameTaken(String name) {
		// JSONObject keys match exactly, so "Rock" and "rock" count as different names.
		return readPresets().has(name);
	}

	/**
	 * Saves the current values of all three pages (the on/off switch stays out) under the name.
	 */
	@Override
	public void createPlaylist(String name) {
		SharedPreferences prefs = getPrefs(getActivity());
		JSONObject presets = readPresets();
		// Holds 15 band ints, 6 switches and 6 values from the first page, 5 switches, 3 values
		// and 3 shifts from the second: 38 keys.
		JSONObject values = new JSONObject();
		try {
			int[] bands = EqualizerBandsFragment.getBandValues(prefs);
			for (int i = 0; i < 15; i++) {
				values.put("equal" + i, bands[i]);
			}
			boolean[] flags = EqualizerEffFirstFragment.getEnabledFlags(prefs);
			for (int i = 0; i < 6; i++) {
				values.put("equalE" + (15 + i), flags[i]);
				// Same defaults as the page, so an unset value is saved as what the page shows.
				values.put("equalF" + (15 + i), prefs.getFloat("equalF" + (15 + i), EqualizerEffFirstFragment.DEFAULTS[i]));
			}
			boolean[] effects = EqualizerEffSecondFragment.getEnabledEffects(prefs);
			for (int i = 0; i < 5; i++) {
				values.put("equalE" + (24 + i), effects[i]);
			}
			for (int i = 0; i < 3; i++) {
				values.put("equalF" + (24 + i), prefs.getFloat("equalF" + (24 + i), 0));
				values.put("equal" + (21 + i), prefs.getInt("equal" + (21 + i), 50));
			}
			// put replaces a preset already stored under this name.
			presets.put(name, values);
		} catch (JSONException e) {
			// On a JSON error nothing is written and the list stays as it was.
			return;
		}
		// The new preset also becomes the picked one, so its radio shows checked.
		prefs.edit().putString("presets", presets.toString()).putString("preset", name).commit();
		loadPresetNames();
	}

	/**
	 * Writes the preset's values into the store and lets the pages show them, which applies them to
	 * the playing channel.
	 */
	void applyPreset(String name) {
		SharedPreferences prefs = getPrefs(getActivity());
		JSONObject values = readPresets().optJSONObject(name);
		// Types follow the pages' getters: Boolean goes to putBoolean, "equalF" keys to putFloat,
		// the rest (bands and shifts) to putInt; reading a key with another type than it was
		// stored with fails.
		SharedPreferences.Editor editor = prefs.edit().putString("preset", name);
		Iterator keys = values.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = values.opt(key);
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (key.startsWith("equalF")) {
				// JSON may hand back a whole float as an Integer, hence the cast to Number.
				editor.putFloat(key, ((Number) value).floatValue());
			} else {
				editor.putInt(key, ((Number) value).intValue());
			}
		}
		editor.commit();
		// Redraws the rows so the radio moves to the picked name.
		presetAdapter.notifyDataSetChanged();
		for (int i = 0; i < 3; i++) {
			// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; pages
			// without a view are skipped and read the store when created.
			Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerEqualizer + ":" + i);
			if (page == null || page.getView() == null) continue;
			if (page instanceof EqualizerBandsFragment) ((EqualizerBandsFragment) page).refresh();
			else if (page instanceof EqualizerEffFirstFragment) ((EqualizerEffFirstFragment) page).refresh();
			else ((EqualizerEffSecondFragment) page).refresh();
		}
	}

	void deletePreset(String name) {
		JSONObject presets = readPresets();
		// "preset" is left as it is, so a deleted name simply matches no row.
		presets.remove(name);
		getPrefs(getActivity()).edit().putString("presets", presets.toString()).commit();
		loadPresetNames();
	}

	private class PresetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return presetNames.size();
		}

		@Override
		public Object getItem(int position) {
			return presetNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			PresetItemHolder holder;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false);
				holder = new PresetItemHolder(row);
				row.setTag(holder);
			} else {
				holder = (PresetItemHolder) row.getTag();
			}
			final String name = presetNames.get(position);
			holder.titleText.setText(name);
			// Compared with the store on each bind, so notifyDataSetChanged alone moves the check.
			holder.presetRadio.setChecked(name.equals(getPrefs(getActivity()).getString("preset", null)));
			// The row and its radio share one click action, so tapping either applies the preset.
			View.OnClickListener pick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyPreset(name);
				}
			};
			holder.itemLayout.setOnClickListener(pick);
			holder.presetRadio.setOnClickListener(pick);
			holder.closeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deletePreset(name);
				}
			});
			return row;
		}
	}
}
