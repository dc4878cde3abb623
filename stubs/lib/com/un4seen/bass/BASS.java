// Stand-in for the un4seen BASS 2.4 Android library (com.un4seen.bass.BASS): a plain engine with no
// native code and no sound output. It keeps channels opened from files or HTTP URLs (length, sample
// rate and channels read from the file with jaudiotagger), a position that advances with the wall
// clock while playing (scaled by the tempo attribute), attributes and their slides, FX parameters,
// and fires SYNC_POS, SYNC_END and SYNC_SLIDE callbacks from a timer thread.
package com.un4seen.bass;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Produces no sound and decodes nothing, unlike the native library: a channel only keeps a byte
 * position that runs with the wall clock over the length its file header reports, effects store
 * parameters without changing anything, and syncs fire from a daemon thread that polls about every
 * 10 ms, so a SYNC_POS or SYNC_END can arrive that much after its moment.
 */
public class BASS {

	public static final int BASS_ERROR_MEM = 1, BASS_ERROR_FILEOPEN = 2, BASS_ERROR_DRIVER = 3, BASS_ERROR_BUFLOST = 4,
			BASS_ERROR_HANDLE = 5, BASS_ERROR_FORMAT = 6, BASS_ERROR_POSITION = 7, BASS_ERROR_INIT = 8,
			BASS_ERROR_START = 9, BASS_ERROR_ALREADY = 14, BASS_ERROR_NOCHAN = 18, BASS_ERROR_ILLTYPE = 19,
			BASS_ERROR_ILLPARAM = 20, BASS_ERROR_NO3D = 21, BASS_ERROR_NOEAX = 22, BASS_ERROR_DEVICE = 23,
			BASS_ERROR_NOPLAY = 24, BASS_ERROR_FREQ = 25, BASS_ERROR_NOTFILE = 27, BASS_ERROR_NOHW = 29,
			BASS_ERROR_EMPTY = 31, BASS_ERROR_NONET = 32, BASS_ERROR_CREATE = 33, BASS_ERROR_NOFX = 34,
			BASS_ERROR_NOTAVAIL = 37, BASS_ERROR_DECODE = 38, BASS_ERROR_DX = 39, BASS_ERROR_TIMEOUT = 40,
			BASS_ERROR_FILEFORM = 41, BASS_ERROR_SPEAKER = 42, BASS_ERROR_VERSION = 43, BASS_ERROR_CODEC = 44,
			BASS_ERROR_ENDED = 45, BASS_ERROR_BUSY = 46;
	public static final int BASS_ATTRIB_VOL = 2, BASS_ATTRIB_PAN = 3;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_FILEPOS_CURRENT = 0, BASS_FILEPOS_DOWNLOAD = 1, BASS_FILEPOS_END = 2,
			BASS_FILEPOS_START = 3, BASS_FILEPOS_BUFFER = 5;
	public static final int BASS_SYNC_POS = 0, BASS_SYNC_END = 2, BASS_SYNC_SLIDE = 5, BASS_SYNC_ONETIME = 0x80000000;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_FX_DX8_ECHO = 3, BASS_FX_DX8_FLANGER = 4, BASS_FX_DX8_REVERB = 8;

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC {
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq, chans, flags, ctype, origres, plugin, sample;
		public String filename;
	}

	public static class BASS_DX8_ECHO {
		public float fWetDryMix, fFeedback, fLeftDelay, fRightDelay;
		public boolean lPanDelay;
	}

	public static class BASS_DX8_FLANGER {
		public float fWetDryMix, fDepth, fFeedback, fFrequency;
		public int lWaveform;
		public float fDelay;
		public int lPhase;
	}

	public static class BASS_DX8_REVERB {
		public float fInGain, fReverbMix, fReverbTime, fHighFreqRTRatio;
	}

	private static class Sync {
		int id, type;
		long param;
		SYNCPROC proc;
		Object user;
	}

	private static class Slide {
		float from, to;
		long start, time;
	}

	private static class Channel {
		int handle, flags, freq, chans, source;
		boolean music, playing, ended;
		File file;
		boolean temporary, url;
		long fileSize, length, base, lastPos;
		long started;
		final Map<Integer, Float> attribs = new HashMap<Integer, Float>();
		final Map<Integer, Slide> slides = new HashMap<Integer, Slide>();
		final List<Sync> syncs = new ArrayList<Sync>();

