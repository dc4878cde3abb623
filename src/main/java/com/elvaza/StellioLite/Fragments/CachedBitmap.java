/*
 * Holds a bitmap with its colour array and source string; refCount starts at 1 for the first
 * holder, and PlaybackPagerAdapter decrements it when a page is destroyed.
 */
package com.elvaza.StellioLite.Fragments;

import android.graphics.Bitmap;

// кешированный битмап
public class CachedBitmap {
    public final Bitmap bitmap;
    public final Integer[] colors;
    public final String source;
    public int refCount;//счётчик ссылок на битмап
    CachedBitmap(Bitmap bitmap, Integer[] colors, String source) {
        this.bitmap = bitmap;
        this.colors = colors;
        this.source = source;
        this.refCount = 1;
    }
}
