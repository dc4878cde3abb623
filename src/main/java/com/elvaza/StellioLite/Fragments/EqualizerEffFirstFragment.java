package com.elvaza.StellioLite.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.elvaza.StellioLite.Helpers.AudioPlayer;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

/**
 * Low/high band width, bass boost, treble boost, compressor and volume amplifier: an on/off switch
 * ("equalE15".."equalE20") and a value ("equalF15".."equalF20") each, applied live.
 */
public class EqualizerEffFirstFragment extends Fragment {

	static final float[] DEFAULTS = {0, 0, 25, 60, 0, 0};
	private static final int[] SWITCH_IDS = {R.id.switchLowWidth, R.id.switchHighWidth, R.id.switchBass,
			R.id.switchTreble, R.id.switchCompressor, R.id.switchVolume};
	private static final int[] SEEK_IDS = {R.id.seekLowWidth, R.id.seekHighWidth, R.id.seekBass,
			R.id.seekTreble, R.id.seekCompressor, R.id.seekVolume};

	private final CompoundButton[] switches = new CompoundButton[6];
	private final SeekBar[] bars = new SeekBar[6];

	public static boolean[] getEnabledFlags(SharedPreferences sp) {
		boolean[] flags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			flags[i] = sp.getBoolean("equalE" + (15 + i), false);
		}
		return flags;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.equalizer_eff_first, container, false);
		for (int i = 0; i < 6; i++) {
			switches[i] = (CompoundButton) view.findViewById(SWITCH_IDS[i]);
			bars[i] = (SeekBar) view.findViewById(SEEK_IDS[i]);
		}
		refresh();
		for (int i = 0; i < 6; i++) {
			EffectListener listener = new EffectListener(i);
			switches[i].setOnCheckedChangeListener(listener);
			bars[i].setOnSeekBarChangeListener(listener);
		}
		return view;
	}

	/**
	 * Shows the stored values (again after a preset was picked: the changed controls apply live).
	 * Values first, then switches, so an effect switched on starts with its new value.
	 */
	void refresh() {
		SharedPreferences prefs = EqualizerHostFragment.getPrefs(getActivity());
		boolean[] flags = getEnabledFlags(prefs);
		for (int i = 0; i < 6; i++) {
			bars[i].setProgress((int) prefs.getFloat("equalF" + (15 + i), DEFAULTS[i]));
		}
		for (int i = 0; i < 6; i++) {
			switches[i].setChecked(flags[i]);
		}
	}

	private class EffectListener implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
		private final int index;

		EffectListener(int index) {
			this.index = index;
		}

		/**
		 * Off sets the neutral value; the compressor has none, so it goes with the next track.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			EqualizerHostFragment.getPrefs(getActivity()).edit().putBoolean("equalE" + (15 + index), isChecked).commit();
			AudioPlayer player = PlayingService.player;
			int channel = player.channel;
			if (channel == 0) {
				return;
			}
			float value = bars[index].getProgress();
			switch (index) {
				case 0:
					player.setLowBandsBandwidth(isChecked ? value : 0);
					break;
				case 1:
					player.setHighBandsBandwidth(isChecked ? value : 0);
					break;
				case 2:
					if (isChecked) player.setBassBoost(channel, value);
					else player.setBassGain(0);
					break;
				case 3:
					if (isChecked) player.setTrebleBoost(channel, value);
					else player.setTrebleGain(0);
					break;
				case 4:
					if (isChecked) player.setCompressor(channel, value);
					break;
				case 5:
					if (isChecked) player.setVolume(channel, value);
					else player.setVolumeLevel(0);
					break;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			EqualizerHostFragment.getPrefs(getActivity()).edit().putFloat("equalF" + (15 + index), progress).commit();
			AudioPlayer player = PlayingService.player;
			if (player.channel == 0 || !switches[index].isChecked()) {
				return;
			}
			switch (index) {
				case 0:
					player.setLowBandsBandwidth(progress);
					break;
				case 1:
					player.setHighBandsBandwidth(progress);
					break;
				case 2:
					player.setBassGain(progress);
					break;
				case 3:
					player.setTrebleGain(progress);
					break;
				case 4:
					player.setCompressorGain(progress);
					break;
				case 5:
					player.setVolumeLevel(progress);
					break;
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
