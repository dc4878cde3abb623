/*
 * Base fragment for VK item lists that a subclass loads through loadData and draws through
 * displayItems, in a ListView with pull-to-refresh and an EmptyView for errors and empty results.
 * Task results come in as TaskCallback calls: onResult hands the list to setItems and failures go
 * to onError. Both clear the refreshing flag and hide the indicator when allowed. setItems then
 * shows an error, a nothing-found hint, or the items filtered by the current search text. The
 * items list and the error text are saved with instance state and restored in onActivityCreated,
 * which also takes over or restarts the ConnectionTask held in MyApplication. onDestroyView aborts
 * that task unless a state save happened after the view was created.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.TrackListAdapter;
import com.elvaza.StellioLite.Fragments.AbstractSearchFragment;
import com.elvaza.StellioLite.MainActivity;
import com.elvaza.StellioLite.MyApplication;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Tasks.ConnectionTask;
import com.elvaza.StellioLite.Tasks.PlaylistLoader;
import com.elvaza.StellioLite.Tasks.TaskCallback;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Utils.Toaster;
import com.elvaza.StellioLite.Views.EmptyView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Subclasses supply loadData, displayItems and searchItems, and this class drives them from the
 * lifecycle, refresh and search callbacks.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractVkFragment extends AbstractSearchFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TaskCallback, MenuActionListener {

    /**
     * True from the start of a load until setItems or onError(String). attachSearchListeners and the
     * delayed runnable read it to decide whether to show the indicator.
     */
    boolean refreshing;
    protected EmptyView errorView;
    protected TrackListAdapter adapter;
    /**
     * Looked up in onViewCreated. It can be null, so showEmptyView checks it before attaching
     * pull-to-refresh.
     */
    private PullToRefreshLayout refreshLayout;
    /**
     * Holds the last loaded or restored list. It is null after an error or a null result and empty
     * when nothing was found, and onSearchQueryChanged filters only while it is non-null.
     */
    protected ArrayList items;
    private boolean stateSaved;
    
    @Override
    public void onResult(Object result) {
        // The result is taken to be the loaded list. A null result reaches setItems, which shows
        // it as an unknown error.
        setItems((ArrayList)result);
    }

    @Override
    public void onError() { }

    @Override
    public void attachSearchListeners() {
        super.attachSearchListeners();
        // Checked after super so that nothing touches the activity once the fragment can no longer
        // reach it.
        if (isFragmentUnavailable()) return;

        MainActivity activity = getMainActivity();
        activity.attachPullToRefresh(this, refreshLayout);
        // The indicator stays on while this fragment's own load runs. It is turned off only when
        // no BackgroundThread is running, so a background job keeps its indicator.
        if (refreshing) activity.refreshAttacher.setRefreshing(true);
        else if(!BackgroundThread.running) activity.refreshAttacher.setRefreshing(false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the row menu anchored at its dots image. Returning true consumes the long press,
        // so no item click follows it.
        adapter.showMenu(position, view.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    public void onMenuAction(MenuItem item, int position) { }

    @Override
    public void onProgress(int progress) { }

    @Override
    public void onFinished() { }

    @Override
    public void onStateChanged(boolean state) { }

    protected abstract void loadData(boolean fromCacheOnly);
    
    public void setItems(ArrayList newItems) {
        if (isFragmentUnavailable()) return;
        
        // The indicator is hidden only while BackgroundThread is idle. Inside a
        // MyMusicHostFragment it is hidden only if this is the current page, so a page in the
        // background does not stop the visible page's indicator.
        if (!BackgroundThread.running) {
            //noinspection deprecation
            Fragment parent = getParentFragment();
            MainActivity activity = getMainActivity();
            if (parent != null && parent instanceof MyMusicHostFragment) {
                MyMusicHostFragment fragment = (MyMusicHostFragment) parent;
                if(fragment.isCurrentFragment(this)) activity.refreshAttacher.setRefreshing(false);
            }
            else activity.refreshAttacher.setRefreshing(false);
        }
        
        refreshing = false;
        items = newItems;

        // There are three outcomes. Null shows an error with "Unknown error", an empty list shows
        // the nothing-found hint, and anything else is drawn and then filtered.
        if (items == null) {
            errorView.setTitle(getString(R.string.error));
            errorView.setSubtitle("Unknown error");
            showEmptyView();
        }
        else if (newItems.size() == 0) {
            showEmptyView();
            errorView.setTitle(getString(R.string.nothing_found));
            errorView.setSubtitle(getString(R.string.pull_nothing_found));
        } else {
            displayItems(items);
            // Reapplies the current search text, so a reloaded or restored list is filtered the
            // same way as before.
            onSearchQueryChanged(getSearchText());
        }
    }

    protected abstract void displayItems(ArrayList items);
    
    @Override
    public void onError(String message) {
        if (isFragmentUnavailable()) return;
        
        // Cleared so that onSaveInstanceState saves no stale list after an error.
        items = null;
        if (!BackgroundThread.running) {
            //noinspection deprecation
            Fragment parent = getParentFragment();
            MainActivity activity = getMainActivity();
            if (parent != null && parent instanceof MyMusicHostFragment) {
                MyMusicHostFragment fragment = (MyMusicHostFragment) parent;
                if(fragment.isCurrentFragment(this)) activity.refreshAttacher.setRefreshing(false);
            }
            else activity.refreshAttacher.setRefreshing(false);
        }
        refreshing = false;
        errorView.setTitle(getString(R.string.error));
        errorView.setSubtitle(message);
        // The error is both toasted and left in the empty view, where pull-to-refresh is attached
        // again by showEmptyView.
        Toaster.show(getString(R.string.error) + ": " + message, getActivity());
        
        showEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // items may be null here. On restore, setItems(null) shows the generic error and the saved
        // error text then replaces it.
        savedInstanceState.putParcelableArrayList("data", items);
        if (errorView != null) {
            savedInstanceState.putString("error_title", errorView.getTitle());
            savedInstanceState.putString("error_subtitle", errorView.getSubtitle());
        }
        else {
            // Removing the keys matters because onActivityCreated restores the error text only when
            // "error_title" is present.
            savedInstanceState.remove("error_title");
            savedInstanceState.remove("error_subtitle");
        }
        // This tells onDestroyView that a state save happened, so it keeps the shared task for the next
        // instance instead of aborting it.
        stateSaved = true;
    }

    @Override
    protected void onSearchQueryChanged(String query) {
        // Filtering runs only once both an adapter and a list exist. The query must be non-null,
        // and searchItems always receives it in lower case.
        if (adapter != null && items != null) {//smth load already
            ArrayList result = searchItems(query.toLowerCase());
            adapter.setItems(result);
            // An empty filter result asks the user to change the query rather than to pull to
            // refresh.
            if (result.size() > 0) errorView.hide();
            else {
                errorView.setTitle(getString(R.string.nothing_found));
                errorView.setSubtitle(getString(R.string.try_to_change_searchq));
                errorView.show();
            }
        }
    }

    /**
     * Must return a non-null list, because the caller reads its size.
     */
    protected abstract ArrayList searchItems(String query);

    @Override
    public void onRefreshStarted(View view) {
        // A pull always asks loadData for a full load (false), whereas the first load reads from
        // cache only.
        refreshing = true;
        loadData(false);
    }

    @Override
    public void applyColorFilter(ColorFilter filter) {
        errorView.setColorFilter(filter);
        listView.getSelector().setColorFilter(filter);
        applyScrollbarColorFilter(filter);
    }
    
    private void startDelayedRefresh() {
        refreshing = true;
        // The first load is cache-only. The indicator appears only if the load is still running
        // after 150 ms, so a fast cache hit does not flash it.
        loadData(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing && !isFragmentUnavailable()) {
                    //noinspection deprecation
                    Fragment parent = getParentFragment();
                    // Outside a host pager the indicator is always shown. Inside one, only the
                    // current page may turn it on.
                    if (parent == null || !(parent instanceof MyMusicHostFragment)
                            || ((MyMusicHostFragment) parent).isCurrentFragment(AbstractVkFragment.this))//if not in pager or if current
                        getMainActivity().refreshAttacher.setRefreshing(true);
                }
            }}, 150);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null adapter means this instance has already loaded, for example when its view is
        // rebuilt, so the adapter is reattached and no load starts.
        if (adapter != null) {//smth load already
            listView.setAdapter(adapter);
            if (!StringUtils.isEmpty(getSearchText())) enableSearchMode();
            return;
        }
        
        // A list passed in the arguments under "playlists" is shown directly, with no network
        // load.
        if(getArguments()!=null && getArguments().containsKey("playlists")) {
            setItems(getArguments().getParcelableArrayList("playlists"));
            if (!StringUtils.isEmpty(getSearchText())) enableSearchMode();
        }
        else if (savedInstanceState == null) startDelayedRefresh();
        else { //restore after rotation and etc.
            items = savedInstanceState.getParcelableArrayList("data");
            setItems(items);
            // The saved error text replaces whatever setItems just put into the view.
            if (savedInstanceState.containsKey("error_title")) {
                errorView.setSubtitle(savedInstanceState.getString("error_subtitle"));
                errorView.setTitle(savedInstanceState.getString("error_title"));
            }
            MyApplication app = MyApplication.getInstance();
            ConnectionTask task = app.getConnectionTask();
            // The task kept in MyApplication outlives this instance. Outside a host pager it is
            // re-pointed at this fragment; inside one it is aborted and loading starts again.
            // A track list's PlaylistLoader is left to its own list.
            if (task != null && !(task instanceof PlaylistLoader)) {
                //noinspection deprecation
                if (getParentFragment() == null) {
                    task.setListener(this);
                    // ConnectionTask.running is a static flag, so the indicator is turned back on
                    // when the taken-over task is still working.
                    if (ConnectionTask.running) getMainActivity().refreshAttacher.setRefreshing(true);
                }
                else {
                    task.abort();
                    startDelayedRefresh();
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.list_with_controlls, container, false);
        
        listView = (ListView)contentView.findViewById(android.R.id.list);
        // The EmptyView is bound to the list. Its default text suggests pulling to refresh and
        // checking the connection until a load sets other text.
        errorView = new EmptyView(getActivity(), listView);
        errorView.setTitle(getString(R.string.nothing_found));
        errorView.setSubtitle(getString(R.string.pull_to_r_check_internet));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Reset so that only a save made after this view was created counts in onDestroyView.
        stateSaved = false;
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (PullToRefreshLayout)view.findViewById(R.id.pullToRefresh);
        // Only a fragment without a parent attaches pull-to-refresh here. Inside a pager,
        // attachSearchListeners and showEmptyView attach it for the current page.
        if(getParentFragment() == null)
            getMainActivity().attachPullToRefresh(this, refreshLayout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no save since the view was created, the shared task is aborted and cleared from
        // MyApplication. The indicator is then hidden unless BackgroundThread is running.
        if (!stateSaved) {
            MyApplication application = MyApplication.getInstance();
            ConnectionTask task = application.getConnectionTask();
            if (task != null) {
                task.abort();
                application.setConnectionTask(null);
            }
            if(!BackgroundThread.running) getMainActivity().refreshAttacher.setRefreshing(false);
        }
        // Reset so that the next view's lifecycle starts without a stale save flag.
        stateSaved = false;
    }

    protected void showEmptyView() {
        if (adapter != null) adapter.setEmptyState(true);
        errorView.show();

        // Pull-to-refresh is attached again so the user can pull to retry, but inside a pager only
        // when this page is current.
        if (refreshLayout != null) {
            //noinspection deprecation
            Fragment parent = getParentFragment();
            if(parent == null || !(parent instanceof MyMusicHostFragment)
                    || ((MyMusicHostFragment)parent).isCurrentFragment(this))
                getMainActivity().attachPullToRefresh(this, refreshLayout);
        }
    }
}
