package com.elvaza.StellioLite;

import android.app.Activity;

import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.api.StellioAdApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Runs StellioAdApi.loadCpaGames on params[0]. On an IO or JSON failure it returns null and leaves
 * the message in errorMessage.
 */
class TrackListTask extends ActivityTask {

	public TrackListTask(Activity activity) {
		super(activity);
	}

	protected ArrayList parseTracks(String... params){
		ArrayList audioss = null;
		try{
			audioss = StellioAdApi.loadCpaGames(params[0]);
		}
		catch (IOException ex){
			errorMessage = ex.getMessage();
		} catch (JSONException e) {
			errorMessage = e.getMessage();
		}
		return audioss;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object ret = parseTracks((String) params[0]);
		return ret;		
	}

}
