package jp.obririx.android.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion file download service. A failed connection retries through AlarmReceiver.
 */
public class DownloaderServiceSub extends DownloaderService {

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}
}
