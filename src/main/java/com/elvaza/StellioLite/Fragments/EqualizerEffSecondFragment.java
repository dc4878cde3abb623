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
 * Echo, autowah, reverb (switch "equalE24".."equalE26" and value "equalF24".."equalF26"), flanger
 * and damping (switch "equalE27", "equalE28"), and tempo, pitch and pan ("equal21".."equal23",
 * 0..100, 50 = unchanged), each applied live.
 */
public class EqualizerEffSecondFragment extends Fragment {

	private static final int[] SWITCH_IDS = {R.id.switchEcho, R.id.switchAutowah, R.id.switchReverb,
			R.id.switchFlanger, R.id.switchDamping};
	private static final int[] SEEK_IDS = {R.id.seekEcho, R.id.seekAutowah, R.id.seekReverb};
	private static final int[] SHIFT_IDS = {R.id.seekTempo, R.id.seekPitch, R.id.seekPan};

	private final CompoundButton[] switches = new CompoundButton[5];
	private final SeekBar[] bars = new SeekBar[3];
	private final SeekBar[] shiftBars = new SeekBar[3];

	public static boolean[] getEnabledEffects(SharedPreferences sp) {
		boolean[] flags = new boolean[5];
		for (int i = 0; i < 5; i++) {
			flags[i] = sp.getBoolean("equalE" + (24 + i), false);
		}
		return flags;
	}

	/**
	 * Tempo progress to playback speed, as AudioPlayer.setTempo maps it: 50 gives 1.0, 100 gives 2.0.
	 */
	public static float progressToSpeed(int progress) {
		return progress / 50f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.equalizer_eff_second, container, false);
		for (int i = 0; i < 5; i++) {
			switches[i] = (CompoundButton) view.findViewById(SWITCH_IDS[i]);
		}
		for (int i = 0; i < 3; i++) {
			bars[i] = (SeekBar) view.findViewById(SEEK_IDS[i]);
			shiftBars[i] = (SeekBar) view.findViewById(SHIFT_IDS[i]);
		}
		refresh();
		for (int i = 0; i < 5; i++) {
			EffectListener listener = new EffectListener(i);
			switches[i].setOnCheckedChangeListener(listener);
			if (i < 3) {
				bars[i].setOnSeekBarChangeListener(listener);
				shiftBars[i].setOnSeekBarChangeListener(new ShiftListener(i));
			}
		}
		return view;
	}

	/**
	 * Shows the stored values (again after a preset was picked: the changed controls apply live).
	 * Values first, then switches, so an effect switched on starts with its new value.
	 */
	void refresh() {
		SharedPreferences prefs = EqualizerHostFragment.getPrefs(getActivity());
		boolean[] flags = getEnabledEffects(prefs);
		for (int i = 0; i < 3; i++) {
			bars[i].setProgress((int) prefs.getFloat("equalF" + (24 + i), 0));
			shiftBars[i].setProgress(prefs.getInt("equal" + (21 + i), 50));
		}
		for (int i = 0; i < 5; i++) {
			switches[i].setChecked(flags[i]);
		}
	}

	private class EffectListener implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
		private final int index;

		EffectListener(int index) {
			this.index = index;
		}

		/**
		 * Off sets the neutral value; autowah and damping have none, so they go with the next track.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			EqualizerHostFragment.getPrefs(getActivity()).edit().putBoolean("equalE" + (24 + index), isChecked).commit();
			AudioPlayer player = PlayingService.player;
			int channel = player.channel;
			if (channel == 0) {
				return;
			}
			switch (index) {
				case 0:
					if (isChecked) player.setEcho(channel, bars[0].getProgress());
					else player.setEchoWetDry(0);
					break;
				case 1:
					if (isChecked) player.setAutowah(channel, bars[1].getProgress());
					break;
				case 2:
					if (isChecked) player.setReverb(channel, bars[2].getProgress());
					else player.setReverbMix(0);
					break;
				case 3:
					if (isChecked) player.enableFlanger(channel);
					else player.setFlangerDepth(0);
					break;
				case 4:
					if (isChecked) player.setDamping(channel);
					break;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			EqualizerHostFragment.getPrefs(getActivity()).edit().putFloat("equalF" + (24 + index), progress).commit();
			AudioPlayer player = PlayingService.player;
			if (player.channel == 0 || !switches[index].isChecked()) {
				return;
			}
			switch (index) {
				case 0:
					player.setEchoWetDry(progress);
					break;
				case 1:
					player.setAutowahFeedback(progress);
					break;
				case 2:
					player.setReverbMix(progress);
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

	private class ShiftListener implements SeekBar.OnSeekBarChangeListener {
		private final int index;

		ShiftListener(int index) {
			this.index = index;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			EqualizerHostFragment.getPrefs(getActivity()).edit().putInt("equal" + (21 + index), progress).commit();
			AudioPlayer player = PlayingService.player;
			int channel = player.channel;
			if (channel == 0) {
				return;
			}
			if (index == 0) {
				player.setTempo(channel, progress);
			} else if (index == 1) {
				player.setPitch(progress, channel);
			} else {
				player.setPan(progress, channel);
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
