// Stand-in for the AppliLink ad SDK and its ad service (not rebuilt). Answers on the main looper:
// a banner is always displayable; each status answer brings one more unread ad, and opening an ad
// screen reads them all. A screen opens, loads and closes; the movie interstitial also plays its
// sound and movie. An ad area puts a view into the given view; closeAdArea takes it out.
package jp.applilink.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.ApplilinkListenerContainer;
import jp.applilink.sdk.common.ApplilinkWebViewListener2;
import jp.applilink.sdk.common.ApplilinkWebViewListener4;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.applilink.sdk.common.util.LogUtils;

public class RecommendNetwork {
	private static final String AD_AREA = "applilink ad area";
	private static int unread = 0;

	public static class AdDisplayStatus {
		private final int bannerDisplayStatus;
		private final int unreadCount;

		AdDisplayStatus(int bannerDisplayStatus, int unreadCount) {
			this.bannerDisplayStatus = bannerDisplayStatus;
			this.unreadCount = unreadCount;
		}

		public int getBannerDisplayStatus() {
			return bannerDisplayStatus;
		}

		public int getUnreadCount() {
			return unreadCount;
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void answerStatus(final ApplilinkNetworkHandler handler) {
		final AdDisplayStatus status = new AdDisplayStatus(1, ++unread);
		post(new Runnable() {
			public void run() {
				handler.onSuccess(status);
			}
		});
	}

	public static void getAppListStatus(ApplilinkNetworkHandler handler) {
		LogUtils.debug("RecommendNetwork.getAppListStatus");
		answerStatus(handler);
	}

	public static void getAdDisplayStatus(ApplilinkConsts.AdModel model, String adLocation, ApplilinkNetworkHandler handler) {
		LogUtils.debug("RecommendNetwork.getAdDisplayStatus " + model + " " + adLocation);
		answerStatus(handler);
	}

	private static void show(final ApplilinkWebViewListener4 listener, final boolean movie) {
		final ApplilinkListenerContainer c = new ApplilinkListenerContainer();
		post(new Runnable() {
			public void run() {
				listener.onOpened(c);
				listener.onLoaded(c);
				if (movie) {
					listener.onSoundUseStarted(c);
					listener.onSoundUseFinished(c);
					listener.onMovieFinished(c);
				}
				listener.onClosed(c);
			}
		});
	}

	public static void openAdScreen(Activity activity, String name, ApplilinkConsts.AdModel model, String adLocation, ApplilinkWebViewListener4 listener) {
		LogUtils.debug("RecommendNetwork.openAdScreen " + name + " " + model + " " + adLocation);
		unread = 0;
		show(listener, false);
	}

	public static void openInterstitial(Activity activity, String adLocation, ApplilinkWebViewListener4 listener) {
		LogUtils.debug("RecommendNetwork.openInterstitial " + adLocation);
		show(listener, false);
	}

	public static void openInterstitialMovie(Activity activity, String adLocation, ApplilinkWebViewListener4 listener) {
		LogUtils.debug("RecommendNetwork.openInterstitialMovie " + adLocation);
		show(listener, true);
	}

	public static void openAdArea(Activity activity, final ViewGroup parent, String name, Rect rect, ApplilinkConsts.AdModel model, String adLocation, ApplilinkConsts.AdVerticalAlign align, final ApplilinkWebViewListener2 listener) {
		LogUtils.debug("RecommendNetwork.openAdArea " + name + " " + model + " " + adLocation + " " + align);
		final View ad = new View(activity);
		ad.setTag(AD_AREA);
		final ApplilinkListenerContainer c = new ApplilinkListenerContainer();
		post(new Runnable() {
			public void run() {
				listener.onOpened(c);
				parent.addView(ad);
				listener.onLoaded(c);
			}
		});
	}

	public static void closeAdArea(Activity activity, ViewGroup parent) {
		View ad = (parent == null) ? null : parent.findViewWithTag(AD_AREA);
		if (ad != null) {
			parent.removeView(ad);
		}
	}
}
