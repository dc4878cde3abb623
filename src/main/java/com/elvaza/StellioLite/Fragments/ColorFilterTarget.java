/*
 * Callback that takes a colour filter to apply to its own views.
 */
package com.elvaza.StellioLite.Fragments;

import android.graphics.ColorFilter;

public interface ColorFilterTarget {
    void applyColorFilter(ColorFilter colorFilter);
}
