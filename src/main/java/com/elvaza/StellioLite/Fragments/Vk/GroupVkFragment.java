package com.elvaza.StellioLite.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.StellioLite.Datas.Group;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.GroupsLoadTask;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

public class GroupVkFragment extends AbstractVkFragment {

    @Override
    protected void loadData(boolean fromCacheOnly) {
        GroupsLoadTask loadTask = new GroupsLoadTask(getActivity());
        loadTask.setListener(this);
        // Uses the thread pool so the load does not wait behind other AsyncTasks on the default
        // serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromCacheOnly);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is consumed and does nothing else.
        return true;
    }

    @Override
    protected void displayItems(ArrayList groups) {
        if (adapter == null ) {
            adapter = new GroupsAdapter(getActivity(), groups, this, R.menu.bar_empty);
            listView.setAdapter(adapter);
        }
        else {
            adapter.loading = false;
            adapter.setItems(groups);
        }
    }

    @Override
    protected ArrayList searchItems(String search) {
        ArrayList<Group> groupList = new ArrayList<Group>();
        for (Group group : (ArrayList<Group>) items) {

            // Only the group name is matched, lowercased, as a substring of it; for example, the
            // query "rock" keeps "Classic Rock".
            if (group.name.toLowerCase().contains(search)) {
                groupList.add(group);

            }

        }
        return groupList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(getResources().getString(R.string.Groups), R.drawable.icon_vk_groups);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group group = (Group) adapter.getItem(position);
        // The group name becomes the host title, and gid together with GroupsMusicVk selects that
        // group's lists.
        replaceFragment(MyMusicHostFragment.newInstance(group.name, ItemsList.GroupsMusicVk, group.gid), true);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (adapter != null)
            adapter.release();
    }
}
