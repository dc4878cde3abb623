// Stand-in for the app's native folder scanner library (the JNI side behind NativeScanListener):
// walks a folder tree in Java, skips folders holding ".nomedia", reads each audio file's tags and
// header with jaudiotagger, splits .cue sheets into their tracks and reports .m3u/.m3u8/.pls files.
package com.elvaza.StellioLite.Tasks;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeScanner {

	private static final String UNKNOWN = "<unknown>";
	private static final Pattern AUDIO = Pattern.compile(
			".*\\.(mp3|wav|flac|ogg|oga|opus|m4a|aac|mp4|wma|aif|aiff|ape|mpc|wv|mod|xm|it|s3m)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PLAYLIST = Pattern.compile(".*\\.(m3u|m3u8|pls)", Pattern.CASE_INSENSITIVE);
	private static final Pattern COVER = Pattern.compile(".*(cover|folder|front|album).*\\.(jpe?g|png)", Pattern.CASE_INSENSITIVE);
	// Held so the silenced logger is not collected and recreated at its default level.
	private static final Logger tagLog = Logger.getLogger("org.jaudiotagger");

	/**
	 * Reports every audio file, cue track and playlist file under folder to listener, on the
	 * calling thread. Audio files that a cue sheet of their folder splits are reported only as its
	 * tracks. Single-byte tag texts (ID3v1, ISO-8859-1 frames) are decoded with encoding; null
	 * reads them as ISO-8859-1.
	 */
	public static void scan(String folder, String encoding, NativeScanListener listener) {
		tagLog.setLevel(Level.OFF);
		scanFolder(new File(folder), encoding, listener);
	}

	private static void scanFolder(File dir, String encoding, NativeScanListener listener) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists())
			return;
		Arrays.sort(files);
		String cover = null;
		for (File f : files)
			if (f.isFile() && COVER.matcher(f.getName()).matches()) {
				cover = f.getAbsolutePath();
				break;
			}
		Set<String> split = new HashSet<String>();
		for (File f : files)
			if (f.isFile() && f.getName().toLowerCase().endsWith(".cue"))
				split.addAll(readCue(f, cover, listener));
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory())
				scanFolder(f, encoding, listener);
			else if (PLAYLIST.matcher(name).matches())
				listener.onGetPls(name.substring(0, name.lastIndexOf('.')), f.getAbsolutePath());
			else if (AUDIO.matcher(name).matches() && !split.contains(f.getAbsolutePath()))
				readAudio(f, cover, encoding, listener);
		}
	}

	private static String orUnknown(String s) {
		return s == null || s.trim().length() == 0 ? UNKNOWN : s.trim();
	}

	private static String text(Tag tag, FieldKey key, String encoding) throws Exception {
		String text = tag.getFirst(key);
		TagField field = tag.getFirstField(key);
		if (encoding != null && (tag instanceof ID3v1Tag || field instanceof AbstractID3v2Frame
				&& ((AbstractID3v2Frame) field).getBody().getTextEncoding() == TextEncoding.ISO_8859_1))
			text = new String(text.getBytes("ISO-8859-1"), encoding);
		return text;
	}

	private static void readAudio(File f, String cover, String encoding, NativeScanListener listener) {
		String name = f.getName();
		String title = name.substring(0, name.lastIndexOf('.'));
		String artist = null, album = null, genre = null;
		int bitrate = 0, duration = 0, sampleRate = 0, channels = 0;
		try {
			AudioFile af = AudioFileIO.read(f);
			AudioHeader h = af.getAudioHeader();
			bitrate = (int) h.getBitRateAsNumber();
			duration = h.getTrackLength();
			sampleRate = h.getSampleRateAsNumber();
			channels = h.getChannels() != null && h.getChannels().trim().startsWith("1") ? 1 : 2;
			Tag tag = af.getTag();
			if (tag != null) {
				if (text(tag, FieldKey.TITLE, encoding).trim().length() > 0)
					title = text(tag, FieldKey.TITLE, encoding).trim();
				artist = text(tag, FieldKey.ARTIST, encoding);
				album = text(tag, FieldKey.ALBUM, encoding);
				genre = text(tag, FieldKey.GENRE, encoding);
			}
		} catch (Exception e) {
			// Unreadable header or tags: the file is still reported, titled by its name.
		}
		listener.onGetAudio(orUnknown(artist), orUnknown(album), title, cover, f.getAbsolutePath(),
				orUnknown(genre), bitrate, duration, sampleRate, channels);
	}

	private static String value(String line, String key) {
		String rest = line.substring(key.length()).trim();
		if (rest.startsWith("\"")) {
			int end = rest.indexOf('"', 1);
			return end > 0 ? rest.substring(1, end) : rest.substring(1);
		}
		return rest;
	}

	/**
	 * Reports each track of a cue sheet with the path of its audio file (in the cue argument) and
	 * its start and end seconds; the last track of a file ends at 0, the file's end. Returns the
	 * paths of the audio files it split.
	 */
	private static List<String> readCue(File cueFile, String cover, NativeScanListener listener) {
		List<String> split = new ArrayList<String>();
		List<String[]> tracks = new ArrayList<String[]>();
		String albumArtist = null, album = null, genre = null, file = null;
		String[] track = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cueFile), "UTF-8"));
			String line;
			Pattern index = Pattern.compile("INDEX\\s+01\\s+(\\d+):(\\d+):(\\d+)");
			while ((line = in.readLine()) != null) {
				line = line.trim().replace("\uFEFF", "");
				if (line.startsWith("FILE ")) {
					String name = value(line, "FILE");
					int type = name.lastIndexOf(' ');
					File audio = new File(cueFile.getParentFile(), name);
					// An unquoted name is followed by the file type (e.g. WAVE).
					if (!audio.exists() && type > 0)
						audio = new File(cueFile.getParentFile(), name.substring(0, type));
					file = audio.getAbsolutePath();
					track = null;
				} else if (line.startsWith("TRACK ")) {
					// file, title, performer, start seconds
					track = new String[]{file, null, null, null};
					tracks.add(track);
				} else if (line.startsWith("TITLE ")) {
					if (track == null)
						album = value(line, "TITLE");
					else
						track[1] = value(line, "TITLE");
				} else if (line.startsWith("PERFORMER ")) {
					if (track == null)
						albumArtist = value(line, "PERFORMER");
					else
						track[2] = value(line, "PERFORMER");
				} else if (line.startsWith("REM GENRE ")) {
					genre = value(line, "REM GENRE");
				} else if (track != null) {
					Matcher m = index.matcher(line);
					if (m.find())
						track[3] = String.valueOf(Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)));
				}
			}
			in.close();
		} catch (Exception e) {
			return split;
		}
		for (int i = 0; i < tracks.size(); i++) {
			String[] t = tracks.get(i);
			if (t[0] == null || t[3] == null || !new File(t[0]).exists())
				continue;
			String[] next = i + 1 < tracks.size() ? tracks.get(i + 1) : null;
			int end = next != null && t[0].equals(next[0]) && next[3] != null ? Integer.parseInt(next[3]) : 0;
			String title = t[1] != null ? t[1] : "Track " + (i + 1);
			listener.onGetCueAudio(orUnknown(t[2] != null ? t[2] : albumArtist), orUnknown(album), title, cover,
					t[0], orUnknown(genre), Integer.parseInt(t[3]), end);
			if (!split.contains(t[0]))
				split.add(t[0]);
		}
		return split;
	}
}
