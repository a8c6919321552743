/*
 * Stand-in for Google Play Games services' GamesActivityResultCodes (com.google.android.gms.games),
 * which no registry here serves: result codes of the Games screens.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
