// Stand-in for the AppliLink ad SDK and its ad service (not rebuilt): set-up succeeds, answered on
// the main looper.
package jp.applilink.sdk.applilink;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.applilink.sdk.common.util.LogUtils;

public class ApplilinkNetwork {
	public static void initialize(Activity activity, String appliId, ApplilinkConsts.Environment environment, final ApplilinkNetworkHandler handler) {
		LogUtils.debug("ApplilinkNetwork.initialize " + appliId + " " + environment);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				handler.onSuccess(null);
			}
		});
	}

	public static void resume() {
		LogUtils.debug("ApplilinkNetwork.resume");
	}

	public static void setUserId(String userId) {
		LogUtils.debug("ApplilinkNetwork.setUserId " + userId);
	}
}
