/*
 * Background task that fetches lyrics JSON through the ConnectionManager singleton and can reset
 * the connection first.
 */
package com.elvaza.StellioLite.Fragments;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.api.ConnectionManager;

class ContentLoadTask extends ActivityTask {

    public ContentLoadTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadContent(objects);
    }

    /**
     * params[0] is a Boolean reset flag and params[1] is the Long id passed to getLyrics. On
     * IOException or JSONException the message is stored in errorMessage and null is returned.
     */
    protected String loadContent(Object... params){
        String json = null;
        try {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            if((Boolean)params[0]){
                connectionManager.reset();
            }

            json = connectionManager.getLyrics((Long) params[1]);
        }catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
        }
        return json;
    }


}
