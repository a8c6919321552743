/*
 * Drives the AppliLink ad calls from a started game under Robolectric, then reads the results back
 * from messages logged under the Applilink tag and from AppliLink's static status getters. The
 * calls post their work to the main looper, so each step is followed by idle() before anything is
 * checked. Status values are static and shared across calls, so the order of calls within a test
 * decides what a getter returns.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.obririx.UEFAFLICK.NativeLibLoader;

@RunWith(RobolectricTestRunner.class)
public class AppliLinkTest {
	/**
	 * Keeps the messages logged under the Applilink tag that begin with the given prefix, so a
	 * test can count how many times a given network call was made.
	 */
	private static List<String> logs(String start) {
		return ShadowLog.getLogsForTag("Applilink").stream().map(l -> l.msg)
				.filter(m -> m.startsWith(start)).collect(Collectors.toList());
	}

	/**
	 * Runs every task posted to the main looper; without it, the posted initialize, request and
	 * view work would not have happened when the assertions run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adsFromTheStartedGame() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		AppliLink.initialize(game, 7, 3);
		idle();
		// The second initialize adds no log line: only one initialize line appears, carrying 7 and
		// SANDBOX.
		AppliLink.initialize(game, 7, 0);
		idle();
		assertEquals(Arrays.asList("ApplilinkNetwork.initialize 7 SANDBOX"), logs("ApplilinkNetwork.initialize"));

		// A second call before the answer starts no second request.
		AppliLink.getAdDisplayStatus(4, "loc");
		// The check flag is raised at once, before idle(), so the repeated call on the next line
		// sees a request already in flight and starts none.
		assertTrue(AppliLink.isRecommendCheck());
		AppliLink.getAdDisplayStatus(4, "loc");
		idle();
		assertFalse(AppliLink.isRecommendCheck());
		assertEquals(1, logs("RecommendNetwork.getAdDisplayStatus").size());
		// After the answer, the permanent ad is enabled with status 8 and one unread item;
		// ClearEnableFlag drops only the enabled flag and leaves both numbers as they were.
		assertTrue(AppliLink.IsAdStatusPermanent());
		assertEquals(8, AppliLink.GetAdStatusPermanent());
		assertEquals(1, AppliLink.GetUnreadCountPermanent());
		AppliLink.ClearEnableFlag();
		assertFalse(AppliLink.IsAdStatusPermanent());
		assertEquals(8, AppliLink.GetAdStatusPermanent());
		assertEquals(1, AppliLink.GetUnreadCountPermanent());

		// Opening the app list twice before idling closes it once; the recommend status then reads
		// 3 on the first read and 0 on the next.
		AppliLink.openAppList(game, "loc");
		AppliLink.openAppList(game, "loc");
		idle();
		assertEquals(1, logs("************ [openAppList OnClosed]").size());
		assertEquals(3, AppliLink.GetAdStatusRecommend());
		assertEquals(0, AppliLink.GetAdStatusRecommend());

		// The movie status follows the same rule: 3 on the first read, then 0.
		AppliLink.openInterstitialMovie(game, "loc");
		idle();
		assertEquals(3, AppliLink.GetMovieStatus());
		assertEquals(0, AppliLink.GetMovieStatus());

		// The ad area is shown in a popup whose content view holds one child; closeAdView
		// dismisses the popup and removes that child.
		AppliLink.openAdArea(game, 0, 0, 720, 128, 100, "loc", 2);
		idle();
		PopupWindow popup = shadowOf(game.getApplication()).getLatestPopupWindow();
		ViewGroup area = (ViewGroup) popup.getContentView();
		assertTrue(popup.isShowing());
		assertEquals(1, area.getChildCount());
		AppliLink.closeAdView(game);
		idle();
		assertFalse(popup.isShowing());
		assertEquals(0, area.getChildCount());
	}

	@Test
	public void statusGettersClearOnlyEndStates() {
		IntConsumer[] set = { AppliLink::SetAdStatusRecommend, AppliLink::SetAdStatusPermanent,
				AppliLink::SetAdStatusInterstitial, AppliLink::SetAdStatusInterstitialMovie };
		IntSupplier[] get = { AppliLink::GetAdStatusRecommend, AppliLink::GetAdStatusPermanent,
				AppliLink::GetAdStatusInterstitial, AppliLink::GetAdStatusInterstitialMovie };
		// Each of the four setter and getter pairs gets every value from 1 to 13, read twice: the
		// first read returns it, and the second returns 0 only for 3 to 7. For example, 5 reads 5
		// then 0, while 8 reads 8 both times.
		for (int i = 0; i < set.length; i++) {
			for (int s = 1; s <= 13; s++) {
				set[i].accept(s);
				assertEquals("getter " + i, s, get[i].getAsInt());
				assertEquals("getter " + i + " again", s >= 3 && s <= 7 ? 0 : s, get[i].getAsInt());
			}
		}
		// The ad-area getter does not follow that rule: after a first read of 3, a second read
		// still returns 3.
		AppliLink.SetAdStatusAdArea(3);
		AppliLink.GetAdStatusAdArea();
		assertEquals(3, AppliLink.GetAdStatusAdArea());
	}
}
