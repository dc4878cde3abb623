package com.elvaza.StellioLite.Fragments.Vk;

import android.content.Context;

import com.elvaza.StellioLite.Tasks.BaseTask;
import com.elvaza.StellioLite.api.ConnectionManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Removes one of my tracks from my VK audio (audio.delete). Param: Long audio id. Result: Boolean,
 * true when deleted. Not a ConnectionTask, so leaving a list does not abort it.
 */
public class DeleteFromVkTask extends BaseTask {

    public DeleteFromVkTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return ConnectionManager.getInstance().deleteAudio((Long) params[0]);
        } catch (IOException | JSONException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }
}
