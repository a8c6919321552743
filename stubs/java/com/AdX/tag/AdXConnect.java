// Stand-in for the AdX tracking SDK and its service (not rebuilt): logs each event.
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {
	public static void getAdXConnectEventInstance(Context context, String eventName, String param1, String param2) {
		Log.i("AdXConnect", eventName + " [" + param1 + "] [" + param2 + "]");
	}
}
