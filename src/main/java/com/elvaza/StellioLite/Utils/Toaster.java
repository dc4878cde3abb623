package com.elvaza.StellioLite.Utils;

import android.content.Context;
import android.widget.Toast;

import com.elvaza.StellioLite.R;

public class Toaster {

    public static void show(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when an action is refused because a background task (scan, import) is running.
     */
    public static void showBusy(Context context) {
        show(R.string.please_wait, context);
    }
}
