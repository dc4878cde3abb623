/*
 * Shows the now-playing panel: a pager of track covers, a compact controls bar, a seek bar and a
 * context menu for the track on the current page. Each page's extracted colours are kept in
 * colorCache and pushed by applyColors to the buttons, seek bar, activity, menu fragment and an
 * optional listener. While the pager is dragged with controls hidden and average colour on, the
 * background tint is blended between neighbouring pages. Playback state comes from static
 * PlayingService fields, and a main-thread Handler redraws progress from a background tick every
 * 850 ms and seeks in 3-second steps while next or previous is held. Tracks and menuId are read in
 * onCreate, views are bound in onCreateView, the first track is shown in onActivityCreated, and
 * the progress thread runs only between onResume and onPause.
 */
package com.elvaza.StellioLite.Fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Dialogs.DeleteCashDialog;
import com.elvaza.StellioLite.Dialogs.IndexSelectListener;
import com.elvaza.StellioLite.Dialogs.ShareDialog;
import com.elvaza.StellioLite.Dialogs.SureDialog;
import com.elvaza.StellioLite.Dialogs.ToPlaylistDialog;
import com.elvaza.StellioLite.Dialogs.ToVkPlaylistDialog;
import com.elvaza.StellioLite.Fragments.Vk.DeleteFromVkTask;
import com.elvaza.StellioLite.Helpers.CacheHelper;
import com.elvaza.StellioLite.Helpers.DatabaseHelper;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Services.PlayingService;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.AppState;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.PageChangeListener;
import com.elvaza.StellioLite.Views.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import static com.elvaza.StellioLite.Utils.AppState.formatTime;
import static com.elvaza.StellioLite.Utils.ColorUtils.darken;
import static com.elvaza.StellioLite.Utils.ColorUtils.toColorFilter;

/**
 * Acts as click listener for play and download, touch listener for shuffle, loop and the context
 * button, and menu listener for the track popup.
 */
