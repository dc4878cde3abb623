/*
 * Adds a search box to a list screen's action bar and sends every query change to subclasses
 * through onSearchQueryChanged. The searchActive flag decides what getSearchText returns, which
 * menu is inflated and whether back clears the search instead of leaving. The lifecycle order
 * matters: onViewCreated builds searchEdit and searchContainer, then onActivityCreated installs
 * the container and restores any saved query. onDestroyView captures the query into
 * savedSearchState, which onSaveInstanceState or the next onActivityCreated picks up. Voice
 * results arrive through onActivityResult as setText calls, and the list's fast-scroll thumb is
 * tinted through reflection with PlaybackFragment's current color filter.
 */
package com.elvaza.StellioLite.Fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.StellioLite.Cancellable;
import com.elvaza.StellioLite.Datas.Audio;
import com.elvaza.StellioLite.Datas.CpaGameData;
import com.elvaza.StellioLite.Dialogs.ShareDialog;
import com.elvaza.StellioLite.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.StellioLite.GameDataListener;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Utils.DisplayUtils;
import com.elvaza.StellioLite.Utils.IntentHelper;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.ClickDrawEditText;

import java.lang.reflect.Field;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The empty callbacks below are no-op defaults that subclasses override as needed.
 */
public abstract class AbstractSearchFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener, ColorFilterTarget, ClickDrawEditText.DrawableClickListener, Cancellable, GameDataListener, OnRefreshListener {
    /**
     * Built in createSearchView and handed to the action bar as its custom view by
     * onActivityCreated and attachSearchListeners.
     */
    private LinearLayout searchContainer;
    /**
     * Written by onDestroyView, preferred by onSaveInstanceState, and read and then nulled by
     * onActivityCreated.
     */
    private Bundle savedSearchState;
    /**
     * True between openSearch or enableSearchMode and clearSearch, and set directly when a hidden
     * nested page restores a query.
     */
    protected boolean searchActive;
    /**
     * Null until onViewCreated runs createSearchView, which is why hideKeyboard, clearSearch and
     * getSearchText check it.
     */
    protected ClickDrawEditText searchEdit;
    /**
     * This class never assigns it. It is the target of the fast-scroller lookup and the gate in
     * attachSearchListeners.
     */
    public ListView listView;
    /**
     * Cached fast-scroll thumb of listView, either a Drawable or an ImageView depending on which
     * private field was found. It stays null until a reflection lookup succeeds, and is dropped
     * with the view.
     */
    private Object scrollbarThumb;
    /**
     * Looked up by R.id.stubAds in onActivityCreated, and stays null when the layout has no such
     * view.
     */
    private View stubAdsView;

    /**
     * Ignored once the fragment is unavailable, and before onActivityCreated has located the ads
     * stub.
     */
    @Override
    public void onGameData(CpaGameData data) {
        if (isFragmentUnavailable()) {
            return;
        }
        if (stubAdsView != null) {
            getMainActivity().showGameData(data, stubAdsView);
        }
    }

    /**
     * Runs on every text change, including programmatic setText, with "" when the search is
     * cleared, and once more when onActivityCreated restores a saved query.
     */
    protected abstract void onSearchQueryChanged(String query);

    @Override
    public void onProgress(int percents) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onItemInserted(int index) {
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment never receives onCreateOptionsMenu or onOptionsItemSelected,
        // so the search menu item would never appear.
        setHasOptionsMenu(true);
    }

    /**
     * Holds only the "search" key. Its value is "" whenever search is inactive, and onActivityCreated treats
     * that as nothing to restore.
     */
    private Bundle createSearchArgs() {
        Bundle bundle=new Bundle();
        bundle.putString("search",getSearchText());
        return bundle;
    }

