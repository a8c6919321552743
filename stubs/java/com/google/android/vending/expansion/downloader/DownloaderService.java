/*
 * Replacement for the APK expansion downloader library's DownloaderService (not served by any
 * registry here): the base of the app's download service. Its work runs on the IntentService
 * worker thread and starts with a licence check; each state is broadcast to the app's package
 * as ACTION_DOWNLOAD_STATE with EXTRA_STATE.
 */
package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class DownloaderService extends IntentService {

	public static final String ACTION_DOWNLOAD_STATE =
			"com.google.android.vending.expansion.downloader.DOWNLOAD_STATE";
	public static final String EXTRA_STATE = "state";

	public static final int STATE_CHECKING_LICENCE = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_FAILED_UNLICENSED = 4;
	public static final int STATE_FAILED_CONNECTION = 5;

	private static final String PREFS = "expansion_downloader";
	private static final String KEY_COMPLETED_VERSION = "completed_version_code";
	private static final long RETRY_DELAY_MILLIS = 60 * 1000;

	public DownloaderService() {
		super("DownloaderService");
	}

	/**
	 * The receiver the retry alarm goes to after a failed connection.
	 */
	public abstract String getAlarmReceiverClassName();

	/**
	 * The version code whose download has completed, or -1.
	 */
	static int getCompletedVersionCode(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getInt(KEY_COMPLETED_VERSION, -1);
	}

	/**
	 * Public so that whoever plays the worker thread's part can run it.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		setState(STATE_CHECKING_LICENCE);
		// Only a granted licence tells where the file is.
		String url = LicenceServer.requestExpansionUrl(this);
		if (url == null) {
			setState(STATE_FAILED_UNLICENSED);
			return;
		}
		setState(STATE_DOWNLOADING);
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			File dir = Helpers.getSaveFilePath(this);
			dir.mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(
					new File(dir, Helpers.getExpansionAPKFileName(this, true, versionCode)));
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			getSharedPreferences(PREFS, MODE_PRIVATE).edit()
					.putInt(KEY_COMPLETED_VERSION, versionCode).commit();
			setState(STATE_COMPLETED);
		} catch (Exception e) {
			e.printStackTrace();
			scheduleRetry();
			setState(STATE_FAILED_CONNECTION);
		}
	}

	private void scheduleRetry() {
		Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MILLIS, sender);
	}

	private void setState(int state) {
		sendBroadcast(new Intent(ACTION_DOWNLOAD_STATE).setPackage(getPackageName())
				.putExtra(EXTRA_STATE, state));
	}
}
