package com.elvaza.StellioLite.Helpers;

import android.util.Log;

/**
 * Writes the app's diagnostic lines to logcat under one tag.
 */
public class Logger {

    private static final String TAG = "StellioLite";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
