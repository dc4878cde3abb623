package com.elvaza.StellioLite.Utils;

import android.os.Environment;

import com.elvaza.StellioLite.Fragments.SettingsFragment;
import com.elvaza.StellioLite.Fragments.local.FoldersFragment;

import java.io.File;

/**
 * Paths of the app's folders (from main_pref) and small string helpers.
 */
public class StringUtils {

    // false while a library scan runs; lists show their loading state meanwhile
    private static volatile boolean loaded = true;
    private static String rootPath;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The folder's absolute path ending with the separator: the form of alltracks.parent.
     */
    public static String getDirPath(File folder) {
        String path = folder.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Root of the folder browser: the beginning folder. true reads the preference again, false
     * returns the value read last, so both give the same string until the setting changes.
     */
    public static String getRootPath(boolean refresh) {
        if (refresh || rootPath == null)
            rootPath = new File(getBeginningFolder(false)).getAbsolutePath();
        return rootPath;
    }

    /**
     * Pref "beginningfolder", the storage root when unset; true creates the folder if missing.
     */
    public static String getBeginningFolder(boolean create) {
        return folder("beginningfolder", FoldersFragment.storagePath, create);
    }

    /**
     * Pref "foldertracks": where streamed VK tracks are cached; true creates the folder if missing.
     */
    public static String getTracksFolder(boolean create) {
        return folder("foldertracks", new File(Environment.getExternalStorageDirectory(), "StellioLite/tracks").getAbsolutePath(), create);
    }

    /**
     * The official VK app's audio cache, whose ownerId_audioId files can be imported.
     */
    public static File getImportFolder() {
        return new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio");
    }

    /**
     * Whether the tracks folder can hold one more streamed track (at least 20 MB free).
     */
    public static boolean canStream() {
        File folder = new File(getTracksFolder(true));
        return folder.isDirectory() && folder.getUsableSpace() > 20L * 1024 * 1024;
    }

    private static String folder(String key, String defaultPath, boolean create) {
        String path = SettingsFragment.getAppPrefs().getString(key, defaultPath);
        if (create)
            new File(path).mkdirs();
        return path;
    }
}