    public void shareAudio(Audio audio, boolean showLyricDialog){
        // Shown through this fragment's manager under the tag "ShareDialog".
        ShareDialog.newInstance(audio, showLyricDialog).show(getFragmentManager(), "ShareDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = getMainActivity();
        activity.scanIfNewMedia();
        boolean ownsActionBar;
        Fragment frag = getParentFragment();
        // Inside MyMusicHostFragment, only the page that is currently shown claims the list
        // screen, the back listener and the action bar. Other pages only restore their text. The
        // nested branch never registers a color listener.
        if (frag != null && frag instanceof MyMusicHostFragment) {
            if (((MyMusicHostFragment) frag).isCurrentFragment(this)) {
                activity.setListScreen(this);
                activity.setBackListener(this);
                ownsActionBar = true;
                getActivity().getActionBar().setCustomView(searchContainer);
            } else {
                ownsActionBar = false;
            }
        } else {
            // Only the top-level case registers as color listener, and onDestroyView unregisters
            // it under the same getParentFragment() == null test.
            activity.playbackFragment.setColorListener(this);
            activity.setListScreen(this);
            activity.setBackListener(this);
            ownsActionBar = true;
            getActivity().getActionBar().setCustomView(searchContainer);
        }

        // A state captured in onDestroyView() takes precedence over the instance-state bundle.
        if (savedInstanceState != null && savedSearchState == null) {
            savedSearchState = savedInstanceState.getBundle("bundle");
        }

        if (savedSearchState != null &&
                !StringUtils.isEmpty(savedSearchState.getString("search"))) {
            String searchString = savedSearchState.getString("search");
            // A page that does not own the bar gets only its text and flag, so it leaves the
            // shared action bar untouched.
            if (ownsActionBar) {
                openSearch(searchString);
            } else {
                searchEdit.setText(searchString);
                searchActive = true;
            }
            onSearchQueryChanged(searchString);
        } else {
            searchActive = false;
        }
        // Consumed here so a later onActivityCreated() does not restore a stale query.
        savedSearchState = null;
        // On the first call for this view the thumb cache is empty, so this triggers the
        // reflection lookup.
        applyScrollbarColorFilter(PlaybackFragment.currentColorFilter);
        // getView() is non-null here because onViewCreated has already run.
        stubAdsView = getView().findViewById(R.id.stubAds);
        if (stubAdsView != null) {
            // Shows a banner chosen by the activity right away. Later onGameData calls show their
            // data in the same stub.
            activity.showGameData(activity.pickBanner(), stubAdsView);
        }
    }

    /**
     * A cached thumb is tinted directly. Otherwise the method reads AbsListView's private
     * mFastScroller, then tries mThumbDrawable as a Drawable and falls back to mThumbImage as an
     * ImageView. Every failure is swallowed and the cache stays null, so the next call tries
     * again. If mFastScroller is null because fast scrolling is off, both getClass() calls throw
     * and are caught, and nothing is tinted.
     */
    protected void applyScrollbarColorFilter(ColorFilter colorFilter) {
        if (scrollbarThumb != null) {
            if (scrollbarThumb instanceof Drawable) {
                ((Drawable) scrollbarThumb).setColorFilter(colorFilter);
            }
            else {
                ((ImageView) scrollbarThumb).setColorFilter(colorFilter);
            }
        }
        else {
            // Reach the fast scroller's thumb through reflection, trying both known field names
            Object mFastScroller;
            try {
                Field f = AbsListView.class.getDeclaredField("mFastScroller");
                f.setAccessible(true);
                mFastScroller = f.get(listView);
            }
            catch (Exception ex) {
                // The field lookup failed on this platform, so there is nothing to tint.
                return;
            }
            try {
                Field thumbDrawableField = mFastScroller.getClass().getDeclaredField("mThumbDrawable");
                thumbDrawableField.setAccessible(true);
                Drawable mThumbDrawable = (Drawable) thumbDrawableField.get(mFastScroller);
                // Cached before tinting, so later calls skip reflection. If the field held null,
                // the cache is set to null and the NullPointerException on the next line sends
                // control to the mThumbImage attempt.
                scrollbarThumb = mThumbDrawable;
                mThumbDrawable.setColorFilter(colorFilter);
            }
            catch (Exception ex) {
                try {
                    Field thumbImageField = mFastScroller.getClass().getDeclaredField("mThumbImage");
                    thumbImageField.setAccessible(true);
                    ImageView mThumbImage = (ImageView) thumbImageField.get(mFastScroller);
                    scrollbarThumb = mThumbImage;
                    mThumbImage.setColorFilter(colorFilter);
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        super.replaceFragment(newFragment,addToBackStack);
        // Keeps the soft keyboard from staying open over the new fragment.
        hideKeyboard();
    }

    public void hideKeyboard() {
        if (searchEdit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the search box's window token, so this only closes an IME opened for this
            // window. A flags value of 0 means no special hide conditions.
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * onActivityCreated reads only the nested "bundle". A state captured in onDestroyView and not yet consumed is
     * preferred over the current text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search", getSearchText());
        outState.putBundle("bundle", savedSearchState != null ? savedSearchState : createSearchArgs());
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while a search is open, and it closes the search. Returning false
        // lets the caller handle back normally.
        if (!isFragmentUnavailable() && searchActive) {
            clearSearch();
            return true;
        }

        return false;
    }

    /**
     * Does nothing until listView is set. It registers the listeners on searchEdit again and
     * reinstalls searchContainer as the action bar's custom view.
     */
    public void attachSearchListeners() {
        if (listView != null) {
            applyColorFilter(PlaybackFragment.currentColorFilter);
            ActionBar actionBar = getActivity().getActionBar();
            searchEdit.addTextChangedListener(this);
            searchEdit.setOnEditorActionListener(this);
            searchEdit.setDrawableClickListener(this);
            actionBar.setCustomView(searchContainer);
        }
    }

    /**
     * The search state is captured before super.onDestroyView() so onSaveInstanceState and the next
     * onActivityCreated can still restore it. Listeners are cleared only when getParentFragment() is
     * null, the same case in which onActivityCreated set the color listener.
     */
    @Override
    public void onDestroyView() {
        savedSearchState = createSearchArgs();
        // The thumb belongs to this view's list; a new view's list is looked up again.
        scrollbarThumb = null;
        super.onDestroyView();
        MainActivity activity = getMainActivity();
        if (getParentFragment() == null) {
            activity.playbackFragment.setColorListener(null);
            activity.setListScreen(null);
            activity.setBackListener(null);
        }

        // Unlike the listener reset above, this runs for nested and top-level fragments alike and
        // puts the bar back into title mode.
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Only a nested fragment with an open search turns the custom view off here. The activity
        // and bar checks guard against running while detaching.
        if (searchActive && getParentFragment() != null) {
            Activity activity = getActivity();
            if (activity != null) {
                ActionBar bar = activity.getActionBar();
                if (bar != null) {
                    bar.setDisplayShowCustomEnabled(false);
                    bar.setDisplayShowTitleEnabled(true);
                }
            }
        }
    }

    /**
     * Returns "" whenever search is inactive, even if searchEdit still holds text, so a closed
     * search never leaks its last query.
     */
    public String getSearchText() {
        if (!searchActive || searchEdit == null || searchEdit.getText() == null) {
            return "";
        }
        return searchEdit.getText().toString();
    }

    protected void clearSearch() {
        if (searchEdit != null) {
            // The flag is cleared before setText(""), so the afterTextChanged call already sees an
            // inactive search. The explicit call below then means subclasses receive "" twice.
            searchActive = false;
            searchEdit.setText("");
            ActionBar bar = getActivity().getActionBar();
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            // Rebuilding the menu brings back bar_search, because searchActive is now false.
            getActivity().invalidateOptionsMenu();
            onSearchQueryChanged("");
        }
    }

    /**
     * Unlike openSearch, this leaves the current text as it is and only switches the bar into
     * search mode.
     */
    protected void enableSearchMode() {
        searchActive = true;
        ActionBar bar = getActivity().getActionBar();
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        getActivity().invalidateOptionsMenu();
    }

    protected void openSearch(String query) {
        if (query == null) {
            query = "";
        }
        // Set before setText so that the onSearchQueryChanged triggered by afterTextChanged sees
        // an active search in getSearchText.
        searchActive = true;
        ActionBar bar = getActivity().getActionBar();
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        searchEdit.setText(query);
        getActivity().invalidateOptionsMenu();
    }

    protected void onSearchSubmitted() {
        // Default submit behaviour. Subclasses that override it can still call this to close the
        // keyboard.
        hideKeyboard();
    }

    protected void createSearchView() {
        // A new box is built for each view, so earlier listeners stay with the old instance.
        searchEdit = new ClickDrawEditText(getMainActivity());
        searchEdit.setHint(getString(R.string.search_hint));
        searchEdit.setBackgroundResource(R.drawable.dr_search);
        searchEdit.setHintTextColor(Color.parseColor("#6C6C6A"));
        searchEdit.setSingleLine(true);

        // Large screens get a search icon on the left and the voice icon on the right. Other
        // screens get only the voice icon.
        if (DisplayUtils.isLargeScreen(getResources())) {
            Drawable imgLeft = getResources().getDrawable(R.drawable.search);
            Drawable imgRight = getResources().getDrawable(R.drawable.voice);
            imgRight.setAlpha(70);
            // mutate() gives the left icon its own state, so its alpha does not carry over to
            // other drawables loaded from the same resource.
            imgLeft.mutate().setAlpha(70);

            searchEdit.setCompoundDrawablesWithIntrinsicBounds(imgLeft, null, imgRight, null);
            searchEdit.setCompoundDrawablePadding(DisplayUtils.dpToPx(getActivity(), 7));
            searchEdit.setPadding(
                    DisplayUtils.dpToPx(getActivity(), 5),
                    0,
                    DisplayUtils.dpToPx(getActivity(), 5),
                    0);
        }
        else {
            Drawable img = getResources().getDrawable(R.drawable.voice);
            img.setAlpha(70);
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            searchEdit.setCompoundDrawablePadding(DisplayUtils.dpToPx(getActivity(), 6));
            searchEdit.setPadding(
                    DisplayUtils.dpToPx(getActivity(), 10),
                    0,
                    DisplayUtils.dpToPx(getActivity(), 5),
                    0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(DisplayUtils.dpToPx(getActivity(), 6), DisplayUtils.dpToPx(getActivity(), 2), DisplayUtils.dpToPx(getActivity(), 8), DisplayUtils.dpToPx(getActivity(), 2));
        // Weight 1 with WRAP_CONTENT width lets the box take all remaining width in the container.
        params.weight = 1;
        searchEdit.setLayoutParams(params);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setDrawableClickListener(this);

        searchContainer = new LinearLayout(getActivity());
        // These padding values are raw pixels, not dp.
        searchContainer.setPadding(0, 2, 0, 5);
        searchContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        searchContainer.addView(searchEdit, params);
    }

    /**
     * The right-hand drawable is the voice icon. Request code 174 must match the check in
     * onActivityResult. If the recognizer intent cannot be started, a toast is shown instead.
     */
    @Override
    public void onDrawableClick(ClickDrawEditText.DrawableClickListener.DrawablePosition target) {
        // Only the right-hand voice icon reacts. A click on the left search icon is ignored.
        if (target.equals(ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT)) {
            try {
                // When nested, the parent fragment starts the recognizer, so the result is
                // delivered to the parent's onActivityResult.
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(IntentHelper.createVoiceIntent("Say something"), 174);
                }
                else {
                    startActivityForResult(IntentHelper.createVoiceIntent("Say something"), 174);
                }
            }
            catch (Exception e) {
                Toaster.show(R.string.fnct_not_available, getActivity());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires for typed text and for programmatic setText calls alike, such as voice results and
        // clearSearch.
        onSearchQueryChanged(s.toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search, Done, Go and Next all count as a submit. Returning true consumes the action so
        // the IME does not also handle it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
            onSearchSubmitted();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled result, goes to the default handling.
        if (resultCode == Activity.RESULT_OK && requestCode == 174) {
            List<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                // RecognizerIntent orders results by confidence, so the first is the best match.
                // setText feeds it to onSearchQueryChanged, and searchActive is left as it was.
                searchEdit.setText(thingsYouSaid.get(0));
            }
            else {
                // An empty or missing result list clears the box.
                searchEdit.setText("");
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before onActivityCreated, which installs searchContainer and may write to
        // searchEdit.
        createSearchView();
    }

    /**
     * onDestroyOptionsMenu turns the custom view off for a nested, active search. Rebuilding the menu turns it back
     * on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inactive shows bar_search with the search item. Active shows bar_ordinal.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_search, menu);
        }
        else {
            inflater.inflate(R.menu.bar_ordinal, menu);
            // A nested fragment turns the custom view back on here, because onDestroyOptionsMenu
            // turned it off.
            if (getParentFragment() != null) {
                ActionBar bar = getActivity().getActionBar();
                bar.setDisplayShowCustomEnabled(true);
                bar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSearch:
                // Enters search mode, focuses the box and toggles the soft keyboard on its window.
                enableSearchMode();
                searchEdit.requestFocus();
                searchEdit.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(searchEdit.getWindowToken(), 0, 0);
                break;
        }
        // Returns the superclass result even for the search item, so the selection is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item);
    }
}
