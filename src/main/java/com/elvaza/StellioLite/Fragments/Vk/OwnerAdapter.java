/*
 * Base for the single-line rows of friends, groups and albums: getView inflates item_vk_owner when
 * no view is recycled and fills its title from the subclass's label, while the items, the inflater
 * and the menu setup come from TrackListAdapter.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Adapters.TrackListAdapter;
import com.elvaza.StellioLite.R;

import java.util.ArrayList;

/**
 * Rows of friends, groups or albums: one title line each, given by label().
 */
abstract class OwnerAdapter extends TrackListAdapter {

    OwnerAdapter(Activity activity, ArrayList items, MenuActionListener listener, int menuRes) {
        super(activity, items, listener, menuRes);
    }

    /**
     * Called with the raw list item on every bind; each subclass casts it to its own data type.
     */
    abstract String label(Object item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is taken to be an item_vk_owner row, as this adapter inflates no
        // other layout.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_vk_owner, parent, false);
        ((TextView) view.findViewById(R.id.textTitle)).setText(label(items.get(position)));
        return view;
    }
}
