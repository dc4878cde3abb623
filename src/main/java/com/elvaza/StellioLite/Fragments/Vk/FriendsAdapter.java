/*
 * Gives OwnerAdapter the label of each friend row, the first and last name joined by one space;
 * every item must be a User.
 */
package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;

import com.elvaza.StellioLite.Adapters.MenuActionListener;
import com.elvaza.StellioLite.Datas.User;

import java.util.ArrayList;

/**
 * Rows of friends ("first last").
 */
public class FriendsAdapter extends OwnerAdapter {

    public FriendsAdapter(Activity activity, ArrayList items, MenuActionListener listener, int menuRes) {
        super(activity, items, listener, menuRes);
    }

    @Override
    String label(Object item) {
        User user = (User) item;
        // String concatenation turns a null name part into the text "null".
        return user.first_name + " " + user.last_name;
    }
}
