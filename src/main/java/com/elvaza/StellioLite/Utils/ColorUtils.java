package com.elvaza.StellioLite.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Colours of the playback panel: {r, g, b, accent} arrays taken from a cover, the background tint
 * made from r, g, b and the accent tint for controls.
 */
public class ColorUtils {

    /**
     * Average colour of the bitmap as {r, g, b, packedAccent}; the accent is the same hue made
     * light enough to stand out on the dark background. Null for a missing bitmap.
     */
    public static Integer[] getColors(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                int c = small.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        if (small != bitmap)
            small.recycle();
        int red = (int) (r / n), green = (int) (g / n), blue = (int) (b / n);
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        hsv[2] = Math.max(hsv[2], 0.75f);
        return new Integer[]{red, green, blue, Color.HSVToColor(hsv)};
    }

    /**
     * Scales r, g and b (entries 0..2) in place; entry 3, the accent, stays.
     */
    public static void darken(Integer[] colors, float factor) {
        for (int i = 0; i < 3; i++)
            colors[i] = (int) (colors[i] * factor);
    }

    /**
     * Multiplies each channel by the given 0..255 value: the background tint.
     */
    public static ColorFilter toColorFilter(float r, float g, float b) {
        return new ColorMatrixColorFilter(new float[]{
                r / 255f, 0, 0, 0, 0,
                0, g / 255f, 0, 0, 0,
                0, 0, b / 255f, 0, 0,
                0, 0, 0, 1, 0});
    }

    public static ColorFilter toColorFilter(Integer[] colors) {
        return toColorFilter(colors[0], colors[1], colors[2]);
    }

    /**
     * Paints the accent colour over the drawn pixels: the tint of icons and indicators.
     */
    public static ColorFilter toColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
