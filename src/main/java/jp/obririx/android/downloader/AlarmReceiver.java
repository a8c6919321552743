/*
 * For each broadcast it receives, passes the context and intent to the expansion downloader
 * library, which starts DownloaderServiceSub only if a download is still required. A
 * NameNotFoundException is only printed.
 */
package jp.obririx.android.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
	      try {
	          // Starts the downloader service if a download is still required
	          DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
	                  DownloaderServiceSub.class);
	      } catch (PackageManager.NameNotFoundException e) {
	          e.printStackTrace();
	      }
	  }
}
