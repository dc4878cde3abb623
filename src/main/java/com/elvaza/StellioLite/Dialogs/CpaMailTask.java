package com.elvaza.StellioLite.Dialogs;

import android.app.Activity;

import com.elvaza.StellioLite.Tasks.ActivityTask;
import com.elvaza.StellioLite.api.StellioAdApi;

import java.io.IOException;

/**
 * Sends the mail offer: params are android id, e-mail and offer id. The result is the server's
 * Boolean answer; an IOException leaves its message in errorMessage.
 */
public class CpaMailTask extends ActivityTask {

	public CpaMailTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			return StellioAdApi.sendMailSubscription((String) params[0], (String) params[1], (String) params[2]);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
}
