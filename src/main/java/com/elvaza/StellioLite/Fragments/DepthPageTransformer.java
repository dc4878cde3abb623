/*
 * Animates pager pages by their offset from the centre. A page within one page width of the centre
 * fades, shrinks, tilts and slides back toward the middle, the centred page is reset to its plain
 * look, and pages farther out are left as they are.
 */
package com.elvaza.StellioLite.Fragments;

import android.view.View;

import com.elvaza.StellioLite.Views.PageTransformer;

class DepthPageTransformer implements PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            return;
        }
        
        if (position < 0) {
            float rotation = 25 * Math.abs(position);
            // Scale falls linearly from 1 at position 0 to 0.666 at ±1. For example, position -0.5
            // gives scale 0.666 + 0.334 * 0.5 = 0.833, rotation 12.5 degrees and alpha 0.5.
            float scale = 0.666f + 0.334f * (1f - Math.abs(position));
            
            view.setAlpha(1f - Math.abs(position));

            view.setScaleX(scale);
            view.setScaleY(scale);
            
            view.setRotationY(rotation);
            view.setRotationX(rotation / 1.6f);
            view.setTranslationX(view.getWidth() / 2.5f * Math.abs(position));
            
        } else if (position > 0) {
            float scale = 0.666f + 0.334f * (1f - position);
            float rotation = -25 * position;
            view.setAlpha(1f - position);
            
            view.setScaleX(scale);
            view.setScaleY(scale);
            
            view.setRotationY(rotation);
            view.setRotationX(rotation / -1.6f);
            // The signs mirror the left-hand branch. A page to the right is pulled left by width /
            // 2.5 times its offset, and its X rotation comes out positive, as on the left side.
            view.setTranslationX(view.getWidth() / -2.5f * position);
            
        } else {
            // Every property is set back because view properties persist between calls, so a page
            // that lands exactly on 0 would otherwise keep the values of its last frame.
            view.setAlpha(1f);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setRotationY(0);
            view.setRotationX(0);
            view.setTranslationX(0);
        }

    }
}
