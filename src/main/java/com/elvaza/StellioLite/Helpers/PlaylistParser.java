/*
 * Turns a playlist file into Audio items for playback. parse reads the lines into three parallel
 * lists of paths, titles and lengths, then resolves each path against the playlist's folder and
 * hands it to toAudio for a library lookup. In .pls the number in each key picks the slot, so
 * entries may come in any order. In .m3u the pending #EXTINF values attach to the next path line.
 */
package com.elvaza.StellioLite.Helpers;

import android.content.Context;
import android.database.Cursor;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads a playlist file: .pls (FileN=, TitleN=, LengthN=) or .m3u/.m3u8 (one path a line, with or
 * without #EXTINF:seconds,Artist - Title). Relative paths are taken from the playlist's folder.
 * An entry found in the library comes from its row, any other one is played from its path.
 */
public class PlaylistParser {

    /**
     * The tracks in file order; empty (never null) when the file can't be read.
     */
    public static ArrayList parse(File playlistFile, Context context) {
        ArrayList list = new ArrayList();
        // Any name not ending in .pls is read as m3u.
        boolean pls = playlistFile.getName().toLowerCase().endsWith(".pls");
        File folder = playlistFile.getAbsoluteFile().getParentFile();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile), "UTF-8"));
            ArrayList<String> paths = new ArrayList<String>();
            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<Integer> durations = new ArrayList<Integer>();
            String extinfTitle = null;
            int extinfDuration = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // trim leaves a byte order mark in place because it is above space, so it is cut
                // here; otherwise the first key or path would not match.
                if (line.startsWith("\uFEFF"))
                    line = line.substring(1);
                if (line.length() == 0)
                    continue;
                if (pls) {
                    int eq = line.indexOf('=');
                    if (eq < 0)
                        continue;
                    String key = line.substring(0, eq).toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    int index;
                    // "File12" gives index 12; a key such as "filename" gives -1 and is skipped
                    // below.
                    if (key.startsWith("file")) index = number(key.substring(4));
                    else if (key.startsWith("title")) index = number(key.substring(5));
                    else if (key.startsWith("length")) index = number(key.substring(6));
                    else continue;
                    if (index < 1)
                        continue;
                    // Pads the lists so that index - 1 is valid. For example, File3 read first
                    // makes three slots, and slots 1 and 2 stay null until their keys come.
                    while (paths.size() < index) {
                        paths.add(null);
                        titles.add(null);
                        durations.add(0);
                    }
                    if (key.startsWith("file")) paths.set(index - 1, value);
                    else if (key.startsWith("title")) titles.set(index - 1, value);
                    else durations.set(index - 1, Math.max(number(value), 0));
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:215,Queen - Bohemian Rhapsody" gives 215 and "Queen - Bohemian
                    // Rhapsody"; "#EXTINF:-1,x" gives 0.
                    extinfDuration = Math.max(number(line.substring(8, comma < 0 ? line.length() : comma)), 0);
                    extinfTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    paths.add(line);
                    titles.add(extinfTitle);
                    durations.add(extinfDuration);
                    // The values are reset so a later path without its own #EXTINF does not
                    // inherit them.
                    extinfTitle = null;
                    extinfDuration = 0;
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                // A .pls slot that has only TitleN or LengthN and no FileN is skipped.
                if (paths.get(i) != null)
                    list.add(toAudio(resolve(paths.get(i), folder), titles.get(i), durations.get(i)));
            }
        } catch (IOException e) {
            // an unreadable file gives the entries read so far
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }
        return list;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // A parse failure gives -1, which callers treat as no index or as length 0.
            return -1;
        }
    }

    private static String resolve(String path, File folder) {
        if (path.startsWith("file://"))
            path = path.substring(7);
        // Turns Windows separators into '/' so File can split the path.
        path = path.replace('\\', '/');
        File file = new File(path);
        // A relative entry is taken from the playlist's own folder.
        if (!file.isAbsolute())
            file = new File(folder, path);
        // drops "." and ".." without following links, so the path matches the scanned one
        return new File(file.toURI().normalize()).getPath();
    }

    /**
     * The library row of the file, else an Audio from the entry's "Artist - Title" (or the file
     * name) and length.
     */
    private static Audio toAudio(String path, String title, int duration) {
        // Matches the exact _data path; when several cue tracks share the file, the one with the
        // lowest cue_start is used.
        Cursor cursor = DatabaseHelper.getInstance().database.query("alltracks", DatabaseHelper.COLUMNS,
                "_data = ?", new String[]{path}, null, null, "cue_start", "1");
        ArrayList<Audio> rows = Audio.fromCursor(cursor, false);
        cursor.close();
        if (rows.size() > 0)
            return rows.get(0);
        String artist = "<unknown>";
        if (StringUtils.isEmpty(title)) {
            title = StringUtils.removeExtension(new File(path).getName());
        } else {
            int dash = title.indexOf(" - ");
            // dash > 0 keeps a title that starts with " - " whole, leaving the artist as
            // <unknown>.
            if (dash > 0) {
                artist = title.substring(0, dash).trim();
                title = title.substring(dash + 3).trim();
            }
        }
        return new Audio(path, title, artist, "<unknown>", duration);
    }
}
