package com.elvaza.StellioLite.Tasks;

import android.content.Context;

import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads the signed-in user's friends (friends.get). Param: Boolean, true = a cached answer may be
 * used. Result: ArrayList of User, null on error (errorMessage set).
 */
public class FriendsLoadTask extends ConnectionTask {

    public FriendsLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return ConnectionManager.getInstance().getFriends((Boolean) params[0]);
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }
}
