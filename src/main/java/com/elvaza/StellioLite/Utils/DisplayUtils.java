/*
 * Converts density-independent sizes to pixels and classifies the screen from the Resources
 * configuration, either by its smallest width or by its size class.
 */
package com.elvaza.StellioLite.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class DisplayUtils {

    public static int dpToPx(Resources resources, int dp) {
        // Rounds to the nearest pixel: at density 1.5, 3dp gives 4.5 and so 5px, and 1dp gives 1.5
        // and so 2px.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context.getResources(), dp);
    }

    /**
     * At least 600dp on the shorter side.
     */
    public static boolean isTablet(Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Screen size class large or xlarge.
     */
    public static boolean isLargeScreen(Resources resources) {
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
