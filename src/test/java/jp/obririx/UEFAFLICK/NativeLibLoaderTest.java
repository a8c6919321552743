/*
 * Robolectric tests of the NativeLibLoader activity. One walks it through its whole lifecycle, and
 * the other checks the store links. started reads and consumes the next intent the activity
 * started, so each call returns a different intent.
 */
package jp.obririx.UEFAFLICK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.obririx.android.downloader.DownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

	private static Intent started(NativeLibLoader game) {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void startRunsTheWholeLifecycleAndAsksForTheMissingExpansionFile() {
		ActivityController<NativeLibLoader> controller = Robolectric.buildActivity(NativeLibLoader.class).create().start();
		NativeLibLoader game = controller.get();
		// With the expansion file missing in the test, starting the activity launches
		// DownloaderActivity.
		assertEquals(DownloaderActivity.class.getName(), started(game).getComponent().getClassName());

		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(3, new Notification.Builder(game, "c").setSmallIcon(R.drawable.icon).build());
		controller.resume().visible().windowFocusChanged(true);
		// A notification posted before resume is gone afterwards, so resuming clears the
		// notifications on show.
		assertEquals(0, shadowOf(nm).size());
		int flags = game.getWindow().getDecorView().getSystemUiVisibility();
		// Once the window has focus, the fullscreen and hide-navigation flags are set; other flags
		// are masked out and not checked.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
		controller.pause().stop().destroy();
	}

	@Test
	public void storePagesOpenThisAppsMarketPage() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		// Discards the DownloaderActivity intent from startup, so the loop sees only the two store
		// intents.
		started(game);
		PlatformStore.openMyStore();
		PlatformStore.openReview();
		for (int i = 0; i < 2; i++) {
			Intent intent = started(game);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=jp.obririx.UEFAFLICK", intent.getDataString());
		}
		// Exactly two intents were started.
		assertNull(started(game));
	}
}
