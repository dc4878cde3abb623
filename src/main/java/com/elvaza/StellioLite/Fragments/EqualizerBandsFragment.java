package com.elvaza.StellioLite.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;

/**
 * The 15 peak bands. A band value is 0..30 ("equal0".."equal14", 15 = 0 dB); moving a band stores
 * it and, while the equalizer is on, changes its gain on the playing channel.
 */
public class EqualizerBandsFragment extends Fragment {

	static final int[] FREQUENCIES = {30, 47, 74, 115, 181, 283, 443, 694, 1088, 1703, 2668, 4180, 6548, 10257, 16000};
	static final int NEUTRAL = 15;

	private final SeekBar[] bandBars = new SeekBar[15];

	public static int[] getBandValues(SharedPreferences sp) {
		int[] values = new int[15];
		for (int i = 0; i < 15; i++) {
			values[i] = sp.getInt("equal" + i, NEUTRAL);
		}
		return values;
	}

	/**
	 * Band value to dB: 0 gives -15, 15 gives 0 and 30 gives +15.
	 */
	public static float bandValueToGain(int value) {
		return value - NEUTRAL;
	}

	/**
	 * Bass/treble boost value 0..100 to shelf gain in dB, 0..15.
	 */
	public static float shelfValueToGain(float value) {
		return value * 0.15f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.equalizer_bands, container, false);
		LinearLayout bands = (LinearLayout) view.findViewById(R.id.linearBands);
		int[] values = getBandValues(EqualizerHostFragment.getPrefs(getActivity()));
		for (int i = 0; i < 15; i++) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.equalizer_band_row, bands, false);
			int hz = FREQUENCIES[i];
			((TextView) row.findViewById(R.id.textBand)).setText(hz >= 1000 ? (hz / 1000f) + " kHz" : hz + " Hz");
			SeekBar bar = (SeekBar) row.findViewById(R.id.seekBand);
			bar.setTag("band" + i);
			bar.setProgress(values[i]);
			bar.setOnSeekBarChangeListener(new BandListener(i));
			bandBars[i] = bar;
			bands.addView(row);
		}
		return view;
	}

	/**
	 * Shows the stored values again (after a preset was picked); the changed bars apply live.
	 */
	void refresh() {
		int[] values = getBandValues(EqualizerHostFragment.getPrefs(getActivity()));
		for (int i = 0; i < 15; i++) {
			bandBars[i].setProgress(values[i]);
		}
	}

	private class BandListener implements SeekBar.OnSeekBarChangeListener {
		private final int band;

		BandListener(int band) {
			this.band = band;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			SharedPreferences prefs = EqualizerHostFragment.getPrefs(getActivity());
			prefs.edit().putInt("equal" + band, progress).commit();
			if (prefs.getBoolean("equalizer", true) && PlayingService.player.channel != 0) {
				PlayingService.player.setBandGain(progress, band);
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
