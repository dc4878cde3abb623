package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.TrackListAdapter;
import com.elvaza.StellioLite.Datas.User;
import com.elvaza.StellioLite.R;

import java.util.ArrayList;

/**
 * Rows of friends ("first last").
 */
public class FriendsAdapter extends TrackListAdapter {

    public FriendsAdapter(Activity activity, ArrayList items, MenuActionListener listener, int menuRes) {
        super(activity, items, listener, menuRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_vk_owner, parent, false);
        User user = (User) items.get(position);
        ((TextView) view.findViewById(R.id.textTitle)).setText(user.first_name + " " + user.last_name);
        return view;
    }
}
