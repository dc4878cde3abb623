/*
 * Supplies one PageFragment per entry of the owning PlaybackFragment's tracks list, and reads and
 * prunes that fragment's colorCache. When a page is destroyed, its cached bitmap's reference count
 * drops, and the bitmap is recycled once nothing holds it and it is not the current cover.
 * getItemPosition returns POSITION_NONE, so refresh rebuilds every page.
 */
package com.elvaza.StellioLite.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.elvaza.StellioLite.Datas.Audio;

public class PlaybackPagerAdapter extends FragmentStatePagerAdapter {
    final PlaybackFragment playbackFragment;

    public PlaybackPagerAdapter(PlaybackFragment playbackFragment, FragmentManager fm) {
        super(fm);
        this.playbackFragment = playbackFragment;
    }
    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance((Audio) playbackFragment.tracks.get(position), position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The entry is removed from colorCache whether or not the bitmap was recycled. Example:
        // refCount 2 drops to 1 and the bitmap stays; refCount 1 drops to 0 and the bitmap is
        // recycled unless it is currentCover.
        CachedBitmap cachedBitmap = (CachedBitmap) playbackFragment.colorCache.get(position);
        if(cachedBitmap != null && cachedBitmap.bitmap != null && !cachedBitmap.bitmap.isRecycled()){
            cachedBitmap.refCount--;
            if(cachedBitmap.refCount == 0 && (playbackFragment.currentCover == null || cachedBitmap.bitmap != playbackFragment.currentCover)){
                cachedBitmap.bitmap.recycle();
            }
        }
        playbackFragment.colorCache.remove(position);
    }

    public void refresh() {
        notifyDataSetChanged();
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
