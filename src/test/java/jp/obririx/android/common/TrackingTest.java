/*
 * Starts the game and sends two events through Tracking. Only the event with a name reaches
 * AdXConnect's log, so a null event name is dropped. A null first parameter is logged as an empty
 * one rather than as null.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.obririx.UEFAFLICK.NativeLibLoader;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Test
	public void sendEventFromTheStartedGame() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		new Tracking().sendEvent(game, "event", null, "b");
		new Tracking().sendEvent(game, null, "a", "b");
		assertEquals(Arrays.asList("event [] [b]"),
				ShadowLog.getLogsForTag("AdXConnect").stream().map(l -> l.msg).collect(Collectors.toList()));
	}
}
