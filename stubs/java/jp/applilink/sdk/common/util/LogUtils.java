// Stand-in for the AppliLink ad SDK (outside code, not rebuilt): its debug log.
package jp.applilink.sdk.common.util;

import android.util.Log;

public class LogUtils {
	public static void debug(String message) {
		Log.d("Applilink", message);
	}
}
