package com.elvaza.StellioLite.Fragments.Vk;

import android.app.Activity;

import com.elvaza.StellioLite.Tasks.BaseTask;
import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Adds a track to my VK audio (audio.add). Params: Long audio id, Long owner id. Result: Long, the
 * new id (> 0 on success). Not a ConnectionTask, so leaving a list does not abort it.
 */
public class AddToVkTask extends BaseTask {

    public AddToVkTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return ConnectionManager.getInstance().addAudio((Long) params[0], (Long) params[1], 0);
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }
}
