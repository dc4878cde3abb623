// Stand-in for Google Analytics v2's GAServiceManager (the dispatcher): a plain singleton; nothing
// is dispatched.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}
}