public class PlaybackFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Maps a page position (Integer) to its CachedBitmap. colors holds {red, green, blue, packed
     * colour}, or is null when no colours were found.
     */
    public final HashMap colorCache = new HashMap();
    /**
     * Built in bindViews with this fragment and the child fragment manager; refresh is called
     * after every change to tracks.
     */
    public PlaybackPagerAdapter pagerAdapter;
    /**
     * Audio items shown by the pager, where a page index is the index in this list; menu actions
     * remove items from it in place.
     */
    public ArrayList tracks;
    /**
     * Set true when setSlideProgress reaches 0 and false at 1; the drag colour blend and the
     * animated scroll in scrollToTrack only happen while it is true.
     */
    public boolean controlsHidden;
    /**
     * Shared by all instances. Same layout as CachedBitmap.colors, filled from preferences by
     * loadColors.
     */
    public static volatile Integer[] colorValues;
    /**
     * Packed colour last applied by applyColors; compared there so an unchanged colour skips
     * repainting.
     */
    public static int currentColor;
    public static volatile ColorFilter currentColorFilter;
    /**
     * Read from the averagecolor preference; when false, colorValues holds the user's colour and
     * onPageScrolled does no blending.
     */
    public static volatile boolean averageColor;
    /**
     * True between a user page change and the delayed load of its track, while scrollToTrack
     * ignores requests.
     */
    boolean pageScrolling;
    private ImageView imageArrow;
    ImageView imageBackground;
    private View viewPlay;
    private RelativeLayout relativeCControls;
    TextView textElapsed;
    SeekBar seekBar;
    ViewPager viewPager;
    Bitmap currentCover;
    /**
     * Set before code-driven setCurrentItem calls so onPageSelected sets the background tint at
     * once; the next onPageScrolled clears it.
     */
    boolean programmaticScroll = false;
    /**
     * Makes reaching either end of the track during a held seek act once per hold; any seek that
     * lands in range clears it.
     */
    boolean trackEndHandled = false;
    /**
     * Runs progressUpdater from onResume until onPause interrupts it.
     */
    private Thread progressThread;
    private ImageView imageDownloaded;
    private TextView textArtist;
    private TextView textTitle;
    private TextView textCArtist;
    private TextView textCTitle;
    private TextView textCount;
    private TextView textDuration;
    public TextView textBitrate;
    /**
     * Menu resource the context button inflates; 0 disables the popup, and R.menu.action_playlist
     * makes delete remove a playlist entry instead of hiding the track.
     */
    private int menuId;
    private TextView textSampleRate;
    private ImageView imagePlay;
    private ImageView imageCPlay;
    public ImageView imageShuffle;
    public ImageView imageLoop;
    private ImageView imageCAlbum;
    private View viewNext;
    private View viewPrev;
    private ImageView imageLightless;
    /**
     * False until the first applyColors call, so that call paints even when the colour equals
     * currentColor.
     */
    private boolean colorsApplied;
    /**
     * Optional extra receiver of each new colour filter, set through setColorListener.
     */
    private ColorFilterTarget colorListener;


    /**
     * Handles the four next and previous buttons: a tap changes track, while holding for 500 ms
     * starts a thread that posts message 123 (next) or 321 (previous) to handler every 200 ms.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Set by holdRunnable; it is the tick thread's loop condition and lets ACTION_UP tell a
        // hold from a tap.
        volatile private boolean longPressed = false;

        // Code the tick thread posts; rewritten on every touch event from the touched view's id.
        volatile private int holdMessage = 0;
        private final Runnable holdRunnable = new Runnable() {
            Thread delayThread;
            @Override
            public void run() {
                longPressed = true;
                // This thread keeps posting until longPressed goes false, which happens on any
                // event other than down or move.
                delayThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (longPressed) {
                            handler.sendEmptyMessage(holdMessage);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                delayThread.start();
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            final int viewId = view.getId();

            final boolean nextButton = viewId == R.id.imageNext || viewId == R.id.imageCNext;
            // Both next ids map to 123 and both previous ids to 321, the codes handler treats as
            // forward and backward seeks.
            holdMessage =  nextButton ? 123 : 321;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // If the finger lifts within 500 ms, removeCallbacks in the default branch
                    // cancels this before holdRunnable runs, so only a tap happens.
                    handler.postDelayed(holdRunnable, 500);
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:

                    // isPressed is cleared by the default branch, so an up arriving after a cancel
                    // does not change track.
                    if (!longPressed && view.isPressed()) {
                        if (nextButton) {
                            playNext();
                        } else {
                            playPrevious();
                        }
                    }


                // ACTION_UP has no break and falls into this branch, so up, cancel and any other
                // action all stop the ticks, unpress the view and drop a pending holdRunnable.
                default:
                    longPressed = false;
                    view.setPressed(false);
                    handler.removeCallbacks(holdRunnable);
                    break;
            }
            // Returning true for ACTION_DOWN is what makes the view receive the later move and up
            // events.
            return true;
        }
    };

    /**
     * Blends the background tint during drags and, when a page settles, updates the text,
     * schedules the track load and applies that page's cached colours.
     */
    private final PageChangeListener pageChangeListener = new PageChangeListener() {

        // Last blended rgb, so a repeated identical blend skips setColorFilter.
        private float[] lastColors = new float[3];
        // Delayed track load for the last user page change; replaced if another page is selected
        // first.
        Runnable pendingSelect;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any scroll event consumes the code-driven flag, so only the first onPageSelected
            // after a jump sees it.
            programmaticScroll = false;

            if (!controlsHidden || !averageColor) {
                return;
            }



            // position is the left page of the pair on screen. Dragging forward from the current
            // page, it is bumped to name the page being approached; below the current page it
            // already is the target. Example: current 4 and position 4 give target 5; position 3
            // gives target 3.
            final int currentPage = viewPager.getCurrentItem();
            final int lastPageIdx = pagerAdapter.getCount() - 1;

            boolean inEnd = position == lastPageIdx;

            if (position < currentPage || inEnd) {

            } else {
                position++;
            }

            final Integer fromColors[];
            final Integer toColors[];

            // On the last page the cached colour is blended toward black ({0, 0, 0}) instead of
            // toward a neighbour. A page with no extracted colours blends with the preset colours.
            if (inEnd) {
                CachedBitmap entry = (CachedBitmap) colorCache.get(position);
                if (entry == null) {
                    return;
                }
                fromColors = entry.colors != null ? entry.colors : colorValues;
                toColors = new Integer[] { 0, 0, 0 };

            } else {
                final CachedBitmap currentEntry = (CachedBitmap) colorCache.get(currentPage);
                final CachedBitmap targetEntry = (CachedBitmap) colorCache.get(position);
                if (targetEntry == null || currentEntry == null)
                    return;
                fromColors = currentEntry.colors != null ? currentEntry.colors : colorValues;
                toColors = targetEntry.colors != null ? targetEntry.colors : colorValues;
            }

            // When dragging backward, the offset runs from the target page, so it is flipped to
            // always mean the fraction moved toward the target. For example, with fromColors = {100, 50,
            // 0}, toColors = {0, 50, 200} and offset 0.25, the blend is r = 75, g = 50, b = 50.
            if (position < currentPage) positionOffset = 1 - positionOffset;
            // lastOffset is the share of the page being left, so the two weights always add to 1.
            final float lastOffset = 1 - positionOffset;

            final float r = fromColors[0] * lastOffset + toColors[0] * positionOffset;
            final float g = fromColors[1] * lastOffset + toColors[1] * positionOffset;
            final float b = fromColors[2] * lastOffset + toColors[2] * positionOffset;

            final float[] colors = new float[] {r, g, b};
            // Exact float comparison; any change in any channel repaints.
            if (colorsEqual(lastColors, colors)) {
                return;
            }

            // Only the background is blended here; the controls keep their colour until
            // onPageSelected.
            imageBackground.setColorFilter(toColorFilter(r, g, b));

            lastColors = colors;
        }

        // Compares the first three entries of two rgb arrays.
        private boolean colorsEqual(float[] a, float[] b) {
            for (int i = 0; i < 3; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onPageSelected(final int position, boolean userAction) {
            // A newer selection cancels the older pending load and its pageScrolling hold, so only
            // the last page chosen is loaded.
            if (pendingSelect != null) {
                handler.removeCallbacks(pendingSelect);
                pendingSelect = null;
                pageScrolling = false;
            }
            // Text updates at once, before the delayed track load.
            updateTrackInfo();


            // On a user action, loading the track waits 180 ms. pageScrolling stays true
            // meanwhile, so scrollToTrack ignores incoming positions until the load is sent.
            if (userAction) {
                pendingSelect = new Runnable() {
                    @Override
                    public void run() {
                        pageScrolling = false;
                        pendingSelect = null;
                        // The fragment may have been detached during the 180 ms wait; then nothing
                        // is loaded.
                        if (!isFragmentUnavailable()) {
                            getMainActivity().sendLoadTrack(position);
                        }
                    }
                };
                handler.postDelayed(pendingSelect, 180);
                pageScrolling = true;
            }

            // No cache entry means the page has not supplied colours yet; putPageColors or
            // setDefaultColorsForPage paints them when it does.
            CachedBitmap image = (CachedBitmap) colorCache.get(position);
            if (image != null) {
                // A cache entry with null colors had no colours extracted. The preset colours are
                // used for it.
                final boolean noColors = image.colors == null;

                if (noColors) {
                    applyColors(image, defaultColorFilter, colorValues[3]);
                } else {
                    applyColors(image, toColorFilter(image.colors[3]), image.colors[3]);
                }

                // With controls shown, or after a code-driven jump, no drag has blended the
                // background, so the settled page's tint is set directly and programmaticScroll is
                // consumed.
                if (programmaticScroll || !controlsHidden) {
                    programmaticScroll = false;
                    imageBackground.setColorFilter(
                            noColors ? fallbackColorFilter : toColorFilter(image.colors)
                    );
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Only user drags seek; the handler's own setProgress calls also reach onProgressChanged but
     * with fromUser false.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                PlayingService.seekTo(progress);
                // The elapsed text is read back from the service after the seek rather than
                // computed from progress.
                textElapsed.setText(formatTime(PlayingService.getPlaybackPosition()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    /**
     * Ends when stopProgressThread interrupts it, even mid-sleep through the catch, or once the
     * fragment is unavailable.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !isFragmentUnavailable()) {
                handler.sendEmptyMessage(2957);
                try {
                    Thread.sleep(850);
                }catch(InterruptedException e) {
                    break;
                }
            }
        }
    };
      /**
       * Built with no Looper argument, so it runs on the thread that creates the fragment; it
       * handles 666 (pager refresh from onResume), 2957 (progress tick) and 123 and 321 (held seek
       * forward and back).
       */
      final Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 666) {
                // The refresh message can arrive after the fragment is detached, hence the isAdded
                // check.
                if (pagerAdapter != null && isAdded()) {
                    pagerAdapter.refresh();
                }
            } else if(msg.what == 2957) {
                textElapsed.setText(formatTime(PlayingService.getPlaybackPosition()));
                seekBar.setProgress(PlayingService.getProgress());
                seekBar.setSecondaryProgress(PlayingService.player.getPosition());
            } else if(msg.what == 123) {//next
                int position = PlayingService.getPlaybackPosition();
                int dur = PlayingService.player.durationSeconds;

                // With no duration, an unknown position or the position exactly at the end, a tick
                // does nothing.
                if (dur <= 0 || position ==dur || position < 0) {
                    return;
                }

                // Each tick jumps 3 seconds. Example: position 30 with dur 200 becomes 33, the
                // seek adds the track's getStartTime offset, and the bar shows 33*1000/200 + 70 =
                // 235 out of 1070.
                position += 3;

                // Past the end, the first tick seeks while playing or moves to the next track when
                // paused; trackEndHandled stops later ticks of the same hold from repeating it.
                if(position > dur){
                    if(!trackEndHandled){
                        if(PlayingService.playing) {
                            PlayingService.player.seek(position + ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getStartTime());
                        } else {
                            playNext();
                        }
                        trackEndHandled = true;
                    }
                }else{
                    trackEndHandled = false;
                    PlayingService.player.seek(position + ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getStartTime());
                    textElapsed.setText(formatTime(position));
                    int seekValue = ((position*1000/dur)) + 70;
                    seekBar.setProgress(seekValue);
                }

            }else if (msg.what == 321) {//prev
                int position = PlayingService.getPlaybackPosition();
                int dur = PlayingService.player.durationSeconds;

                if (dur <= 0 || position == dur || position < 0) {
                    return;
                }

                // Example: position 2 becomes -1, so the first tick goes to the previous track and
                // later ticks of that hold do nothing until a seek lands in range.
                position -= 3;

                  if(position <= 0){
                    if(!trackEndHandled){
                        playPrevious();
                        trackEndHandled = true;
                    }
                }else{
                    trackEndHandled = false;
                    PlayingService.player.seek(position + ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getStartTime());
                    textElapsed.setText(formatTime(position));
                    int seekValue = ((position*1000/dur)) + 70;
                    seekBar.setProgress(seekValue);
                }

            }
        }
    };
    /**
     * Filter from the packed colour colorValues[3], used for the controls of a page without
     * extracted colours.
     */
    static volatile ColorFilter defaultColorFilter;
    /**
     * Filter from the whole colorValues array, used as the background tint of such a page.
     */
    static volatile ColorFilter fallbackColorFilter;
    static {
        // Runs once at class load, so presets and filters exist before any instance; init true
        // also seeds currentColor and currentColorFilter.
        loadColors(true);
    }

    /**
     * Shared entry with no bitmap and the preset colours; setDefaultColorsForPage stores this same
     * object for every such page.
     */
    private volatile static CachedBitmap defaultColors;

    /**
     * With averagecolor on, the presets are fixed values; otherwise the packed intColor preference
     * is split into red, green and blue, and the array goes through darken with 0.7 before
     * defaultColors and both filters are built from it.
     */
    private static void loadColors(boolean init) {
        final SharedPreferences preferences = SettingsFragment.getAppPrefs();

        averageColor = preferences.getBoolean("averagecolor", true);

        if (averageColor) {
            colorValues = new Integer[]{40, 40, 40, -4144960};

        } else {
            final int userColor = preferences.getInt("intColor", -0x838384);
            colorValues = new Integer[]{Color.red(userColor), Color.green(userColor), Color.blue(userColor), userColor};
            darken(colorValues, 0.7f);
        }

        defaultColors = new CachedBitmap(null, colorValues, null);
        fallbackColorFilter = toColorFilter(colorValues);
        defaultColorFilter = toColorFilter(colorValues[3]);

        // A reload with init false keeps currentColor, so applyColors can still detect that the
        // colour changed.
        if (init) {
            currentColor = colorValues[3];
            currentColorFilter = defaultColorFilter;
        }
    }

     /**
      * Drops every cached page colour and reloads the presets; with tracks present the pager is
      * refreshed, and with none no page exists to supply colours, so the presets are painted
      * directly.
      */
     public void refreshColors() {
        colorCache.clear();
        loadColors(false);

        if (tracks != null && tracks.size() > 0) {
            pagerAdapter.refresh();
        } else {
            applyColors(defaultColors, defaultColorFilter, colorValues[3]);
        }

    }

     public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public void setColorListener(ColorFilterTarget colorWatcher) {
        this.colorListener = colorWatcher;
    }

    /**
     * Only an insertion at the current page or a neighbour clears the cache, matching the
     * offscreen limit of 1 set in bindViews. Example: current page 5 reacts to positions 4, 5 and
     * 6.
     */
    public void onItemInserted(int position) {
        int pos = viewPager.getCurrentItem();

        if (pagerAdapter != null && isAdded() && position >= pos - 1 && position <= pos + 1) {
            colorCache.clear();
            pagerAdapter.refresh();
        }
    }

    /**
     * tracks and menu_id are read back in onCreate, index_track in onActivityCreated.
     */
    public static PlaybackFragment newInstance(ArrayList tracks, int menuId, int start) {
        PlaybackFragment frag = new PlaybackFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("tracks", tracks);
        args.putInt("menu_id", menuId);
        args.putInt("index_track", start);
        frag.setArguments(args);
        return frag;
    }

     /**
      * A request arriving while a user page change waits to load is ignored, so the pager is not
      * pulled away from the user's page. Within 2 pages with controls hidden it scrolls animated
      * at a 5.4 duration factor; otherwise it jumps and flags programmaticScroll so onPageSelected
      * sets the tint.
      */
     public void scrollToTrack(int pos) {
        if (pageScrolling) {
            return;
        }
        boolean move = pos != viewPager.getCurrentItem();

        if (move) {
            int delta = Math.abs(viewPager.getCurrentItem() - pos);
            if (delta <= 2 && controlsHidden) {
                viewPager.setScrollDurationFactor(5.4);
                viewPager.setCurrentItem(pos, true, false);
                viewPager.setScrollDurationFactor(1.0);
            } else {
                viewPager.setCurrentItem(pos, false, false);
                programmaticScroll = true;
            }
        }
        // The play button is synced even when the page does not move.
        setPlayButtonSelected(PlayingService.playing);
    }

      /**
       * 0 shows the cover pager fully with the compact controls hidden, 1 the reverse. Example:
       * 0.25 gives arrow rotation 45, arrow alpha 0.95, controls alpha 0.25 and pager alpha 0.75.
       */
      public void setSlideProgress(float slideProgress) {
        // imageArrow is null until bindViews runs, so earlier calls are dropped.
        if (imageArrow == null) {
            return;
        }

        float pagerAlpha = Math.abs(1 - slideProgress);

        imageArrow.setRotation(180 * slideProgress);
        imageArrow.setAlpha(0.2f + pagerAlpha);
        relativeCControls.setAlpha(slideProgress);
        viewPager.setAlpha(pagerAlpha);

        if (slideProgress == 1) {
            controlsHidden = false;
            viewPager.setVisibility(View.INVISIBLE);
            imageBackground.setVisibility(View.INVISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            imageBackground.setVisibility(View.VISIBLE);
        }
        if (slideProgress == 0) {
            controlsHidden = true;
            relativeCControls.setVisibility(View.INVISIBLE);

            // Only tried with more than one track; any exception from the fake drag is swallowed.
            if (tracks != null && tracks.size() > 1) {
                try {
                    viewPager.beginFakeDrag();
                    viewPager.fakeDragBy(0);
                    viewPager.endFakeDrag();
                } catch (Exception e) {
                }
            }
        } else {
            relativeCControls.setVisibility(View.VISIBLE);
        }

    }

      /**
       * Stores a page's entry; if that page is on screen, controls and background are painted now,
       * since onPageSelected may have run before the entry existed.
       */
      public void putPageColors(int pagePosition, CachedBitmap bitmap) {
        colorCache.put(pagePosition, bitmap);
        if (pagePosition == viewPager.getCurrentItem()) {

            if (bitmap.colors == null) {
                applyColors(bitmap, defaultColorFilter, colorValues[3]);
                imageBackground.setColorFilter(fallbackColorFilter);
            } else {
                applyColors(bitmap, toColorFilter(bitmap.colors[3]), bitmap.colors[3]);
                imageBackground.setColorFilter(toColorFilter(bitmap.colors));
            }
        }
    }

     /**
      * Same as putPageColors for a page with no usable cover colours, always with the preset
      * colours.
      */
     public void setDefaultColorsForPage(int pagePosition) {
        colorCache.put(pagePosition, defaultColors);
        if (pagePosition == viewPager.getCurrentItem()) {
            applyColors(defaultColors, defaultColorFilter, colorValues[3]);
            imageBackground.setColorFilter(fallbackColorFilter);
        }
    }

    /**
     * Shows the entry's cover in the compact album view and the activity background, or a fallback
     * drawable when bitmap is null. The tinting runs only on the first call or when the packed
     * colour changes, and spreads listColorFilter to the listener, an active menuFragment, the
     * button backgrounds, the seek bar, the refresh indicator and the artist texts.
     */
    private void applyColors(CachedBitmap entry, ColorFilter listColorFilter, int color) {

        final MainActivity activity = getMainActivity();

        Bitmap cover = entry.bitmap;
        if (cover == null) {
            imageCAlbum.setImageResource(R.drawable.fallback_cover);
            activity.backgroundImage.setImageResource(R.drawable.fallback_cover);
        } else {
            imageCAlbum.setImageBitmap(cover);
            activity.backgroundImage.setImageBitmap(cover);
        }
        // Remembered so onDestroy does not recycle the bitmap still shown.
        currentCover = cover;

        boolean sameColor = currentColor == color;
        if (!colorsApplied || !sameColor) {
            colorsApplied = true;
            currentColor = color;
            currentColorFilter = listColorFilter;

            if (colorListener != null) colorListener.applyColorFilter(listColorFilter);
            // The menu fragment is tinted only while it reports itself active.
            if (activity.menuFragment != null && activity.menuFragment.isActive()) activity.menuFragment.applyColorFilter(listColorFilter);


            viewNext.getBackground().setColorFilter(listColorFilter);
            viewPlay.getBackground().setColorFilter(listColorFilter);
            viewPrev.getBackground().setColorFilter(listColorFilter);
            imageLightless.setColorFilter(listColorFilter);
            activity.refreshAttacher.setIndicatorColor(color);

            textArtist.setTextColor(color);
            textCArtist.setTextColor(color);

            applyProgressColor(listColorFilter);
        }
    }

    /**
     * Casts the progress drawable to LayerDrawable and tints its progress and secondaryProgress
     * layers; a bar drawable of another type would fail the cast.
     */
    private void applyProgressColor(ColorFilter f) {
        final LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        progressDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(f);
        progressDrawable.findDrawableByLayerId(android.R.id.secondaryProgress).setColorFilter(f);


        seekBar.postInvalidate();
    }

    /**
     * Saved state wins over arguments, since tracks and menuId can change after creation through
     * updatePlaylist and the menu actions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorsApplied = false;
        controlsHidden = false;

        if (savedInstanceState == null) {
            tracks = getArguments().getParcelableArrayList("tracks");
            menuId = getArguments().getInt("menu_id");
        } else {
            tracks = savedInstanceState.getParcelableArrayList("tracks");
            menuId = savedInstanceState.getInt("menu_id");
        }
    }

    /**
     * menuId is taken even when nothing else changes. Before the view exists, or when
     * AppState.isSameList reports the same list, it stops there; otherwise the pager is refreshed
     * and either the text is updated in place or a jump to currentTrack is made.
     */
    public void updatePlaylist(ArrayList tracks, int currentTrack, int menuId) {
        this.menuId = menuId;
        if (viewPager == null || AppState.isSameList(this.tracks, tracks)) {
            return;
        }
        this.tracks = tracks;

        pagerAdapter.refresh();
        if (viewPager.getCurrentItem() == currentTrack) {
            updateTrackInfo();
        } else {
            programmaticScroll = true;
            viewPager.setCurrentItem(currentTrack, false, false);
        }
    }

    /**
     * With an empty list the pager is not moved, and updateTrackInfo blanks the texts.
     */
    public void onPlaylistChanged(int currentTrack) {
        programmaticScroll = true;
        pagerAdapter.refresh();

        if (tracks.size() != 0) {
            viewPager.setCurrentItem(currentTrack, false, false);
        }
        updateTrackInfo();
    }

    /**
     * textBitrate is null until bindViews, so details set before the view exists are dropped.
     */
    public void setTrackDetails(String bitrate, String sampleRate, int duration) {
        if (textBitrate != null) {
            textBitrate.setText(bitrate);
            textSampleRate.setText(sampleRate);

            textDuration.setText(formatTime(duration));
        }
    }

    /**
     * Syncs the panel with the service after being away: buttons, progress thread, a pager refresh
     * through message 666, the page at PlayingService.currentIndex and the stream details.
     */
    @Override
    public void onResume() {
        super.onResume();

        updatePlaybackState();
        startProgressThread();
        handler.sendEmptyMessage(666);

        final int playingIdx = PlayingService.currentIndex;
        // A jump leaves text and colours to onPageSelected; on the same page only the download
        // icon is refreshed here.
        if (playingIdx != viewPager.getCurrentItem()) {
            programmaticScroll = true;
            viewPager.setCurrentItem(playingIdx, false, false);
        } else if (tracks.size() > playingIdx) {
            Audio audio = (Audio) tracks.get(playingIdx);
            if (audio.isVk()) {
                imageDownloaded.setVisibility(View.VISIBLE);
                imageDownloaded.setSelected(CacheHelper.getInstance().isCached(audio.getArtist(), audio.getTitle()));
            } else {
                imageDownloaded.setVisibility(View.GONE);
                imageDownloaded.setSelected(false);
            }
        }

        textBitrate.setText(PlayingService.player.bitrate + " kbps");
        textSampleRate.setText(PlayingService.player.sampleRate + "Hz");
        textDuration.setText(formatTime(PlayingService.player.durationSeconds));

        // With no tracks no page can supply colours, so the current colour is pushed again to the
        // seek bar, lightless image, menu fragment and listener.
        if (tracks.size() < 1) {
            applyProgressColor(currentColorFilter);
            imageLightless.setColorFilter(currentColor);
            MainActivity activity = getMainActivity();
            if (activity.menuFragment != null && activity.menuFragment.isActive()) activity.menuFragment.applyColorFilter(currentColorFilter);

            if (colorListener != null) {
                colorListener.applyColorFilter(currentColorFilter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopProgressThread();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page is saved so onActivityCreated can tell whether the restored pager
        // already shows it.
        outState.putInt("index_track", viewPager.getCurrentItem());
        outState.putParcelableArrayList("tracks", tracks);
        outState.putInt("menu_id", menuId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.playing, container, false);
        bindViews(view);
        return view;
    }

    /**
     * On restore, text is updated here only if index_track is missing or the pager already shows
     * it. On first creation the first track's text is set and the pager jumps to the index_track
     * argument.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // 519815 is only the getInt default, marking a bundle without index_track.
            int idx = savedInstanceState.getInt("index_track", 519815);
            if (idx == 519815 || viewPager.getCurrentItem() == idx) {
                if (tracks.size() > 0) {
                    updateTrackInfo();
                }
            }
        } else {
            if (tracks.size() > 0) {
                updateTrackInfo();

                programmaticScroll = true;
                viewPager.setCurrentItem(getArguments().getInt("index_track", 0), false, false);
            }
        }

        // A delete dialog restored after recreation has lost its listener.
        SureDialog sureDialog = (SureDialog) getChildFragmentManager().findFragmentByTag("SureDialog");
        if (sureDialog != null) sureDialog.setListener(deleteFileListener());

        //for scrolling
        textArtist.setSelected(true);
        textTitle.setSelected(true);
    }

     /**
      * Both the compact and the full play buttons use the selected state to show playing.
      */
     public void setPlayButtonSelected(boolean playing) {
        imagePlay.setSelected(playing);
        imageCPlay.setSelected(playing);
    }

    /**
     * Alpha 0.4 marks shuffle or loop as off and 1 as on.
     */
    private void updatePlaybackState() {
        boolean playing = PlayingService.playing;
        setPlayButtonSelected(playing);

        imageLoop.setAlpha(PlayingService.loop ? 1f : 0.4f);
        imageShuffle.setAlpha(PlayingService.shuffle ? 1f : 0.4f);

        // The child count check keeps texts unchanged before the pager has laid out any page.
        if (viewPager.getChildCount() > 0 && tracks.size() > viewPager.getCurrentItem()) {
            Audio currentTrack = (Audio) tracks.get(viewPager.getCurrentItem());
            textArtist.setText(currentTrack.getArtist());
            textTitle.setText(currentTrack.getTitle());

            textCArtist.setText(currentTrack.getArtist());
            textCTitle.setText(currentTrack.getTitle());
            textCount.setText((1 + viewPager.getCurrentItem()) + " " + getString(R.string.of) + " " + tracks.size());

        }
    }

    /**
     * Every cast assumes the playing layout holds these ids. Next and previous go to touchListener
     * for tap and hold, play and download to onClick, and shuffle, loop and context to onTouch.
     */
    private void bindViews(View view) {
        imageDownloaded = (ImageView)view.findViewById(R.id.imageDownloaded);
        imageDownloaded.setOnClickListener(this);
        imageBackground = (ImageView)view.findViewById(R.id.imageBackground);
        textArtist = (TextView)view.findViewById(R.id.textArtist);
        textTitle = (TextView)view.findViewById(R.id.textTitle);
        textCount = (TextView)view.findViewById(R.id.textCount);
        imageShuffle = (ImageView)view.findViewById(R.id.imageShuffle);
        imageLoop = (ImageView)view.findViewById(R.id.imageLoop);
        imageCAlbum = (ImageView)view.findViewById(R.id.imageCAlbum);

        textCArtist = (TextView)view.findViewById(R.id.textCArtist);
        textCTitle = (TextView)view.findViewById(R.id.textCTitle);

        relativeCControls = (RelativeLayout)view.findViewById(R.id.relativeCControls);
        imageLightless = (ImageView)view.findViewById(R.id.imageLightless);
        View btnNextT = view.findViewById(R.id.imageCNext);
        View btnPrevT = view.findViewById(R.id.imageCPrevious);

        imageCPlay = (ImageView)view.findViewById(R.id.imageCPlay);

        View btnNext = view.findViewById(R.id.imageNext);
        View btnPrev = view.findViewById(R.id.imagePrevious);
        imagePlay = (ImageView)view.findViewById(R.id.imagePlay);
        imageArrow = (ImageView)view.findViewById(R.id.imageArrow);
        seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        // 1070 is the bar's maximum; the held-seek handlers map time to 0..1000 and then add 70.
        seekBar.setMax(1070);
        viewPager = (ViewPager)view.findViewById(R.id.viewPager);
        textElapsed = (TextView)view.findViewById(R.id.textElapsed);
        textDuration = (TextView)view.findViewById(R.id.textDuration);
        textBitrate = (TextView)view.findViewById(R.id.textBitrate);
        textSampleRate = (TextView)view.findViewById(R.id.textSampleRate);

        view.findViewById(R.id.imageContext).setOnTouchListener(this);
        imageLoop.setOnTouchListener(this);

        btnNext.setOnTouchListener(touchListener);
        imagePlay.setOnClickListener(this);
        btnPrev.setOnTouchListener(touchListener);
        imageCPlay.setOnClickListener(this);

        btnNextT.setOnTouchListener(touchListener);
        btnPrevT.setOnTouchListener(touchListener);

        imageLoop.setOnTouchListener(this);
        imageShuffle.setOnTouchListener(this);

        seekBar.setOnSeekBarChangeListener(seekListener);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setPageTransformer(false, new DepthPageTransformer());

        // Keeps one page on each side, the range onItemInserted checks.
        viewPager.setOffscreenPageLimit(1);

        // The adapter uses the child fragment manager, which is also where SureDialog and
        // ShareDialog are shown.
        pagerAdapter = new PlaybackPagerAdapter(this, getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewNext = view.findViewById(R.id.viewNext);
        viewPlay = view.findViewById(R.id.viewPlay);
        viewPrev = view.findViewById(R.id.viewPrev);

        // imageCAlbum does not save its own state; applyColors sets its image again.
        imageCAlbum.setSaveEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBar.setProgress(0);
    }

    /**
     * Only isVk tracks show the icon, selected when CacheHelper reports a cached copy by artist
     * and title.
     */
    public void updateDownloadedIcon() {

        if (tracks == null || tracks.size() <= 0) {
            return;
        }

        Audio audio = (Audio) tracks.get(viewPager.getCurrentItem());
        if (audio.isVk()) {
            imageDownloaded.setVisibility(View.VISIBLE);
            imageDownloaded.setSelected(CacheHelper.getInstance().isCached(audio.getArtist(), audio.getTitle()));

        } else {
            imageDownloaded.setVisibility(View.GONE);
        }
    }

    /**
     * The empty-list case runs before the availability check, so the views are blanked and the
     * count reads 0 of 0. Otherwise the count is 1-based, so page 0 of 12 tracks reads 1 of 12.
     */
    public void updateTrackInfo() {
        if (tracks.size() == 0) {
            textArtist.setText("");
            textTitle.setText("");

            textCArtist.setText("");
            textCTitle.setText("");
            textCount.setText("0 " + getString(R.string.of) + " 0");
            imageDownloaded.setVisibility(View.GONE);
            return;
        }

        if (isFragmentUnavailable()) {
            return;
        }
        Audio audio = (Audio) tracks.get(viewPager.getCurrentItem());

        textArtist.setText(audio.getArtist());
        textTitle.setText(audio.getTitle());

        textCArtist.setText(audio.getArtist());
        textCTitle.setText(audio.getTitle());
        textCount.setText((1 + viewPager.getCurrentItem()) + " " + getString(R.string.of) + " " + tracks.size());

        if (audio.isVk()) {
            imageDownloaded.setVisibility(View.VISIBLE);
            imageDownloaded.setSelected(CacheHelper.getInstance().isCached(audio.getArtist(), audio.getTitle()));
        } else {
            imageDownloaded.setVisibility(View.GONE);
            imageDownloaded.setSelected(false);
        }


    }

    /**
     * Interrupts any running updater first, so a repeated onResume does not leave two threads
     * posting ticks.
     */
    private void startProgressThread() {
        stopProgressThread();
        progressThread = new Thread(progressUpdater);
        progressThread.setPriority(Thread.MIN_PRIORITY);
        progressThread.start();
    }

    private void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * In order mode with more than one track the pager itself moves, animated at a 5.4 duration
     * factor, wrapping from the last page to page 0 without animation. Shuffle or a single track
     * hands the step to the service instead.
     */
    final void playNext() {

        MainActivity activity = getMainActivity();
        if (!PlayingService.shuffle && tracks.size() != 1) {

            if (viewPager.getCurrentItem() != tracks.size() - 1) {
                viewPager.setScrollDurationFactor(5.4);
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true, true);
                viewPager.setScrollDurationFactor(1.0);
            } else {
                viewPager.setCurrentItem(0, false, true);
                programmaticScroll = true;
            }
        } else {
            activity.sendServiceAction("StellioLite.Next");
        }
    }

    /**
     * Mirror of playNext: from page 0 it wraps to the adapter's last page without animation;
     * shuffle or a single track goes to the service.
     */
    final void playPrevious() {
        MainActivity activity = getMainActivity();
        if (!PlayingService.shuffle && tracks.size() != 1) {

            if (viewPager.getCurrentItem() != 0) {
                viewPager.setScrollDurationFactor(5.4);
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true, true);
                viewPager.setScrollDurationFactor(1.0);
            } else {
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1, false, true);
                programmaticScroll = true;
            }
        } else {
            activity.sendServiceAction("StellioLite.Previous");
        }
    }

    /**
     * Alpha comes from the old value, so turning shuffle on gives 1 and off gives 0.4; the new
     * state is stored as shuffle_save with commit, which writes synchronously.
     */
    private void toggleShuffle() {
        boolean shuffle = PlayingService.shuffle;
        imageShuffle.setAlpha(shuffle ? 0.4f : 1f);

        PlayingService.setShuffle(!shuffle);
        SettingsFragment.getPrefs(getActivity()).edit().putBoolean("shuffle_save", !shuffle).commit();

    }

    /**
     * Same pattern as toggleShuffle, but flips the static PlayingService.loop directly and saves
     * loop_save.
     */
    private void toggleLoop() {
        boolean loop = PlayingService.loop;
        imageLoop.setAlpha(loop ? 0.4f : 1f);

        PlayingService.loop = !loop;
        SettingsFragment.getPrefs(getActivity()).edit().putBoolean("loop_save", !loop).commit();
    }

    /**
     * Down lights the button fully, up acts, and other actions such as move restore the alpha from
     * the current state; returning true keeps the whole gesture here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (view.getId()) {
            case R.id.imageShuffle:
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(1.0f);
                } else if (action == MotionEvent.ACTION_UP) {
                    toggleShuffle();
                } else {
                    view.setAlpha(PlayingService.shuffle ? 1f : 0.4f);
                }
                break;
            case R.id.imageContext:
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(1.0f);
                } else {
                    // The popup opens only with a menu resource and at least one track.
                    if (action == MotionEvent.ACTION_UP && menuId != 0 && tracks != null && tracks.size() > 0) {
                        final PopupMenu menu = new PopupMenu(getActivity(),view);
                        menu.inflate(menuId);
                        menu.setOnMenuItemClickListener(this);
                        menu.show();
                    }
                    // After any action other than down the context button returns to 0.4 alpha.
                    view.setAlpha(0.4f);
                }
                break;

            case R.id.imageLoop:
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setAlpha(1.0f);
                } else if (action == MotionEvent.ACTION_UP) {
                    toggleLoop();
                } else {
                    view.setAlpha(PlayingService.loop ? 1f : 0.4f);
                }
                break;

        }
        return true;
    }

    /**
     * The file delete the panel menu runs on the track at the index given; set again on a
     * SureDialog restored after recreation.
     */
    private IndexSelectListener deleteFileListener() {
        return new IndexSelectListener() {
            @Override
            public void onIndexSelected(int position) {
                Audio audioToDelete = (Audio) tracks.get(position);
                File file = new File(audioToDelete.getPath());
                // If the file cannot be deleted, the list and database stay as they were.
                if (!file.delete()) {
                    Toaster.show(R.string.error, getActivity());
                    return;
                }

                // The pager is refreshed right away so the removed page disappears before the
                // database work.
                tracks.remove(position);
                pagerAdapter.refresh();

                MainActivity activity = getMainActivity();

                // The track is removed by path from the app database, its playlists, MediaStore and the cache.
                DatabaseHelper.getInstance().database.delete("alltracks","_data = ?",new String[]{audioToDelete.getPath()});
                for (String playlist : DatabaseHelper.getInstance().getPlaylistNames())
                    DatabaseHelper.getInstance().removeFromPlaylist(audioToDelete, playlist);
                CacheHelper.getInstance().removeFromCache(audioToDelete.getPath());
                activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"_data = ?",new String[]{audioToDelete.getPath()});
                if (activity.listScreen != null) {
                    activity.listScreen.onStateChanged(true);
                }
                // If a track now sits at the deleted index, it plays. Example: deleting index 2 of
                // 5 leaves 4 tracks and plays the new index 2.
                if (tracks.size() > position) {
                    activity.playTrackAt(tracks, position);

                    updateTrackInfo();
                }
                // The last track went: the one before it plays, as in the lists.
                if (tracks.size() == position && position > 0)
                    activity.playTrackAt(tracks, position - 1);
            }
        };
    }

    /**
     * Runs the file delete at once when "deleteFileNoAsk" is set, else once SureDialog confirms it.
     */
    private void confirmDeleteFile(int position, IndexSelectListener listener) {
        if (SettingsFragment.getPrefs(getActivity()).getBoolean("deleteFileNoAsk", false)) {
            listener.onIndexSelected(position);
        } else {
            SureDialog dialog = SureDialog.newInstance("deleteFileNoAsk", getString(R.string.delete), position);
            dialog.setListener(listener);
            dialog.show(getChildFragmentManager(), "SureDialog");
        }
    }

    /**
     * Acts on the track at the current page and returns false only when the pager index is past
     * the list end.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        if (tracks == null || viewPager.getChildCount() < 0 || tracks.size() <= viewPager.getCurrentItem()) {
            return false;
        }
        // position is captured now, so the asynchronous dislike callback works on the page that
        // was current when chosen and checks it against the list size again.
        final int position = viewPager.getCurrentItem();
        switch (menuItem.getItemId()) {
            case R.id.itemCover:
            case R.id.itemGetLiricks:
            case R.id.itemLike:
            case R.id.itemDownload:
                // These items only show the only_pro message.
                Toaster.show(R.string.only_pro,getActivity());
                break;
            case R.id.itemToPlaylistFast:
                Audio audio = (Audio) tracks.get(position);
                // Adds the track by its id and owner id.
                ToVkPlaylistDialog.newInstance(audio.getId(), false, audio.getOwnerId()).show(getFragmentManager(), "ToVkPlaylistDialog");
                break;

            case R.id.itemDislike:
                // The task runs on the thread pool with the track id; the callback comes later and
                // first checks the fragment is still available.
                DeleteFromVkTask task = new DeleteFromVkTask(getActivity());
                task.setListener(new TaskCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean deleted) {

                        if (isFragmentUnavailable()) {
                            return;
                        }

                        if (deleted) {
                            final MainActivity activity = getMainActivity();
                            Toaster.show(R.string.successfully, activity);

                            if (tracks != null && tracks.size() > position) {
                                tracks.remove(position);
                                pagerAdapter.refresh();
                                if (activity.listScreen != null) {
                                    activity.listScreen.onStateChanged(true);
                                }
                                // If the pager now shows the removed index, the track there plays;
                                // otherwise the service gets the shortened list with the current
                                // page as its index.
                                if (tracks.size() > viewPager.getCurrentItem()) {
                                    if (viewPager.getCurrentItem() == position) {
                                        activity.playTrackAt(tracks, position);
                                    } else {
                                        PlayingService.setPlaylist(tracks, viewPager.getCurrentItem(), true);
                                    }
                                    updateTrackInfo();

                                }
                            }
                        } else {
                            Toaster.show(R.string.error,getActivity());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (isFragmentUnavailable()) {
                            return;
                        }
                        Toaster.show(
                            getString(R.string.error) + ": " + message,
                            getActivity()
                        );
                    }

                });
                Audio dislikedTrack = (Audio) tracks.get(position);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dislikedTrack.getId());
                break;
            case R.id.itemSetAsRingtone:
                AppState.setAsRingtone((Audio) tracks.get(position));
                break;
            case R.id.itemDeleteTrack:
                final MainActivity activity = getMainActivity();
                // While BackgroundThread runs, the library is left alone and a busy message shows.
                if (BackgroundThread.running) {
                    Toaster.showBusy(activity);
                    break;
                }
                // A library playlist's menu removes the entry from that playlist, the other menus
                // remove the track from the library.
                if (menuId == R.menu.action_playlist)
                    DatabaseHelper.getInstance().removePlaylistEntry((Audio) tracks.get(position));
                else
                    DatabaseHelper.getInstance().hideTrack((Audio) tracks.get(position), AppState.getDeleteKey(activity));
                tracks.remove(position);
                pagerAdapter.refresh();

                if (activity.listScreen != null) {
                    activity.listScreen.onStateChanged(true);
                }

                // Same replay rule as the dislike case; an emptied list or a page past the end
                // skips it.
                if (tracks.size() > viewPager.getCurrentItem()) {
                    if (viewPager.getCurrentItem() == position) {
                        activity.playTrackAt(tracks, position);
                    } else {
                        PlayingService.setPlaylist(tracks, viewPager.getCurrentItem(), true);
                    }
                    updateTrackInfo();
                }
                break;
            case R.id.itemInfo:
                Toaster.show(R.string.only_pro,getActivity());
                break;
            case R.id.itemToPlaylist:
                if (BackgroundThread.running) {
                    Toaster.showBusy(getActivity());
                    break;
                }

                // ToPlaylistDialog takes a list, so the single track is wrapped in one.
                ArrayList list = new ArrayList();
                list.add(tracks.get(position));
                ToPlaylistDialog.newInstance(list).show(getFragmentManager(), "ToPlaylistDialog");

                break;
            case R.id.itemDeleteFile:
                if (BackgroundThread.running) {
                    Toaster.showBusy(getActivity());
                    break;
                }

                // Asks first unless "deleteFileNoAsk" is set, as the track lists do.
                confirmDeleteFile(position, deleteFileListener());
                break;
            case R.id.itemShare:
                Audio trackToShare = (Audio) tracks.get(position);
                ShareDialog.newInstance(trackToShare,false).show(getChildFragmentManager(), "ShareDialog");

                break;
            case R.id.itemMoveToAlbum:
                // Passes true and owner 0, where the fast variant above passes false and the
                // track's owner id.
                ToVkPlaylistDialog.newInstance(((Audio) tracks.get(position)).getId(), true, 0L).show(getFragmentManager(), "ToVkPlaylistDialog");
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // With no service playlist (after a restart), play has the service restore the saved last
        // list at its track and second, as a media button does; a VK list comes into the panel
        // once the service has loaded it.
        if ((view.getId() == R.id.imagePlay || view.getId() == R.id.imageCPlay) && PlayingService.playlist == null
                && !AppState.isEmpty(SettingsFragment.getPrefs(getActivity()))) {
            getMainActivity().playFromService();
            return;
        }
        // Guards every action below against a pager index past the list end, such as an empty
        // list.
        if (tracks.size() <= viewPager.getCurrentItem()) {
            return;
        }
        switch (view.getId()) {
            case R.id.imageCPlay:
            case R.id.imagePlay:
                final MainActivity activity = getMainActivity();
                // With no service playlist and no saved list, this list starts at the current page.
                // Otherwise play or pause goes through the service.
                if(PlayingService.playlist == null || PlayingService.playlist.size() == 0){
                    // Reached only when the service has no playlist or an empty one; the panel's
                    // list starts at the current page.
                    PlayingService.playing = true;
                    activity.playTrackAt(tracks, viewPager.getCurrentItem());
                }else{
                    activity.playFromService();
                }
                break;
            case R.id.imageCNext:
            case R.id.imageNext:
                playNext();
                break;
            case R.id.imageCPrevious:
            case R.id.imagePrevious:
                playPrevious();
                break;
            case R.id.imageDownloaded:
                final MainActivity context = getMainActivity();
                // Only a selected icon, meaning a cached copy exists, does anything: it deletes
                // that copy.
                if (imageDownloaded.isSelected()) {
                    CacheHelper helper = CacheHelper.getInstance();
                    Audio track = (Audio) tracks.get(viewPager.getCurrentItem());
                    String fPath = helper.getCachePath(track.getArtist(), track.getTitle());

                    // A null cache path means the cache no longer knows the track, so the icon is
                    // cleared.
                    if (fPath == null) {
                        Toaster.show(R.string.error, context);
                        imageDownloaded.setSelected(false);
                        break;
                    }

                    // cache_no_ask deletes at once; otherwise DeleteCashDialog asks first with the
                    // path.
                    boolean noAsk = SettingsFragment.getPrefs(context).getBoolean("cache_no_ask", false);

                    if (noAsk) {
                        File file = new File(fPath);
                        boolean deleted = file.delete();
                        if (deleted) {
                            helper.removeFromCache(fPath);
                            // The database row is removed only while BackgroundThread is not
                            // running; the cache entry is always removed after a successful
                            // delete.
                            if (!BackgroundThread.running) {
                                DatabaseHelper.getInstance().database.delete("alltracks", "_data = ?", new String[]{fPath});
                            }
                            context.refreshPlayback();
                        } else {
                            Toaster.show(R.string.error, context);
                        }
                    } else {
                        DeleteCashDialog.newInstance(fPath).show(getFragmentManager(), "DeleteCacheDialog");
                    }
                }

                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending message and runnable, including hold ticks and a
        // pending track load, so none touch destroyed views.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Recycles the cached cover bitmaps, then empties the cache.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        int clear = 0;

        Collection<CachedBitmap> values = colorCache.values();

        for (CachedBitmap bmp : values) {
            // The bitmap still shown is skipped, and the isRecycled check keeps a bitmap held by
            // several entries from being recycled twice.
            if (bmp != null && bmp.bitmap != null && !bmp.bitmap.isRecycled() && (currentCover == null || bmp.bitmap != currentCover)) {
                bmp.bitmap.recycle();
                clear++;
            }
        }
        currentCover = null;

        colorCache.clear();
    }
}
