// Stand-in for Google Analytics v2's obfuscated class `o`, whose static a(Context) initialises
// the SDK for a context; here it does nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class o {

	public static void a(Context context) {
	}
}
