package com.elvaza.StellioLite.Fragments;

import android.graphics.Bitmap;

// кешированный битмап
public class CachedBitmap {
    public final Bitmap bitmap;
    public final Integer[] sizes;
    public final String source;
    public int refCount;//счётчик ссылок на битмап
    /**
     * refCount starts at 1 for the creator. PlaybackPagerAdapter recycles the bitmap only when the
     * count reaches zero.
     */
    CachedBitmap(Bitmap bitmap, Integer[] sizes, String source) {
        this.bitmap = bitmap;
        this.sizes = sizes;
        this.source = source;
        this.refCount = 1;
    }
}
