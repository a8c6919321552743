/*
 * Replacement for the APK expansion downloader library's DownloaderClientMarshaller (not served
 * by any registry here): only the member the project calls and its answers.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DownloaderClientMarshaller {

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * Starts serviceClass unless the download for the app's current version code has completed.
	 * The caller's intent is taken as the library takes it; this replacement shows no
	 * notification to reopen the caller from, so it is not used.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		int versionCode = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionCode;
		if (DownloaderService.getCompletedVersionCode(context) == versionCode) {
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}
}
