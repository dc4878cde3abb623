package com.elvaza.StellioLite.Tasks;

import android.content.Context;

import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads the signed-in user's groups (groups.get extended). Param: Boolean, true = a cached answer may be
 * used. Result: ArrayList of Group, null on error (errorMessage set).
 */
public class GroupsLoadTask extends ConnectionTask {

    public GroupsLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return ConnectionManager.getInstance().getGroups((Boolean) params[0]);
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }
}
