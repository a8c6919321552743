/*
 * Shows the progress of the expansion file download. onCreate registers a receiver for the
 * service's state broadcasts, then asks the downloader library to start the service if the files
 * are needed. The receiver maps each of four states to a string on a plain TextView and closes the
 * activity on completion; any other state leaves the text unchanged. onDestroy unregisters the
 * receiver.
 */
package jp.obririx.android.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderService;

import jp.obririx.UEFAFLICK.R;

/**
 * Starts the expansion file download when one is required and shows its state as text. It
 * finishes at once when no download is required, and when the download completes.
 */
public class DownloaderActivity extends Activity {

	private TextView mStateText;

	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(DownloaderService.EXTRA_STATE, 0);
			switch (state) {
			case DownloaderService.STATE_CHECKING_LICENCE:
				mStateText.setText(R.string.download_state_checking_licence);
				break;
			case DownloaderService.STATE_DOWNLOADING:
				mStateText.setText(R.string.download_state_downloading);
				break;
			case DownloaderService.STATE_FAILED_UNLICENSED:
				mStateText.setText(R.string.download_state_failed_unlicensed);
				break;
			case DownloaderService.STATE_FAILED_CONNECTION:
				mStateText.setText(R.string.download_state_failed_connection);
				break;
			case DownloaderService.STATE_COMPLETED:
				// Completion closes the activity, and onDestroy then removes this receiver.
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStateText = new TextView(this);
		setContentView(mStateText);
		// Registered before the service starts so that no state is missed.
		registerReceiver(mStateReceiver, new IntentFilter(DownloaderService.ACTION_DOWNLOAD_STATE));
		try {
			if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(),
					DownloaderServiceSub.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				finish();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A NameNotFoundException from the package lookup ends the activity as if no download
			// were needed; only a stack trace is logged.
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// This matches the registration in onCreate. Calling finish() inside onCreate still leads
		// to onDestroy, so the receiver is removed on those paths too.
		unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}
}
