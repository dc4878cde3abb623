/*
 * Small helpers: a single regex lookup, reading a whole stream into a UTF-8 string, and the app's
 * own version name from the package manager.
 */
package com.elvaza.StellioLite.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtils {

    /**
     * The first group of the first match of regex in text, or null.
     */
    public static String findGroup(String text, String regex) {
        // The pattern is compiled again on each call, and regex needs at least one capturing group
        // for group(1); an optional group that took no part in the match also yields null.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream, so every chunk of up to 8192 bytes is
            // copied until then.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Placed in finally so the stream is closed whether reading succeeds or throws.
            in.close();
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager does not know the app's own package, callers get null instead
            // of an exception.
            return null;
        }
    }
}