		long bytesPerSecond() {
			return (long) freq * chans * 2;
		}

		float attrib(int a) {
			Float v = attribs.get(a);
			return v != null ? v : a == BASS_ATTRIB_VOL ? 1f : 0f;
		}

		long position(long now) {
			if (!playing)
				return base;
			double speed = 1 + attrib(BASS_FX.BASS_ATTRIB_TEMPO) / 100.0;
			long p = base + (long) ((now - started) / 1e9 * bytesPerSecond() * speed);
			return Math.min(p, length);
		}

		void setAttrib(int a, float value, long now) {
			// The position is rebased so a tempo change only affects the time after it.
			base = position(now);
			started = now;
			attribs.put(a, value);
		}
	}

	private static class Fx {
		int channel, type;
		final Map<Integer, Object> params = new HashMap<Integer, Object>();
	}

	private static final Object lock = new Object();
	private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static final Map<Integer, Fx> effects = new HashMap<Integer, Fx>();
	private static final ThreadLocal<Integer> error = new ThreadLocal<Integer>();
	private static boolean initialized;
	private static int nextHandle = 0x10000;
	// Held so the silenced logger is not collected and recreated at its default level.
	private static final Logger tagLog = Logger.getLogger("org.jaudiotagger");

	static {
		tagLog.setLevel(Level.OFF);
		Thread timer = new Thread("BASS timer") {
			@Override
			public void run() {
				while (true) {
					tick();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		timer.setDaemon(true);
		timer.start();
	}

	private static boolean fail(int code) {
		error.set(code);
		return false;
	}

	private static int none(int code) {
		error.set(code);
		return 0;
	}

	private static boolean ok() {
		error.set(0);
		return true;
	}

	/** What a call does with the channel or FX it names. */
	private interface Call<S, T> {
		T run(S s);
	}

	/**
	 * Runs call under the lock on what handle names in table; when there is none, the error is
	 * BASS_ERROR_HANDLE and the answer is missing.
	 */
	private static <S, T> T on(Map<Integer, S> table, int handle, T missing, Call<S, T> call) {
		synchronized (lock) {
			S s = table.get(handle);
			if (s != null)
				return call.run(s);
			fail(BASS_ERROR_HANDLE);
			return missing;
		}
	}

	private static <T> T onChannel(int handle, T missing, Call<Channel, T> call) {
		return on(channels, handle, missing, call);
	}

	/** Like onChannel for a call that succeeds once the channel is found (its own errors come after). */
	private static <T> T query(int handle, T missing, Call<Channel, T> call) {
		return onChannel(handle, missing, c -> {
			ok();
			return call.run(c);
		});
	}

	/** Fires the syncs whose moment has come; the callbacks run outside the lock. */
	private static void tick() {
		List<Object[]> fire = new ArrayList<Object[]>();
		synchronized (lock) {
			long now = System.nanoTime();
			for (Channel c : channels.values()) {
				for (Iterator<Map.Entry<Integer, Slide>> it = c.slides.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Integer, Slide> e = it.next();
					Slide s = e.getValue();
					long elapsed = (now - s.start) / 1000000;
					if (elapsed >= s.time) {
						c.setAttrib(e.getKey(), s.to, now);
						it.remove();
						collect(c, BASS_SYNC_SLIDE, e.getKey(), fire);
					} else
						c.setAttrib(e.getKey(), s.from + (s.to - s.from) * elapsed / s.time, now);
				}
				if (!c.playing)
					continue;
				long p = c.position(now);
				for (Sync s : c.syncs)
					if ((s.type & 0xffffff) == BASS_SYNC_POS && c.lastPos < s.param && s.param <= p)
						fire.add(new Object[]{s, c.handle, 0});
				c.lastPos = p;
				if (p >= c.length) {
					c.playing = false;
					c.ended = true;
					c.base = c.length;
					collect(c, BASS_SYNC_END, 0, fire);
				}
			}
			for (Object[] f : fire) {
				Sync s = (Sync) f[0];
				if ((s.type & BASS_SYNC_ONETIME) != 0)
					channels.get((Integer) f[1]).syncs.remove(s);
			}
		}
		for (Object[] f : fire) {
			Sync s = (Sync) f[0];
			try {
				s.proc.SYNCPROC(s.id, (Integer) f[1], (Integer) f[2], s.user);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private static void collect(Channel c, int type, int data, List<Object[]> fire) {
		for (Sync s : c.syncs)
			if ((s.type & 0xffffff) == type)
				fire.add(new Object[]{s, c.handle, data});
	}

	/**
	 * The device, frequency and flags are ignored and no output device is opened; the only failure
	 * is a second call before BASS_Free, with BASS_ERROR_ALREADY.
	 */
	public static boolean BASS_Init(int device, int freq, int flags) {
		synchronized (lock) {
			if (initialized)
				return fail(BASS_ERROR_ALREADY);
			initialized = true;
			return ok();
		}
	}

	public static boolean BASS_Free() {
		synchronized (lock) {
			if (!initialized)
				return fail(BASS_ERROR_INIT);
			for (Channel c : new ArrayList<Channel>(channels.values()))
				free(c);
			initialized = false;
			return ok();
		}
	}

	/**
	 * Every option is ignored and the call always reports success, whereas the library applies the
	 * setting.
	 */
	public static boolean BASS_SetConfig(int option, int value) {
		return ok();
	}

	/**
	 * Nothing ever loads: an existing file fails with BASS_ERROR_FILEFORM and a missing one with
	 * BASS_ERROR_FILEOPEN, and 0 is always returned, where the library would add the plugin's
	 * formats.
	 */
	public static int BASS_PluginLoad(String file, int flags) {
		fail(new File(file).exists() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN);
		return 0;
	}

	public static boolean BASS_PluginFree(int handle) {
		return ok();
	}

	public static int BASS_ErrorGetCode() {
		Integer code = error.get();
		return code == null ? 0 : code;
	}

	/** Reads length, sample rate and channels of an audio file; null when it is not one. */
	private static Channel probe(File file, String ext) {
		try {
			AudioFile af = ext != null ? AudioFileIO.readAs(file, ext) : AudioFileIO.read(file);
			AudioHeader h = af.getAudioHeader();
			Channel c = new Channel();
			c.file = file;
			c.fileSize = file.length();
			c.freq = h.getSampleRateAsNumber() > 0 ? h.getSampleRateAsNumber() : 44100;
			c.chans = h.getChannels() != null && h.getChannels().trim().startsWith("1") ? 1 : 2;
			c.length = toBytes(c, h.getPreciseTrackLength());
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	private static int add(Channel c, int flags) {
		c.handle = nextHandle++;
		c.flags = flags;
		channels.put(c.handle, c);
		ok();
		return c.handle;
	}

	/** The local file a create call opens; null (error set) when BASS is not initialized or there is no such file. */
	private static File local(String file) {
		if (!initialized) {
			fail(BASS_ERROR_INIT);
			return null;
		}
		File f = new File(file);
		if (f.isFile())
			return f;
		fail(BASS_ERROR_FILEOPEN);
		return null;
	}

	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		synchronized (lock) {
			File f = local(file);
			if (f == null)
				return 0;
			Channel c = probe(f, null);
			if (c == null)
				return none(BASS_ERROR_FILEFORM);
			return add(c, flags);
		}
	}

	/** Tracker modules can't be decoded here: they open with a length of 0. */
	public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
		synchronized (lock) {
			File f = local(file);
			if (f == null)
				return 0;
			if (!f.getName().toLowerCase().matches(".*\\.(mod|xm|it|s3m|mtm|umx|mo3)"))
				return none(BASS_ERROR_FILEFORM);
			Channel c = new Channel();
			c.file = f;
			c.fileSize = f.length();
			c.freq = freq != 0 ? freq : 44100;
			c.chans = 2;
			c.music = true;
			return add(c, flags);
		}
	}

	/**
	 * Downloads the whole body before returning (handing each piece to proc as it arrives, then null
	 * and 0 at the end), then reads the downloaded copy like a file.
	 */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		synchronized (lock) {
			if (!initialized)
				return none(BASS_ERROR_INIT);
		}
		File tmp = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			if (conn.getResponseCode() >= 400) {
				conn.disconnect();
				return none(BASS_ERROR_FILEOPEN);
			}
			String path = new URL(url).getPath();
			String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.') + 1) : "mp3";
			tmp = File.createTempFile("bass", "." + ext);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				if (proc != null) {
					byte[] piece = new byte[n];
					System.arraycopy(buf, 0, piece, 0, n);
					proc.DOWNLOADPROC(ByteBuffer.wrap(piece), n, user);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			if (proc != null)
				proc.DOWNLOADPROC(null, 0, user);
			synchronized (lock) {
				Channel c = probe(tmp, ext);
				if (c == null) {
					tmp.delete();
					return none(BASS_ERROR_FILEFORM);
				}
				c.temporary = c.url = true;
				return add(c, flags);
			}
		} catch (SocketTimeoutException e) {
			if (tmp != null)
				tmp.delete();
			return none(BASS_ERROR_TIMEOUT);
		} catch (Exception e) {
			if (tmp != null)
				tmp.delete();
			return none(BASS_ERROR_FILEOPEN);
		}
	}

	/** The tempo stream of BASS_FX: a playable channel over a decoding one. */
	static int tempoCreate(int chan, int flags) {
		return onChannel(chan, 0, src -> {
			if ((src.flags & BASS_STREAM_DECODE) == 0)
				return none(BASS_ERROR_DECODE);
			Channel c = new Channel();
			c.file = src.file;
			c.fileSize = src.fileSize;
			c.freq = src.freq;
			c.chans = src.chans;
			c.length = src.length;
			c.url = src.url;
			c.source = (flags & BASS_FX.BASS_FX_FREESOURCE) != 0 ? chan : 0;
			return add(c, flags & ~BASS_STREAM_DECODE);
		});
	}

	private static void free(Channel c) {
		channels.remove(c.handle);
		for (Iterator<Fx> it = effects.values().iterator(); it.hasNext(); )
			if (it.next().channel == c.handle)
				it.remove();
		if (c.temporary)
			c.file.delete();
		Channel src = channels.get(c.source);
		if (src != null)
			free(src);
	}

	/** Frees a stream (music false) or a tracker module (music true); the other kind is a wrong handle. */
	private static boolean free(int handle, boolean music) {
		return onChannel(handle, false, c -> {
			if (c.music != music)
				return fail(BASS_ERROR_HANDLE);
			free(c);
			return ok();
		});
	}

	public static boolean BASS_StreamFree(int handle) {
		return free(handle, false);
	}

	public static boolean BASS_MusicFree(int handle) {
		return free(handle, true);
	}

	/**
	 * For BASS_FILEPOS_CURRENT the answer is only an estimate scaled from the play position, e.g.
	 * 1,000,000 of 4,000,000 bytes played in a 2,000,000-byte file gives 500,000, rather than the
	 * point the decoder has really read to.
	 */
	public static long BASS_StreamGetFilePosition(int handle, int mode) {
		return query(handle, -1L, c -> {
			switch (mode) {
				case BASS_FILEPOS_END:
					return c.fileSize;
				case BASS_FILEPOS_START:
					return 0L;
				case BASS_FILEPOS_CURRENT:
					return c.length == 0 ? 0 : (long) ((double) c.position(System.nanoTime()) / c.length * c.fileSize);
				case BASS_FILEPOS_DOWNLOAD:
				case BASS_FILEPOS_BUFFER:
					if (c.url)
						return c.fileSize;
					fail(BASS_ERROR_NOTFILE);
					return -1L;
				default:
					fail(BASS_ERROR_ILLPARAM);
					return -1L;
			}
		});
	}

	private static long toBytes(Channel c, double pos) {
		long block = c.chans * 2;
		return (long) (pos * c.bytesPerSecond()) / block * block;
	}

	public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
		return query(handle, -1.0, c -> (double) pos / c.bytesPerSecond());
	}

	public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
		return query(handle, -1L, c -> toBytes(c, pos));
	}

	/**
	 * The mode argument is ignored, so the length is always in bytes whatever mode is asked for.
	 */
	public static long BASS_ChannelGetLength(int handle, int mode) {
		return query(handle, -1L, c -> c.length);
	}

	public static long BASS_ChannelGetPosition(int handle, int mode) {
		return query(handle, -1L, c -> c.position(System.nanoTime()));
	}

	public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		return onChannel(handle, false, c -> {
			if (pos < 0 || pos > c.length)
				return fail(BASS_ERROR_POSITION);
			c.base = pos;
			c.lastPos = pos;
			c.started = System.nanoTime();
			c.ended = false;
			return ok();
		});
	}

	public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		return query(handle, 0, c -> {
			Sync s = new Sync();
			s.id = nextHandle++;
			s.type = type;
			s.param = param;
			s.proc = proc;
			s.user = user;
			c.syncs.add(s);
			return s.id;
		});
	}

	public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
		return onChannel(handle, false, c -> {
			for (Iterator<Sync> it = c.syncs.iterator(); it.hasNext(); )
				if (it.next().id == sync) {
					it.remove();
					return ok();
				}
			return fail(BASS_ERROR_HANDLE);
		});
	}

	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		return onChannel(handle, false, c -> {
			c.slides.remove(attrib);
			c.setAttrib(attrib, value, System.nanoTime());
			return ok();
		});
	}

	public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
		return onChannel(handle, false, c -> {
			Slide s = new Slide();
			s.from = c.attrib(attrib & 0xffffff);
			s.to = value;
			s.start = System.nanoTime();
			s.time = time;
			c.slides.put(attrib & 0xffffff, s);
			return ok();
		});
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		return onChannel(handle, false, c -> {
			if ((c.flags & BASS_STREAM_DECODE) != 0)
				return fail(BASS_ERROR_DECODE);
			if (restart || c.ended) {
				c.base = 0;
				c.lastPos = 0;
				c.ended = false;
			}
			if (!c.playing) {
				c.playing = true;
				c.started = System.nanoTime();
			}
			return ok();
		});
	}

	/** Holds the position where it is and stops the clock. */
	private static boolean stop(Channel c) {
		c.base = c.position(System.nanoTime());
		c.playing = false;
		return ok();
	}

	public static boolean BASS_ChannelPause(int handle) {
		return onChannel(handle, false, c -> c.playing ? stop(c) : fail(BASS_ERROR_NOPLAY));
	}

	public static boolean BASS_ChannelStop(int handle) {
		return onChannel(handle, false, BASS::stop);
	}

	/**
	 * Only freq, chans, flags and filename are set; ctype, origres, plugin and sample keep
	 * whatever the caller left in them, while the library fills every field.
	 */
	public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		return onChannel(handle, false, c -> {
			info.freq = c.freq;
			info.chans = c.chans;
			info.flags = c.flags;
			info.filename = c.file != null ? c.file.getPath() : null;
			return ok();
		});
	}

	/**
	 * The type and priority are neither checked nor used, so any type gets a handle and the sound
	 * is unchanged; the library fails on a type it does not support.
	 */
	public static int BASS_ChannelSetFX(int handle, int type, int priority) {
		return query(handle, 0, c -> {
			Fx fx = new Fx();
			fx.channel = handle;
			fx.type = type;
			int h = nextHandle++;
			effects.put(h, fx);
			return h;
		});
	}

	/** Takes the effect fx off the channel; BASS_ERROR_HANDLE when fx is not an effect on that channel. */
	public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
		return onChannel(handle, false, c -> {
			Fx f = effects.get(fx);
			if (f == null || f.channel != handle)
				return fail(BASS_ERROR_HANDLE);
			effects.remove(fx);
			return ok();
		});
	}

	/** Peak-EQ parameters are kept per band (lBand); others as one set per FX. */
	private static int key(Object params) {
		return params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
	}

	private static void copy(Object from, Object to) throws IllegalAccessException {
		for (Field f : from.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				f.set(to, f.get(from));
	}

	public static boolean BASS_FXSetParameters(int handle, Object params) {
		return on(effects, handle, false, fx -> {
			try {
				Object stored = params.getClass().newInstance();
				copy(params, stored);
				fx.params.put(key(params), stored);
			} catch (Exception e) {
				return fail(BASS_ERROR_ILLPARAM);
			}
			return ok();
		});
	}

	public static boolean BASS_FXGetParameters(int handle, Object params) {
		return on(effects, handle, false, fx -> {
			Object stored = fx.params.get(key(params));
			try {
				if (stored != null && stored.getClass() == params.getClass())
					copy(stored, params);
			} catch (IllegalAccessException e) {
				return fail(BASS_ERROR_ILLPARAM);
			}
			return ok();
		});
	}
}
