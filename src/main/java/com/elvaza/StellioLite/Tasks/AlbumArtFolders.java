package com.elvaza.StellioLite.Tasks;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.api.CoverLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Covers. A track's local cover is an image file in its folder (a local track's) or the cover
 * saved for it in the album art folder (pref "folderalbumart"). Run as a task with one Audio, it
 * asks CoverLookup for the track's image URLs, saves the first image in the album art folder and
 * then calls onLoaded() on the main thread; with nothing saved onLoaded() is not called.
 */
public class AlbumArtFolders extends AsyncTask<Audio, Void, Boolean> {

    /**
     * The fetch in progress, null when none runs.
     */
    public static volatile AlbumArtFolders currentTask;

    /**
     * Pref "folderalbumart"; true creates the folder if missing.
     */
    public static String getAlbumArtFolder(boolean create) {
        String path = SettingsFragment.getAppPrefs().getString("folderalbumart",
                new File(Environment.getExternalStorageDirectory(), "StellioLite/albumart").getAbsolutePath());
        if (create)
            new File(path).mkdirs();
        return path;
    }

    /**
     * The track's local cover decoded to about w x h (a new Bitmap the caller owns), or null.
     */
    public static Bitmap loadCover(Audio audio, int w, int h, Context context) {
        File file = findCover(audio);
        if (file == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * "file://" URI of the track's local cover, or null.
     */
    public static String getCoverUri(Audio audio) {
        File file = findCover(audio);
        return file == null ? null : "file://" + file.getAbsolutePath();
    }

    /**
     * "file://" URI of an album's cover: an image in the folder of one of its tracks, else the one
     * saved for it; null when there is none.
     */
    public static String getCoverUri(String album, long albumId) {
        Cursor cursor = DatabaseHelper.getInstance().database.rawQuery(
                "SELECT parent, artist FROM alltracks WHERE album_id = ? LIMIT 1", new String[]{String.valueOf(albumId)});
        File file = null;
        if (cursor.moveToFirst()) {
            file = findImage(new File(cursor.getString(0)));
            if (file == null)
                file = savedCover(cursor.getString(1), album);
        }
        cursor.close();
        return file == null ? null : "file://" + file.getAbsolutePath();
    }

    static File findCover(Audio audio) {
        File file = null;
        if (!audio.isVk() && audio.getPath() != null)
            file = findImage(new File(audio.getPath()).getParentFile());
        if (file == null)
            file = savedCover(audio.getArtist(), coverName(audio));
        return file;
    }

    /**
     * An image in the folder, preferring cover/folder/front/album names.
     */
    static File findImage(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null)
            return null;
        File found = null;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (!file.isFile() || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
                continue;
            if (name.startsWith("cover") || name.startsWith("folder") || name.startsWith("front") || name.startsWith("album"))
                return file;
            if (found == null)
                found = file;
        }
        return found;
    }

    private static File savedCover(String artist, String name) {
        File file = savedCoverFile(artist, name);
        return file.exists() ? file : null;
    }

    private static File savedCoverFile(String artist, String name) {
        return new File(getAlbumArtFolder(false), (artist + " - " + name).replaceAll("[\\\\/:*?\"<>|]", "_") + ".jpg");
    }

    // covers are saved per album, or per track when the album is not known
    private static String coverName(Audio audio) {
        String album = audio.getAlbum();
        return album == null || album.length() == 0 || album.equals("<unknown>") ? audio.getTitle() : album;
    }

    @Override
    protected void onPreExecute() {
        currentTask = this;
    }

    @Override
    protected Boolean doInBackground(Audio... params) {
        Audio audio = params[0];
        HttpURLConnection con = null;
        try {
            String[] urls = CoverLookup.fetchCoverUrls(audio);
            String url = null;
            for (int i = 0; urls != null && i < urls.length && url == null; i++)
                if (urls[i] != null && urls[i].trim().length() > 0)
                    url = urls[i].trim();
            if (url == null)
                return false;
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(12000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            getAlbumArtFolder(true);
            File target = savedCoverFile(audio.getArtist(), coverName(audio));
            File temp = new File(target.getPath() + ".part");
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                }
            } finally {
                out.close();
                in.close();
            }
            if (total == 0 || !temp.renameTo(target)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        currentTask = null;
        if (saved)
            onLoaded();
    }

    @Override
    protected void onCancelled() {
        currentTask = null;
    }

    /**
     * Called on the main thread after a cover was saved where loadCover finds it.
     */
    protected void onLoaded() {
    }
}
