package com.elvaza.StellioLite;

import android.graphics.Bitmap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes small real audio files (silent MP3 frames or PCM WAV) with tags, for scans and playback. */
public final class TestMedia {

	private TestMedia() {
	}

	/** A silent MPEG-1 Layer III file, 128 kbps, 44.1 kHz, of the given seconds; untagged without a title. */
	public static File mp3(File file, int seconds, String title, String artist, String album, String genre, int track) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		for (int i = 0; i <= seconds * 44100 / 1152; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x40;
			out.write(frame);
		}
		out.close();
		return title == null ? file : tag(file, title, artist, album, genre, track);
	}

	/** A silent 16-bit mono PCM WAV file at 8 kHz of the given seconds. */
	public static File wav(File file, int seconds, String title, String artist, String album, String genre, int track) throws Exception {
		file.getParentFile().mkdirs();
		int samples = 8000 * seconds;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("RIFF"); data.writeInt(Integer.reverseBytes(36 + samples * 2));
		data.writeBytes("WAVEfmt "); data.writeInt(Integer.reverseBytes(16));
		data.writeShort(Short.reverseBytes((short) 1)); data.writeShort(Short.reverseBytes((short) 1));
		data.writeInt(Integer.reverseBytes(8000)); data.writeInt(Integer.reverseBytes(16000));
		data.writeShort(Short.reverseBytes((short) 2)); data.writeShort(Short.reverseBytes((short) 16));
		data.writeBytes("data"); data.writeInt(Integer.reverseBytes(samples * 2)); data.write(new byte[samples * 2]);
		OutputStream out = new FileOutputStream(file);
		out.write(bytes.toByteArray());
		out.close();
		return title == null ? file : tag(file, title, artist, album, genre, track);
	}

	private static File tag(File file, String title, String artist, String album, String genre, int track) throws Exception {
		java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.OFF);
		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		if (title != null) tag.setField(FieldKey.TITLE, title);
		if (artist != null) tag.setField(FieldKey.ARTIST, artist);
		if (album != null) tag.setField(FieldKey.ALBUM, album);
		if (genre != null) tag.setField(FieldKey.GENRE, genre);
		if (track > 0) tag.setField(FieldKey.TRACK, String.valueOf(track));
		audioFile.commit();
		return file;
	}

	/**
	 * The library folder the tests and the launcher scan: two artists (one with two albums), two
	 * genres, a subfolder, a folder hidden by .nomedia and an untagged file.
	 */
	public static File library(File root) throws Exception {
		mp3(new File(root, "Alpha - One.mp3"), 3, "One", "Alpha", "First", "Rock", 1);
		mp3(new File(root, "Alpha - Two.mp3"), 3, "Two", "Alpha", "First", "Rock", 2);
		wav(new File(root, "sub/Alpha - Three.wav"), 3, "Three", "Alpha", "Second", "Rock", 1);
		mp3(new File(root, "sub/Beta - Four.mp3"), 3, "Four", "Beta", "Only", "Jazz", 1);
		wav(new File(root, "untagged.wav"), 3, null, null, null, null, 0);
		wav(new File(root, "hidden/Gamma - Five.wav"), 3, "Five", "Gamma", "None", "Pop", 1);
		write(new File(root, "hidden/.nomedia"), "");
		return root;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** A small plain PNG, e.g. a folder's cover.png. */
	public static void png(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
