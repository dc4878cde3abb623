/*
 * Gives OwnerAdapter each group's name as its row label, so the groups list shares the single-line
 * owner row; every item must be a Group.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Datas.Group;

import java.util.ArrayList;

/**
 * Rows of groups (their names).
 */
public class GroupsAdapter extends OwnerAdapter {

    public GroupsAdapter(Activity activity, ArrayList items, MenuActionListener listener, int menuRes) {
        super(activity, items, listener, menuRes);
    }

    @Override
    String label(Object item) {
        return ((Group) item).name;
    }
}
