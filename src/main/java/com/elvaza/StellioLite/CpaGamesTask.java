/*
 * Loads the CPA games list in the background through StellioAdApi, keyed by the first string
 * argument.
 */
package com.elvaza.StellioLite;

import android.app.Activity;

import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.api.StellioAdApi;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

class CpaGamesTask extends ActivityTask {

	public CpaGamesTask(Activity activity) {
		super(activity);
	}

	/**
	 * Returns null when an I/O or JSON error occurs, and leaves that exception's message in
	 * errorMessage.
	 */
	protected ArrayList loadGames(String... params){
		ArrayList games = null;
		try{
			games = StellioAdApi.loadCpaGames(params[0]);
		}
		catch (IOException ex){
			errorMessage = ex.getMessage();
		} catch (JSONException e) {
			errorMessage = e.getMessage();
		}
		return games;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Only the first argument is used, and it must be a String or the cast throws.
		return loadGames((String) params[0]);
	}

}
