/*
 * Sets no content and finishes as soon as it is created.
 */
package com.elvaza.StellioLite.Activities;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
