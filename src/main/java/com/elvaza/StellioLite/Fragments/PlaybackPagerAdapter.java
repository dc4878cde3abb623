package com.elvaza.StellioLite.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.h;
import android.support.v4.app.l;
import android.view.ViewGroup;

public class PlaybackPagerAdapter extends l {
    final PlaybackFragment playbackFragment;

    public PlaybackPagerAdapter(PlaybackFragment playbackFragment, h fm) {
        super(fm);
        this.playbackFragment = playbackFragment;
    }
    @Override
    public Fragment getItem(int position) {
        // Positions index straight into playbackFragment.tracks. The page count is the size of
        // that same list.
        return PageFragment.newInstance(playbackFragment.tracks.get(position), position);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
        CachedBitmap cachedBitmap = playbackFragment.colorCache.get(position);
        if(cachedBitmap != null && cachedBitmap.bitmap != null && !cachedBitmap.bitmap.isRecycled()){
            cachedBitmap.refCount--;
            if(cachedBitmap.refCount == 0 && (playbackFragment.currentCover == null || cachedBitmap.bitmap != playbackFragment.currentCover)){
                cachedBitmap.bitmap.recycle();
            }
        }
        playbackFragment.colorCache.remove(position);
    }

    @Override
    public int getCount() {
        return playbackFragment.tracks.size();
    }

    @Override
    public int getItemPosition(Object object){
        // When data changes, this method will be called. Return POSITION_NONE to force a views for the current
        // position to be destroyed and re-created.
        return POSITION_NONE;
    }
}
