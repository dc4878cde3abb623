package com.elvaza.StellioLite.Fragments;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.elvaza.StellioLite.Helpers.AudioPlayer;
import com.elvaza.StellioLite.Services.PlayingService;

/**
 * What the two effects pages share. Effects are numbered from a page's first key: effect i has its
 * switch at "equalE" + (first + i) and its value at "equalF" + (first + i) in the equalizer store.
 */
final class EffectControls {

	private EffectControls() {
	}

	/** The switches of count effects from first; off unless stored. */
	static boolean[] getFlags(SharedPreferences sp, int first, int count) {
		boolean[] flags = new boolean[count];
		for (int i = 0; i < count; i++) {
			flags[i] = sp.getBoolean("equalE" + (first + i), false);
		}
		return flags;
	}

	/**
	 * Shows the stored values (again after a preset was picked: the changed controls apply live).
	 * Values first, then switches, so an effect switched on starts with its new value.
	 */
	static void show(SharedPreferences prefs, int first, float[] defaults, SeekBar[] bars, CompoundButton[] switches) {
		boolean[] flags = getFlags(prefs, first, switches.length);
		for (int i = 0; i < bars.length; i++) {
			bars[i].setProgress((int) prefs.getFloat("equalF" + (first + i), defaults[i]));
		}
		for (int i = 0; i < switches.length; i++) {
			switches[i].setChecked(flags[i]);
		}
	}

	/**
	 * Listens to one effect's switch and value bar: a change is stored and, while a channel is open,
	 * applied to it; a value only while the effect's switch is on.
	 */
	abstract static class Listener implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
		private final Fragment page;
		private final CompoundButton[] switches;
		private final int first;
		final int index;

		Listener(Fragment page, CompoundButton[] switches, int first, int index) {
			this.page = page;
			this.switches = switches;
			this.first = first;
			this.index = index;
		}

		/** Switches the effect on or off on the open channel. */
		abstract void applySwitch(AudioPlayer player, int channel, boolean isChecked);

		/** Sets the effect's value on the open channel. */
		abstract void applyValue(AudioPlayer player, float value);

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			EqualizerHostFragment.getPrefs(page.getActivity()).edit().putBoolean("equalE" + (first + index), isChecked).commit();
			AudioPlayer player = PlayingService.player;
			int channel = player.channel;
			if (channel != 0) {
				applySwitch(player, channel, isChecked);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			EqualizerHostFragment.getPrefs(page.getActivity()).edit().putFloat("equalF" + (first + index), progress).commit();
			AudioPlayer player = PlayingService.player;
			if (player.channel != 0 && switches[index].isChecked()) {
				applyValue(player, progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
