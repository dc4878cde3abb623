/*
 * Wraps the BASS audio library for one player. openFile, openFileAt and openUrl create channels,
 * optionally wrapped in a BASS_FX tempo channel when equalizer is set, and each returns its handle
 * without storing it in channel. play, pause, seek and the fade methods act on the public channel
 * field, which nothing in this class assigns. One shared SYNCPROC reports track completion to the
 * PlayerCallback; openFile fires it 1.5 s early so a crossfade can start. applyEffects reads the
 * equalizer preferences and builds the FX chain on each opened file, and on URL streams once
 * initStream is called.
 */
package com.elvaza.StellioLite.Helpers;

import android.content.SharedPreferences;
import android.os.Handler;

import com.elvaza.StellioLite.Fragments.EqualizerBandsFragment;
import com.elvaza.StellioLite.Fragments.EqualizerEffFirstFragment;
import com.elvaza.StellioLite.Fragments.EqualizerEffSecondFragment;
import com.elvaza.StellioLite.Fragments.EqualizerHostFragment;
import com.elvaza.StellioLite.MyApplication;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS.BASS_CHANNELINFO;
import com.un4seen.bass.BASS.BASS_DX8_ECHO;
import com.un4seen.bass.BASS.BASS_DX8_FLANGER;
import com.un4seen.bass.BASS.BASS_DX8_REVERB;
import com.un4seen.bass.BASS.SYNCPROC;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASS_FX.BASS_BFX_AUTOWAH;
import com.un4seen.bass.BASS_FX.BASS_BFX_BQF;
import com.un4seen.bass.BASS_FX.BASS_BFX_COMPRESSOR2;
import com.un4seen.bass.BASS_FX.BASS_BFX_DAMP;
import com.un4seen.bass.BASS_FX.BASS_BFX_PEAKEQ;
import com.un4seen.bass.BASS_FX.BASS_BFX_VOLUME;

import java.io.IOException;

/**
 * Opens local files and URLs as BASS channels, crossfades between tracks and attaches the
 * equalizer and effect chain. Every effect handle field holds only the most recent FX added;
 * calling a setter with a channel again adds another FX rather than replacing it.
 * Compressor, autowah and damping (no off value) first take their previous FX off the channel.
 * Switched off, removeEffect takes their FX off the channel at once.
 */
public class AudioPlayer {

	/**
	 * Total byte size of the current URL stream, set by initStream and zeroed by both file
	 * openers; getPosition returns 0 while it is 0.
	 */
	private volatile long fileLength;

	/**
	 * Peaking EQ FX from the latest applyEqualizer; setBandGain and the two bandwidth setters read
	 * and rewrite its bands 0 to 14.
	 */
	private volatile int eqHandle;
	private volatile int reverbHandle;
	private volatile int echoHandle;
	private volatile int flangerHandle;
	private volatile int compressorHandle;
	private volatile int autowahHandle;
	private volatile int dampHandle;
	private volatile int volumeHandle;
	/**
	 * Low-shelf and high-shelf filters that setBassGain and setTrebleGain later retune in place.
	 */
	private volatile int bassBoostHandle;
	private volatile int trebleBoostHandle;
	/**
	 * Playable length in whole seconds, from the start point to the stop point or the end,
	 * truncated toward zero.
	 */
	public volatile int durationSeconds;
	/**
	 * Counter advanced under lock by openUrl; a URL open whose number no longer matches is
	 * discarded. Also passed to BASS as sync and download user data.
	 */
	private volatile int requestId;
	/**
	 * Static, so every instance shares one lock even though requestId belongs to each instance.
	 */
	private static final Object lock = new Object();
	public volatile int bitrate = 0;
	public volatile int sampleRate = 0;
	/**
	 * getPosition reports 0 while this is true; reset clears it.
	 */
	private volatile boolean closed = false;
	public volatile int channel = 0;

	PlayerCallback listener;

	/**
	 * One callback shared by every position and end sync set here; it ignores its arguments, only
	 * reports completion, and does nothing while no listener is set.
	 */
	private final BASS.SYNCPROC syncListener = new SYNCPROC() {
        @Override
        public void SYNCPROC(int syncId, int streamHandle, int data, Object user) {
            if (null != listener)
                listener.onTrackCompleted();
        }
    };

	public void setListener(PlayerCallback callback) {
		listener = callback;
	}

