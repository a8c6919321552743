package jp.obririx.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	// The SDK's requests run on this one thread; their domain never resolves (no Facebook host).
	private static final ExecutorService SDK = Executors.newSingleThreadExecutor();
	private NativeLibLoader game;
	private Facebook fb;

	@Before
	public void startGame() throws Exception {
		// The SDK keeps the first Application it sees; each test has a new one, like a new process.
		Field context = Session.class.getDeclaredField("staticContext");
		context.setAccessible(true);
		context.set(null, null);
		Settings.setExecutor(SDK);
		Settings.setFacebookDomain("invalid");
		Session.setActiveSession(null);
		game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		fb = new Facebook();
	}

	// Waits for the SDK's background work, then runs the answers it posted to the main thread.
	private void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			SDK.submit(() -> {}).get(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void openCachedSession() throws Exception {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "tok");
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 86400000L));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		new SharedPreferencesTokenCachingStrategy(game).save(token);
		assertTrue(fb.fbIsOpened(game));
		assertEquals(2, fb.GetStatus());
		settle();
	}

	@Test
	public void cachedTokenOpensSessionAndLogoutClearsIt() throws Exception {
		openCachedSession();
		assertEquals("tok", fb.fbGetAccessToken());
		assertEquals("0", fb.fbGetFacebookId());

		Facebook other = new Facebook();
		assertNull(other.fbGetLocale());
		assertTrue(other.fbIsOpened(game));
		assertEquals(1, other.GetStatus());
		settle();
		assertEquals(2, other.GetStatus());
		assertEquals("", other.fbGetLocale());

		fb.fbLogout();
		assertEquals(2, fb.GetStatus());
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals("", fb.fbGetAccessToken());
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(game).load()));
	}

	@Test
	public void withoutCachedTokenLoginOpensLoginScreen() {
		assertFalse(fb.fbIsOpened(game));
		assertEquals("", fb.fbGetAccessToken());
		assertEquals(2, fb.GetStatus());
		shadowOf(game).clearNextStartedActivities();
		fb.fbLogin(game);
		assertEquals(1, fb.GetStatus());
		assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void friendRequestsNeedSessionAndFinishOnAnswer() throws Exception {
		fb.fbGetFriendList(game);
		fb.fbInvitableFriends(game);
		assertEquals(0, fb.GetStatus());

		openCachedSession();
		fb.fbGetFriendList(game);
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		assertNull(fb.fbGetPlayerFriendIdList());
		fb.fbInvitableFriends(game);
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		assertNull(fb.GetInviteFriendName());
	}

	@Test
	public void shareShowsFeedDialogAndDirectPostNeedsSession() throws Exception {
		fb.fbShareDirect(game, 0, "T", "C");
		assertEquals(0, fb.GetStatus());

		openCachedSession();
		fb.fbShare(game);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		fb.fbShareDirect(game, 0, "T", "C");
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
	}

	@Test
	public void pictureBinaryReturnsDownloadedBytes() throws Exception {
		byte[] png = new byte[3000];
		new java.util.Random(1).nextBytes(png);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/p", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		try {
			fb.fbGetProfilePictureBinary(game, "http://127.0.0.1:" + server.getAddress().getPort() + "/p");
			for (long end = System.currentTimeMillis() + 30000; fb.GetStatus() != 2; Thread.sleep(20))
				assertTrue(System.currentTimeMillis() < end);
			assertArrayEquals(png, fb.fbGetProfilePicture());
		} finally {
			server.stop(0);
		}
	}
}
