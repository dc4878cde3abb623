// Stand-in for Google Analytics v2's Tracker: keeps its tracking id and the last exception
// description it was given; nothing is sent.
package com.google.analytics.tracking.android;

public class Tracker {

	final String trackingId;
	volatile String lastException;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	void sendException(String description, boolean fatal) {
		lastException = description;
	}
}
