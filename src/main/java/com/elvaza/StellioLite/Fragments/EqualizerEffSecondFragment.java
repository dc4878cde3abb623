/*
 * Builds the second effects page: five switches, three value bars for echo, autowah and reverb,
 * and three shift bars for tempo, pitch and pan. Switches and value bars go through EffectControls
 * with first key 24, so effect i uses "equalE" + (24 + i) and "equalF" + (24 + i); flanger and
 * damping (i = 3 and 4) have a switch but no bar. Shift bars keep ints under "equal21".."equal23"
 * and pass their progress to the player while a channel is open. onCreateView finds the views,
 * calls refresh and only then attaches listeners, so showing stored values neither writes them
 * back nor applies them.
 */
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
import com.un4seen.bass.BASS_FX;

/**
 * Echo, autowah, reverb (switch "equalE24".."equalE26" and value "equalF24".."equalF26"), flanger
 * and damping (switch "equalE27", "equalE28"), and tempo, pitch and pan ("equal21".."equal23",
 * 0..100, 50 = unchanged), each applied live.
 */
public class EqualizerEffSecondFragment extends Fragment {

	/**
	 * The order here is the effect index: 0 echo, 1 autowah, 2 reverb, 3 flanger, 4 damping, so
	 * damping's switch is "equalE" + (24 + 4) = "equalE28".
	 */
	private static final int[] SWITCH_IDS = {R.id.switchEcho, R.id.switchAutowah, R.id.switchReverb,
			R.id.switchFlanger, R.id.switchDamping};
	private static final int[] SEEK_IDS = {R.id.seekEcho, R.id.seekAutowah, R.id.seekReverb};
	/**
	 * Shift bar i stores under "equal" + (21 + i): tempo 21, pitch 22, pan 23.
	 */
	private static final int[] SHIFT_IDS = {R.id.seekTempo, R.id.seekPitch, R.id.seekPan};
	/**
	 * Fallback for each effect bar when no "equalF" key is stored; the host's createPlaylist falls
	 * back to 0 as well.
	 */
	private static final float[] DEFAULTS = {0, 0, 0};

	/**
	 * Filled in onCreateView; refresh and the listeners read these arrays, so refresh needs a
	 * created view, which the host checks before calling it.
	 */
	private final CompoundButton[] switches = new CompoundButton[5];
	private final SeekBar[] bars = new SeekBar[3];
	private final SeekBar[] shiftBars = new SeekBar[3];

	/**
	 * Reads "equalE24".."equalE28", false when unset; the host copies these into presets.
	 */
	public static boolean[] getEnabledEffects(SharedPreferences sp) {
		return EffectControls.getFlags(sp, 24, 5);
	}

	/**
	 * Tempo progress to playback speed, as AudioPlayer.setTempo maps it: 50 gives 1.0, 100 gives 2.0.
	 */
	public static float progressToSpeed(int progress) {
		// Float division, so 25 gives 0.5 and 75 gives 1.5.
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
			// Only the first three effects have a value bar, and the three shift bars share this
			// loop index; flanger and damping get a listener for their switch only.
			if (i < 3) {
				bars[i].setOnSeekBarChangeListener(listener);
				shiftBars[i].setOnSeekBarChangeListener(new ShiftListener(i));
			}
		}
		return view;
	}

	/**
	 * Shows tempo, pitch and pan, then the effects as EffectControls.show does.
	 */
	void refresh() {
		SharedPreferences prefs = EqualizerHostFragment.getPrefs(getActivity());
		for (int i = 0; i < 3; i++) {
			// 50 is the unchanged setting when nothing is stored.
			shiftBars[i].setProgress(prefs.getInt("equal" + (21 + i), 50));
		}
		// show loops its values over bars.length (3) and its flags over switches.length (5), so
		// the two arrays may differ in size.
		EffectControls.show(prefs, 24, DEFAULTS, bars, switches);
	}

	private class EffectListener extends EffectControls.Listener {

		EffectListener(int index) {
			// The key base 24 makes the shared listener store under "equalE" + (24 + index) and
			// "equalF" + (24 + index).
			super(EqualizerEffSecondFragment.this, switches, 24, index);
		}

		/**
		 * Off sets the neutral value; autowah and damping have none, so their FX is taken off the channel.
		 */
		@Override
		void applySwitch(AudioPlayer player, int channel, boolean isChecked) {
			// On passes the bar's current progress with the channel; flanger and damping have no
			// bar and are turned on with the channel alone.
			switch (index) {
				case 0:
					if (isChecked) player.setEcho(channel, bars[0].getProgress());
					else player.setEchoWetDry(0);
					break;
				case 1:
					if (isChecked) player.setAutowah(channel, bars[1].getProgress());
					else player.removeEffect(channel, BASS_FX.BASS_FX_BFX_AUTOWAH);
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
					else player.removeEffect(channel, BASS_FX.BASS_FX_BFX_DAMP);
					break;
			}
		}

		@Override
		void applyValue(AudioPlayer player, float value) {
			// Reached only from a value bar, so indices 3 and 4 never arrive here and need no
			// case.
			switch (index) {
				case 0:
					player.setEchoWetDry(value);
					break;
				case 1:
					player.setAutowahFeedback(value);
					break;
				case 2:
					player.setReverbMix(value);
					break;
			}
		}
	}

	private class ShiftListener implements SeekBar.OnSeekBarChangeListener {
		private final int index;

		ShiftListener(int index) {
			this.index = index;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Stored before the channel check, so a change made while nothing plays is still kept
			// for refresh and for presets.
			EqualizerHostFragment.getPrefs(getActivity()).edit().putInt("equal" + (21 + index), progress).commit();
			AudioPlayer player = PlayingService.player;
			int channel = player.channel;
			if (channel == 0) {
				return;
			}
			if (index == 0) {
				player.setTempo(channel, progress);
			} else if (index == 1) {
				// Pitch and pan take the progress before the channel, the reverse of setTempo's
				// order.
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
