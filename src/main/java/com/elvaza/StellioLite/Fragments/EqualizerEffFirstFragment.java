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
import com.un4seen.bass.BASS_FX;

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
		return EffectControls.getFlags(sp, 15, 6);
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
	 * Shows the stored values, as EffectControls.show does.
	 */
	void refresh() {
		EffectControls.show(EqualizerHostFragment.getPrefs(getActivity()), 15, DEFAULTS, bars, switches);
	}

	private class EffectListener extends EffectControls.Listener {

		EffectListener(int index) {
			super(EqualizerEffFirstFragment.this, switches, 15, index);
		}

		/**
		 * On adds the effect with the bar's value (the band widths just take the value); off sets
		 * the value the bar gives at 0, the neutral one. The compressor has none, so its FX is taken
		 * off the channel.
		 */
		@Override
		void applySwitch(AudioPlayer player, int channel, boolean isChecked) {
			float value = bars[index].getProgress();
			if (!isChecked) {
				if (index != 4) applyValue(player, 0);
				else player.removeEffect(channel, BASS_FX.BASS_FX_BFX_COMPRESSOR2);
			} else if (index == 2) {
				player.setBassBoost(channel, value);
			} else if (index == 3) {
				player.setTrebleBoost(channel, value);
			} else if (index == 4) {
				player.setCompressor(channel, value);
			} else if (index == 5) {
				player.setVolume(channel, value);
			} else {
				applyValue(player, value);
			}
		}

		@Override
		void applyValue(AudioPlayer player, float value) {
			switch (index) {
				case 0:
					player.setLowBandsBandwidth(value);
					break;
				case 1:
					player.setHighBandsBandwidth(value);
					break;
				case 2:
					player.setBassGain(value);
					break;
				case 3:
					player.setTrebleGain(value);
					break;
				case 4:
					player.setCompressorGain(value);
					break;
				case 5:
					player.setVolumeLevel(value);
					break;
			}
		}
	}
}
