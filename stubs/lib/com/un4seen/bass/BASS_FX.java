// Stand-in for the un4seen BASS_FX 2.4 add-on (com.un4seen.bass.BASS_FX): no native code. Its tempo
// stream is a playable channel of the BASS stand-in over a decoding one; its effect parameter types
// are plain holders that BASS_FXSetParameters/BASS_FXGetParameters store and read back.
package com.un4seen.bass;

public class BASS_FX {

	public static final int BASS_FX_FREESOURCE = 0x10000;
	public static final int BASS_ATTRIB_TEMPO = 0x10000, BASS_ATTRIB_TEMPO_PITCH = 0x10001;
	public static final int BASS_FX_BFX_VOLUME = 0x10003, BASS_FX_BFX_PEAKEQ = 0x10004, BASS_FX_BFX_DAMP = 0x10008,
			BASS_FX_BFX_AUTOWAH = 0x10009, BASS_FX_BFX_COMPRESSOR2 = 0x10011, BASS_FX_BFX_BQF = 0x10013;
	public static final int BASS_BFX_CHANALL = -1;
	public static final int BASS_BFX_BQF_LOWSHELF = 7, BASS_BFX_BQF_HIGHSHELF = 8;

	public static int BASS_FX_GetVersion() {
		return 0x02040b00;
	}

	public static int BASS_FX_TempoCreate(int chan, int flags) {
		return BASS.tempoCreate(chan, flags);
	}

	public static class BASS_BFX_PEAKEQ {
		public int lBand;
		public float fBandwidth, fQ, fCenter, fGain;
		public int lChannel;
	}

	public static class BASS_BFX_AUTOWAH {
		public float fDryMix, fWetMix, fFeedback, fRate, fRange, fFreq;
		public int lChannel;
	}

	public static class BASS_BFX_VOLUME {
		public int lChannel;
		public float fVolume;
	}

	public static class BASS_BFX_DAMP {
		public float fTarget, fQuiet, fRate, fGain, fDelay;
		public int lChannel;
	}

	public static class BASS_BFX_BQF {
		public int lFilter;
		public float fCenter, fGain, fBandwidth, fQ, fS;
		public int lChannel;
	}

	public static class BASS_BFX_COMPRESSOR2 {
		public float fGain, fThreshold, fRatio, fAttack, fRelease;
		public int lChannel;
	}
}
