/*
 * Starts NativeLibLoader and checks whether it launches DownloaderActivity, which in turn starts
 * DownloaderServiceSub. The test runs the service's work itself and idles the main looper so that
 * what reaches the activity is applied. With no expansion file, the download ends in the
 * unlicensed failure state and the activity stays open. A main obb file of 4194304 bytes in the
 * package's obb directory stops the downloader from starting, while one byte more starts it. A
 * broadcast to AlarmReceiver also starts the service.
 */
package jp.obririx.android.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import jp.obririx.UEFAFLICK.NativeLibLoader;
import jp.obririx.UEFAFLICK.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {

	private static Intent startGame() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		// Null when the game started no activity, which the size test uses to mean the expansion
		// file was accepted.
		return shadowOf(game).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void missingFileRunsDownloaderToUnlicensedFailure() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started = startGame();
		assertEquals(DownloaderActivity.class.getName(), target(started));
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class, started)
				.setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloaderServiceSub.class.getName(), target(service));

		// Android's part: create the service and run its work as its worker thread would.
		Robolectric.buildService(DownloaderServiceSub.class, service).create().get()
				.onHandleIntent(service);
		// Idling runs whatever the service posted to the main thread, so the activity's view is
		// read only after that has run.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(activity.getString(R.string.download_state_failed_unlicensed),
				((TextView) content.getChildAt(0)).getText().toString());
		// On this failure the activity keeps showing the message instead of finishing.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void downloaderStartsUnlessFileHasVersionSize() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/jp.obririx.UEFAFLICK");
		dir.mkdirs();
		RandomAccessFile file = new RandomAccessFile(
				new File(dir, "main.1.jp.obririx.UEFAFLICK.obb"), "rw");
		// The file is named for version 1 of the package; at this exact length the game starts no
		// downloader.
		file.setLength(4194304);
		assertNull(startGame());

		file.setLength(4194305);
		// The same file is reused for both starts and is closed only after its length is changed,
		// before the second start.
		file.close();
		assertEquals(DownloaderActivity.class.getName(), target(startGame()));
	}

	@Test
	public void alarmStartsServiceWhileDownloadRequired() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast goes straight to AlarmReceiver; no expansion file exists here, so it
		// starts the download service.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloaderServiceSub.class.getName(),
				target(shadowOf(app).getNextStartedService()));
	}
}
