/*
 * Stand-in for Google Play's licence server, which tells the expansion downloader where the
 * app's expansion file is. That server is not rebuilt here: every check is refused.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

class LicenceServer {

	/**
	 * The expansion file's address for a licensed app, or null when the licence is refused.
	 */
	static String requestExpansionUrl(Context context) {
		return null;
	}
}