	/**
	 * Opens path as a stream and falls back to tracker music, then crossfades from the current
	 * channel over 1.5 s. The returned handle is not stored in channel here.
	 */
	public int openFile(String path, int startSeconds, double stopSeconds, boolean equalizer) throws IOException {
		// Captured before the new channel exists so the old one can be faded out and freed. On any
		// open failure it is freed at once, after the error code is read and as the IOException
		// is thrown.
		final int previousChannel = channel;
		int handle = 0;

		// With equalizer set, the decoded source is wrapped in a tempo channel so the tempo and
		// pitch attributes apply; otherwise the stream plays directly.
		if (equalizer) {
			handle = BASS.BASS_StreamCreateFile(path, 0, 0, 2097168);

			if (handle == 0) {
				handle = BASS.BASS_MusicLoad(path, 0, 0, 2228736, 0);
				
				if(handle==0){
					try {
						// throwBassError always throws, so past this block handle is nonzero.
						throwBassError();
					} finally {
						freeChannel(previousChannel);
					}
				}
			}

			final int source = handle;
			handle = BASS_FX.BASS_FX_TempoCreate(handle, 65552);
			// If the tempo channel cannot be made, the decoded source is freed along with the old
			// channel.
			if (handle == 0) {
				try {
					throwBassError();
				} finally {
					freeChannel(previousChannel);
					freeChannel(source);
				}
			}

		} else {
			handle = BASS.BASS_StreamCreateFile(path, 0, 0, 0);
			if (handle == 0) {
				handle = BASS.BASS_MusicLoad(path, 0, 0, 512, 0);

				if (handle == 0) {
					try {
						throwBassError();
					} finally {
						freeChannel(previousChannel);
					}
				}
			}
		}

		// Length in whole seconds, truncated; it drives the duration, the completion sync and the
		// bitrate.
		int total = (int) BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE));

		double syncTime;

		// A nonzero stopSeconds ends the track early at that absolute position.
		if(stopSeconds!=0){
			durationSeconds = (int)stopSeconds - startSeconds;
		 	// Completion fires 1.5 s before the stop point, the same span as the 1500 ms volume
		 	// slides below; for example, a stop at 200 gives a sync at 198.5.
		 	syncTime = stopSeconds - 1.5;
		}
		else{
			// For example, a 240 s track started at 30 s gives 210. The sync goes 1.5 s before the
			// file's end, an absolute position like stopSeconds above.
			durationSeconds = total - startSeconds;
			syncTime =  total - 1.5;
		}

        // The byte position comes from the new handle, since each channel has its own byte rate.
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_POS, BASS.BASS_ChannelSeconds2Bytes(handle, syncTime), syncListener, 0);

		// The start position is set only after the sync exists; position 0 needs no seek.
		if (startSeconds != 0)
			BASS.BASS_ChannelSetPosition(handle, BASS.BASS_ChannelSeconds2Bytes(handle, startSeconds), BASS.BASS_POS_BYTE);

		// Free the previous channel once its fade-out slide has finished
		BASS.BASS_ChannelSetSync(previousChannel, BASS.BASS_SYNC_SLIDE, 3, new SYNCPROC() {
            public void SYNCPROC(int syncId, int streamHandle, int data, Object user) {
                // The sync removes itself, so it fires once.
                BASS.BASS_ChannelRemoveSync(streamHandle, syncId);
                freeChannel(previousChannel);
            }
        }, requestId);

		// The new channel starts silent and ramps to full while the previous one ramps to silence.
		// That second slide triggers the free registered above, so the sync has to exist before
		// the slide starts.
		BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, (float) 0.);
		BASS.BASS_ChannelPlay(handle, false);
		BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, (float) 1., 1500);
		BASS.BASS_ChannelSlideAttribute(previousChannel, BASS.BASS_ATTRIB_VOL, (float) 0., 1500);
		
		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(handle, info);
		// The end file position is the file size in bytes; dividing by 125 times the seconds gives
		// kilobits per second, so 9,600,000 bytes over 240 s gives 320. A zero length gives 0
		// instead of dividing by zero.
		long length = BASS.BASS_StreamGetFilePosition(handle, BASS.BASS_FILEPOS_END);
		if (total != 0)
			this.bitrate = Math.round(length / (125f * total));
		else
			this.bitrate = 0;
		this.sampleRate = info.freq;
		// Only URL streams have a buffer to report (initStream sets it).
		fileLength = 0;

		// Effects go on after playback has started, read fresh from the equalizer preferences.
		applyEffects(handle);

		return handle;
	}

	/**
	 * Opens path like openFile but does not start playback or change volume; when the tempo wrap
	 * fails, only the half-built source is freed.
	 */
	public int openFileAt(String path, int startSeconds, int stopSeconds, boolean equalizer) throws IOException {
		int handle = 0;
		if (equalizer) {
			handle = BASS.BASS_StreamCreateFile(path, 0, 0, 2097168);
			
			if (handle == 0) {
				handle = BASS.BASS_MusicLoad(path, 0, 0, 2228736, 0);

				if (handle == 0) {
					// Always throws, so handle is nonzero afterwards.
					throwBassError();
				}

			}
			final int source = handle;
			handle = BASS_FX.BASS_FX_TempoCreate(handle, 65552);
			if (handle == 0) {
				try {
					throwBassError();
				} finally {
					freeChannel(source);
				}
			}
		} else {
			handle = BASS.BASS_StreamCreateFile(path, 0, 0, 0);
			if (handle == 0) {
				handle = BASS.BASS_MusicLoad(path, 0, 0, 512, 0);

				if (handle == 0) {
					throwBassError();
				}

			}
		}

		int total = (int) BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE));

		// Unlike openFile, there is no crossfade and no previous channel is touched. Completion
		// fires exactly at stopSeconds, or at the natural end.
		if (stopSeconds != 0) {
			this.durationSeconds = stopSeconds - startSeconds;
			
            BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_POS, BASS.BASS_ChannelSeconds2Bytes(handle, stopSeconds), syncListener, 0);
		} else {
			this.durationSeconds = total - startSeconds;
            // An end sync needs no position, hence 0.
            BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_END, 0L, syncListener, 0);
		}

		if (startSeconds != 0)
			BASS.BASS_ChannelSetPosition(handle, BASS.BASS_ChannelSeconds2Bytes(handle, startSeconds), BASS.BASS_POS_BYTE);
		
		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(handle, info);
		long length = BASS.BASS_StreamGetFilePosition(handle, BASS.BASS_FILEPOS_END);
		if (total != 0)
			this.bitrate = Math.round(length / (125f * total));
		else
			this.bitrate = 0;
		this.sampleRate = info.freq;
		// Only URL streams have a buffer to report (initStream sets it).
		fileLength = 0;

		applyEffects(handle);

		return handle;
	}

	/**
	 * Download progress of a URL stream: buffered bytes per thousand of the file size, plus 70.
	 * For example, 300,000 buffered of 1,000,000 gives 370. Returns 0 for files, where fileLength
	 * is 0, and while closed.
	 */
	public int getPosition() {
		int progress = 0;
		if (fileLength != 0 && !closed) {
			progress = (int) (BASS.BASS_StreamGetFilePosition(channel, BASS.BASS_FILEPOS_BUFFER) * 1000 / fileLength);
			progress += 70;
		}
		return progress;
	}

	/**
	 * Adds a 15-band peaking EQ to chan with fixed centres and gains from the stored band values;
	 * a null enabledFreq is read from sp. One parameter object is reused, so the width set for
	 * band 0 carries through band 4.
	 */
	public void applyEqualizer(boolean[] enabledFreq, SharedPreferences sp, int chan) {
		BASS_BFX_PEAKEQ eq = new BASS_BFX_PEAKEQ();
		int[] eqJustValues = EqualizerBandsFragment.getBandValues(sp);

		if (enabledFreq == null) {
			enabledFreq = EqualizerEffFirstFragment.getEnabledFlags(sp);
		}

		eqHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_PEAKEQ, 0);
		eq.lChannel = BASS_FX.BASS_BFX_CHANALL;

		eq.lBand = 0;
		// enabledFreq[0] widens the five lowest bands: an equalF15 of 33 gives 0.4 × 2 = 0.8, and
		// 0 keeps 0.4.
		if (enabledFreq[0]) {
			eq.fBandwidth = computeBandwidth(sp.getFloat("equalF15", 0)) * 0.4f;
		} else {
			eq.fBandwidth = 0.4f;
		}
		eq.fCenter = 30;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[0]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 1;
		eq.fCenter = 47;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[1]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 2;
		eq.fCenter = 74;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[2]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 3;
		eq.fCenter = 115;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[3]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 4;
		eq.fCenter = 181;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[4]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		// Bands 5 to 11 always use the base width, whatever the low setting.
		eq.fBandwidth = 0.4f;
		eq.lBand = 5;
		eq.fCenter = 283;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[5]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 6;
		eq.fCenter = 443;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[6]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 7;
		eq.fCenter = 694;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[7]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 8;
		eq.fCenter = 1088;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[8]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 9;
		eq.fCenter = 1703;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[9]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 10;
		eq.fCenter = 2668;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[10]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 11;
		eq.fCenter = 4180;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[11]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 12;
		// enabledFreq[1] widens bands 12 to 14 the same way, using equalF16.
		if (enabledFreq[1]) {
			eq.fBandwidth = 0.4f * computeBandwidth(sp.getFloat("equalF16", 0));
		} else {
			eq.fBandwidth = 0.4f;
		}
		eq.fCenter = 6548;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[12]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 13;
		eq.fCenter = 10257;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[13]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

		eq.lBand = 14;
		eq.fCenter = 16000;
		eq.fGain = EqualizerBandsFragment.bandValueToGain(eqJustValues[14]);
		BASS.BASS_FXSetParameters(eqHandle, eq);

	}

	/**
	 * Adds each enabled effect to chan in a fixed order. enabledFreq slots 2 to 5 switch bass,
	 * treble, compressor and volume; effects slots 0 to 4 switch echo, autowah, reverb, flanger
	 * and damping. Pitch and pan are attributes and are set every time, with 50 neutral for both.
	 */
	private void applyEffects(int chan) {
		SharedPreferences sp = EqualizerHostFragment.getPrefs(MyApplication.getInstance());
		boolean[] enabledFreq = EqualizerEffFirstFragment.getEnabledFlags(sp);
		boolean[] effects = EqualizerEffSecondFragment.getEnabledEffects(sp);

		// The EQ is on unless the preference is stored as false.
		if (sp.getBoolean("equalizer", true)) {
			applyEqualizer(enabledFreq, sp, chan);
		}

		if (enabledFreq[2]) {
			setBassBoost(chan, sp.getFloat("equalF17", 25));
		}

		if (enabledFreq[3]) {
			setTrebleBoost(chan, sp.getFloat("equalF18", 60));
		}

		if (enabledFreq[4]) {
			setCompressor(chan, sp.getFloat("equalF19", 0));
		}

		if (enabledFreq[5]) {
			setVolume(chan, sp.getFloat("equalF20", 0));
		}

		setPitch(sp.getInt("equal22", 50), chan);

		setPan(sp.getInt("equal23", 50), chan);

		if (effects[0]) {
			setEcho(chan, sp.getFloat("equalF24", 0));
		}

		if (effects[1]) {
			setAutowah(chan, sp.getFloat("equalF25", 0));
		}

		if (effects[2]) {
			setReverb(chan, sp.getFloat("equalF26", 0));
		}

		if (effects[3]) {
			enableFlanger(chan);
		}

		if (effects[4]) {
			setDamping(chan);
		}
	}

	/**
	 * Adds the reverb, then sets its mix through setReverbMix, which reads the current parameters
	 * back first.
	 */
	public void setReverb(int chan, float mixPercent) {
		reverbHandle = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_REVERB, 1);
		setReverbMix(mixPercent);
	}

	public void setReverbMix(float mixPercent) {
		BASS_DX8_REVERB p = new BASS_DX8_REVERB();
		BASS.BASS_FXGetParameters(reverbHandle, p);
		// Percent to dB, down to the -96 dB floor of the parameter: 100 gives 0, 10 gives -20, and 0
		// gives -96.
		p.fReverbMix = (float) Math.max(-96, Math.log10(mixPercent / 100) * 20);
		BASS.BASS_FXSetParameters(reverbHandle, p);
	}

	public void setAutowah(int chan, float feedback) {
		BASS.BASS_ChannelRemoveFX(chan, autowahHandle);
		autowahHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_AUTOWAH, 1);
		setAutowahFeedback(feedback);
	}

	/**
	 * gain is a percent change, mapped by setVolumeLevel.
	 */
	public void setVolume(int chan, float gain) {
		volumeHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_VOLUME, 1);
		setVolumeLevel(gain);
	}

	public void setEcho(int chan, float wetDryMix) {
		echoHandle = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_ECHO, 1);
		setEchoWetDry(wetDryMix);
	}

	/**
	 * Reads the current echo parameters so that only the wet/dry mix changes; the value is passed
	 * unscaled.
	 */
	public void setEchoWetDry(float fWetDryMix) {
		BASS_DX8_ECHO p = new BASS_DX8_ECHO();
		BASS.BASS_FXGetParameters(echoHandle, p);
		p.fWetDryMix = fWetDryMix;
		BASS.BASS_FXSetParameters(echoHandle, p);
	}

	/**
	 * A gain of 0 gives 1.0 (unchanged), 50 gives 1.5 and -100 gives 0.
	 */
	public void setVolumeLevel(float gain) {
		BASS_BFX_VOLUME p = new BASS_BFX_VOLUME();
		BASS.BASS_FXGetParameters(volumeHandle, p);
		p.fVolume = (float) (gain / 100 + 1.0);
		BASS.BASS_FXSetParameters(volumeHandle, p);
	}

	/**
	 * seek from 0 to 100 maps linearly to -12 to +12 semitones; 50 gives 0 and 25 gives -6.
	 */
	public void setPitch(int seek, int chan) {
		BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, ((float) seek * 6 / 25) - 12);
	}

	/**
	 * A param of 50 gives a 0 percent tempo change, 0 gives -100 and 100 gives +100.
	 */
	public void setTempo(int chan, int param) {
		BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO, (param * 2) - 100);
	}

	/**
	 * Damping uses fixed settings; there is no user value.
	 */
	public void setDamping(int chan) {
		BASS.BASS_ChannelRemoveFX(chan, dampHandle);
		dampHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_DAMP, 3);
		BASS_BFX_DAMP da = new BASS_BFX_DAMP();
		da.fTarget = (float) 0.92;
		da.fQuiet = (float) 0.02;
		da.fRate = (float) 0.01;
		da.fGain = (float) 1.0;
		da.fDelay = (float) 0.2;
		da.lChannel = BASS_FX.BASS_BFX_CHANALL;
		BASS.BASS_FXSetParameters(dampHandle, da);
	}

	/** Takes the compressor, autowah or damping, by its BASS_FX type, off the channel chan. */
	public void removeEffect(int chan, int type) {
		// Any type other than compressor or autowah selects the damping handle.
		BASS.BASS_ChannelRemoveFX(chan, type == BASS_FX.BASS_FX_BFX_COMPRESSOR2 ? compressorHandle
				: type == BASS_FX.BASS_FX_BFX_AUTOWAH ? autowahHandle : dampHandle);
	}

	/**
	 * A low shelf at 150 Hz whose gain comes from shelfValueToGain; setBassGain retunes it later.
	 */
	public void setBassBoost(int chan, float gain) {
		bassBoostHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_BQF, 1);
		BASS_BFX_BQF boost = new BASS_BFX_BQF();
		boost.lFilter = BASS_FX.BASS_BFX_BQF_LOWSHELF;
		boost.fCenter = 150;
		boost.fGain = EqualizerBandsFragment.shelfValueToGain(gain);
		boost.fS = (float) 0.5;
		boost.lChannel = BASS_FX.BASS_BFX_CHANALL;
		BASS.BASS_FXSetParameters(bassBoostHandle, boost);
	}

	/**
	 * A high shelf at 7000 Hz with the same gain mapping; setTrebleGain retunes it later.
	 */
	public void setTrebleBoost(int chan, float gain) {
		trebleBoostHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_BQF, 1);
		BASS_BFX_BQF boost = new BASS_BFX_BQF();
		boost.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF;
		boost.fCenter = 7000;
		boost.fGain = EqualizerBandsFragment.shelfValueToGain(gain);
		boost.fS = (float) 0.5;
		boost.lChannel = BASS_FX.BASS_BFX_CHANALL;
		BASS.BASS_FXSetParameters(trebleBoostHandle, boost);
	}

	/**
	 * Read-modify-write, so the filter type, centre and slope set by setTrebleBoost stay as they
	 * are.
	 */
	public void setTrebleGain(float gain) {
		BASS_BFX_BQF boost = new BASS_BFX_BQF();
		BASS.BASS_FXGetParameters(trebleBoostHandle, boost);
		boost.fGain = EqualizerBandsFragment.shelfValueToGain(gain);
		BASS.BASS_FXSetParameters(trebleBoostHandle, boost);
	}

	public void setBassGain(float gain) {
		BASS_BFX_BQF boost = new BASS_BFX_BQF();
		BASS.BASS_FXGetParameters(bassBoostHandle, boost);
		boost.fGain = EqualizerBandsFragment.shelfValueToGain(gain);
		BASS.BASS_FXSetParameters(bassBoostHandle, boost);
	}

	/**
	 * A feedback of 0 gives -1.01, 50 gives -0.01 and 100 gives 0.99.
	 */
	public void setAutowahFeedback(float feedback) {
		BASS_BFX_AUTOWAH wfx = new BASS_BFX_AUTOWAH();
		BASS.BASS_FXGetParameters(autowahHandle, wfx);
		wfx.fFeedback = feedback / 50 - (float) 1.01;
		BASS.BASS_FXSetParameters(autowahHandle, wfx);
	}

	/**
	 * Attack, release and threshold are fixed; a gain setting of 0 gives 7 and 30 gives 4, so the
	 * output gain falls as the setting rises.
	 */
	public void setCompressor(int chan, float gain) {
		BASS.BASS_ChannelRemoveFX(chan, compressorHandle);
		compressorHandle = BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2);

		BASS_BFX_COMPRESSOR2 c2 = new BASS_BFX_COMPRESSOR2();
		BASS.BASS_FXGetParameters(compressorHandle, c2);
		c2.fAttack = 5;
		c2.fRelease = 300;
		c2.fThreshold = -20;
		c2.fGain = 7 - (gain / 10);
		BASS.BASS_FXSetParameters(compressorHandle, c2);
	}

	/**
	 * Uses the same gain mapping as setCompressor and keeps the other parameters.
	 */
	public void setCompressorGain(float gain) {
		BASS_BFX_COMPRESSOR2 c2 = new BASS_BFX_COMPRESSOR2();
		BASS.BASS_FXGetParameters(compressorHandle, c2);
		c2.fGain = 7 - (gain / 10);
		BASS.BASS_FXSetParameters(compressorHandle, c2);
	}

	/**
	 * lBand is set before reading, so the read returns that band's own parameters and only its
	 * gain changes.
	 */
	public void setBandGain(int bandGain, int bandNumber) {
		BASS_BFX_PEAKEQ eq = new BASS_BFX_PEAKEQ();
		eq.lBand = bandNumber;
		BASS.BASS_FXGetParameters(eqHandle, eq);
		eq.fGain = EqualizerBandsFragment.bandValueToGain(bandGain);
		BASS.BASS_FXSetParameters(eqHandle, eq);
	}

	/**
	 * A seek of 0 pans fully left (-1), 50 centres and 100 pans fully right.
	 */
	public void setPan(int seek, int chan) {
		BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_PAN, ((float) seek / 50) - 1);
	}

	/**
	 * Depth is fixed at 20 when the flanger is enabled.
	 */
	public void enableFlanger(int chan) {
		flangerHandle = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_FLANGER, 1);
		setFlangerDepth(20);
	}

	public void setFlangerDepth(int depth) {
		BASS_DX8_FLANGER f = new BASS_DX8_FLANGER();
		BASS.BASS_FXGetParameters(flangerHandle, f);
		f.fDepth = depth;
		BASS.BASS_FXSetParameters(flangerHandle, f);
	}

	/**
	 * Updates bands 0 to 4, the same group applyEqualizer widens from equalF15.
	 */
	public void setLowBandsBandwidth(float bandwidth) {
		for (int i = 0; i < 5; i++) {
			BASS_BFX_PEAKEQ eq = new BASS_BFX_PEAKEQ();
			eq.lBand = i;
			BASS.BASS_FXGetParameters(eqHandle, eq);

			eq.fBandwidth = 0.4f * computeBandwidth(bandwidth);
			BASS.BASS_FXSetParameters(eqHandle, eq);
		}
	}

	/**
	 * Reads the last BASS error code and always throws an IOException carrying the code and a
	 * message; codes not listed get a generic text. Callers rely on it never returning.
	 */
	private void throwBassError() throws IOException {
		int code = BASS.BASS_ErrorGetCode();
		String message;
		switch (code) {
		case BASS.BASS_ERROR_MEM:
			message = "Memory error";
			break;
		case BASS.BASS_ERROR_FILEOPEN:
			message = "Can't open the file";
			break;
		case BASS.BASS_ERROR_DRIVER:
			message = "Can't find a free/valid driver";
			break;
		case BASS.BASS_ERROR_BUFLOST:
			message = "The sample buffer was lost";
			break;
		case BASS.BASS_ERROR_HANDLE:
			message = "Invalid handle";
			break;
		case BASS.BASS_ERROR_FORMAT:
			message = "Unsupported sample format";
			break;
		case BASS.BASS_ERROR_POSITION:
			message = "Invalid position";
			break;
		case BASS.BASS_ERROR_INIT:
			// Re-runs library initialization before the exception is thrown; the current open
			// still fails.
			MyApplication.initBass(MyApplication.getInstance());
			message = "Init has not been successfully called";
			break;
		case BASS.BASS_ERROR_START:
			message = "Start has not been successfully called";
			break;
		case BASS.BASS_ERROR_ALREADY:
			message = "Already initialized/paused/whatever";
			break;
		case BASS.BASS_ERROR_NOCHAN:
			message = "Can't get a free channel";
			break;
		case BASS.BASS_ERROR_ILLTYPE:
			message = "An illegal type was specified";
			break;
		case BASS.BASS_ERROR_ILLPARAM:
			message = "An illegal parameter was specified";
			break;
		case BASS.BASS_ERROR_NO3D:
			message = "No 3D support";
			break;
		case BASS.BASS_ERROR_NOEAX:
			message = "No EAX support";
			break;
		case BASS.BASS_ERROR_DEVICE:
			message = "Illegal device number";
			break;
		case BASS.BASS_ERROR_NOPLAY:
			message = "Not playing";
			break;
		case BASS.BASS_ERROR_FREQ:
			message = "Illegal sample rate";
			break;
		case BASS.BASS_ERROR_NOTFILE:
			message = "The stream is not a file stream";
			break;
		case BASS.BASS_ERROR_NOHW:
			message = "No hardware voices available";
			break;
		case BASS.BASS_ERROR_EMPTY:
			message = "The MOD music has no sequence data";
			break;
		case BASS.BASS_ERROR_NONET:
			message = "No internet connection could be opened";
			break;
		case BASS.BASS_ERROR_CREATE:
			message = "Couldn't create the file";
			break;
		case BASS.BASS_ERROR_NOFX:
			message = "Effects are not available";
			break;
		case BASS.BASS_ERROR_NOTAVAIL:
			message = "Requested data is not available";
			break;
		case BASS.BASS_ERROR_DECODE:
			message = "The channel is a \"decoding channel\"";
			break;
		case BASS.BASS_ERROR_DX:
			message = "A sufficient DirectX version is not installed";
			break;
		case BASS.BASS_ERROR_TIMEOUT:
			message = "Connection timedout";
			break;
		case BASS.BASS_ERROR_FILEFORM:
			message = "Unsupported file format";
			break;
		case BASS.BASS_ERROR_SPEAKER:
			message = "Unavailable speaker";
			break;
		case BASS.BASS_ERROR_VERSION:
			message = "Invalid BASS version (used by add-ons)";
			break;
		case BASS.BASS_ERROR_CODEC:
			message = "Codec is not available/supported";
			break;
		case BASS.BASS_ERROR_ENDED:
			message = "The channel/file has ended";
			break;
		case BASS.BASS_ERROR_BUSY:
			message = "The device is busy";
			break;
		default:
			message = "Unknown error";
			break;
		}
		throw new IOException(code + " " + message);
	}

	/**
	 * Updates bands 12 to 14, the group applyEqualizer widens from equalF16.
	 */
	public void setHighBandsBandwidth(float bandwidth) {
		for (int i = 12; i < 15; i++) {
			BASS_BFX_PEAKEQ eq = new BASS_BFX_PEAKEQ();
			eq.lBand = i;
			BASS.BASS_FXGetParameters(eqHandle, eq);
			eq.fBandwidth = 0.4f * computeBandwidth(bandwidth);
			BASS.BASS_FXSetParameters(eqHandle, eq);
		}
	}

	/**
	 * A bandwidth of 0 gives 1, 33 gives 2 and 66 gives 3; callers multiply the result by 0.4.
	 */
	private static float computeBandwidth(float bandwidth) {
		return bandwidth / 33f + 1;
	}

	/**
	 * Finishes a channel made by openUrl: it records the sizes used by getPosition and the
	 * bitrate, sets an end sync and applies effects, none of which openUrl does itself.
	 */
	public void initStream(int chan) {
		fileLength = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);
		durationSeconds = (int) BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE));

		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(chan, info);
		if (durationSeconds != 0)
			this.bitrate = Math.round(fileLength / (125f * durationSeconds));
		else
			this.bitrate = 0;
		this.sampleRate = info.freq;

		// Unlike openFile, completion fires at the real end, with no early crossfade point.
		BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, syncListener, requestId);
		applyEffects(chan);
	}

	/**
	 * proc, when not null, is handed the stream's bytes as they download (see BASS.DOWNLOADPROC).
	 */
	public int openUrl(String path, boolean equalizer, BASS.DOWNLOADPROC proc) throws IOException {
		// Each call takes a new number under lock; at Integer.MAX_VALUE the counter wraps to 0
		// instead of overflowing.
		int myRequestId;
		synchronized (lock) {
			if (requestId == Integer.MAX_VALUE) {
				myRequestId = 0;
				requestId = 0;
			} else {
				myRequestId = requestId + 1;
				requestId = myRequestId;
			}
		}
		int handle = 0;

		if (!equalizer) {
			// The request number goes to BASS as user data, so proc receives it.
			handle = BASS.BASS_StreamCreateURL(path, 0, 0, proc, myRequestId);
			if (handle == 0)
				throwBassError();
		} else {
			handle = BASS.BASS_StreamCreateURL(path, 0, 2097168, proc,
					myRequestId);
			if (handle == 0)
				throwBassError();
			final int source = handle;
			handle = BASS_FX.BASS_FX_TempoCreate(handle, 65552);
			if (handle == 0) {
				try {
					throwBassError();
				} finally {
					freeChannel(source);
				}
			}
		}

		// A newer request was started while this one was connecting
		synchronized (lock) {
			// The handle is freed here so a superseded stream never reaches the caller.
			if (myRequestId != requestId) {
				if (handle != 0) {
					freeChannel(handle);
				}
				throw new IOException("This is not current request");
			}
		}
		return handle;
	}

	public void play() {
		// false keeps the current position rather than restarting.
		BASS.BASS_ChannelPlay(channel, false);
	}

	public void pause() {
		BASS.BASS_ChannelPause(channel);
	}

	/**
	 * True while a fade to pause is pending; resumeWithFade clears it, so a late slide sync does
	 * not pause the resumed channel.
	 */
	volatile boolean fading = false;

	public void pauseWithFade() {
		fading = true;
		// The sync fires when the volume slide ends and removes itself, so it runs once.
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_SLIDE, 1, new SYNCPROC() {
            @Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, handle);

				if (fading) {
					// Pauses whichever channel the field holds when the slide ends, not the handle
					// the sync was set on.
					BASS.BASS_ChannelPause(AudioPlayer.this.channel);
					fading = false;
				}
			}
		}, 666);

		BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 0, 450);
	}

	public void resumeWithFade() {
		// Cleared before playing, so a pending pause or stop sync does nothing.
		fading = false;
		BASS.BASS_ChannelPlay(channel, false);
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_SLIDE, 2, new SYNCPROC() {
            @Override
			public void SYNCPROC(int itself, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, itself);
			}
		}, 777);

		// Volume returns to 1 over 450 ms, the same time as pauseWithFade's fade out.
		BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1, 450);
	}

	public int getPositionSeconds() {
		// Truncated to whole seconds.
		return (int) BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE));
	}

	public void seek(float seconds) {
		BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, seconds), BASS.BASS_POS_BYTE);
	}

	/**
	 * A longer 1800 ms fade that, like pauseWithFade, only pauses the channel and does not free
	 * it.
	 */
	public void stopWithFade() {
		fading = true;
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_SLIDE, 0, new SYNCPROC() {
            @Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, handle);
				if (fading) {
					BASS.BASS_ChannelPause(AudioPlayer.this.channel);
					fading = false;
				}
			}
		}, requestId);
		BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 0, 1800);
	}

	/**
	 * Drops the volume to 0.05 at once, then after 800 ms slides it to 1 over 800 ms. new
	 * Handler() binds to the calling thread's Looper, so the calling thread needs one.
	 */
	public void fadeInDelayed() {
		BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0.05f);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
            public void run() {
				// channel is read when the runnable runs, so if the channel changes during the
				// delay, the newer one gets the slide.
				BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1, 800);
			}
		}, 800);
	}

	/**
	 * Frees the whole BASS library and its plugins, not only this player's channels.
	 */
	public void release() {
		BASS.BASS_Free();
		BASS.BASS_PluginFree(0);
	}

	/**
	 * Works for both kinds of handle the openers make: a stream is freed by BASS_StreamFree, and
	 * if that fails the handle is freed as tracker music.
	 */
	public static void freeChannel(Integer channel) {
		BASS.BASS_ChannelStop(channel);
		if (!BASS.BASS_StreamFree(channel)) {
			BASS.BASS_MusicFree(channel);
		}
	}

	/**
	 * Frees chan and clears the cached info; fileLength and durationSeconds keep their values.
	 */
	public void reset(int chan) {
		freeChannel(chan);
		closed = false;
		bitrate = 0;
		sampleRate = 0;
	}
}
