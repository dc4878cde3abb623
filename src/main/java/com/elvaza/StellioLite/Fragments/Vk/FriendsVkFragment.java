/*
 * Shows the user's VK friends as a list that can be searched, and opens a friend's music host when
 * one is tapped. loadData starts a FriendsLoadTask with this fragment as its listener.
 * displayItems then either creates the adapter on the first delivery, or swaps its items and
 * clears its loading flag on later ones. searchItems filters the fragment's held items by name,
 * and onPause releases the adapter.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.StellioLite.Datas.User;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.FriendsLoadTask;
import com.elvaza.StellioLite.Utils.ItemsList;

import java.util.ArrayList;

public class FriendsVkFragment extends AbstractVkFragment {
    @Override
    protected void loadData(boolean fromCacheOnly) {
        FriendsLoadTask loadTask = new FriendsLoadTask(getActivity());
        loadTask.setListener(this);
        // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromCacheOnly);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no other handling follows it.
        return true;
    }

    @Override
    protected void displayItems(ArrayList friends) {
        if (adapter == null) {
            adapter = new FriendsAdapter(getActivity(), friends, this, R.menu.bar_empty);
            listView.setAdapter(adapter);
        }
        else {
            adapter.loading = false;
            adapter.setItems(friends);
        }

    }


    @Override
    protected ArrayList searchItems(String search) {
        ArrayList<User> friendsList = new ArrayList<User>();
        for (User friend : (ArrayList<User>) items) {

            // A friend is kept when either lowercased name contains the query, compared as given;
            // for example, the query "an" keeps first name "Anna", because "anna" contains "an".
            if (friend.first_name.toLowerCase().contains(search) || friend.last_name.toLowerCase().contains(search)) {
                friendsList.add(friend);

            }

        }
        return friendsList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(getResources().getString(R.string.Friends), R.drawable.icon_vk_friends);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User friend = (User) adapter.getItem(position);
        // The host title is first and last name joined by one space, and friend.uid with
        // FriendsMusicVk tells the host whose lists to show; true is passed as the second argument
        // of replaceFragment.
        replaceFragment(MyMusicHostFragment.newInstance(friend.first_name + " " + friend.last_name, ItemsList.FriendsMusicVk, friend.uid), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.release();
    }
}
