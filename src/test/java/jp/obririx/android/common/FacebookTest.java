/*
 * Exercises the Facebook wrapper against a local Graph server, with the SDK's requests run on a
 * single-thread executor. Before each test, the SDK's cached context and active session are reset
 * and a fresh server and game are started; the server is stopped after the test. settle() drains
 * the executor and the main looper so answers land before checks. GetStatus reads 1 while a
 * request runs and 2 once it has ended. It reads 0 when a call that needs a session was made
 * without one.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.obririx.UEFAFLICK.NativeLibLoader;
import jp.obririx.host.GraphServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	// The SDK's requests run on this one thread and reach the Graph server's stand-in.
	private static final ExecutorService SDK = Executors.newSingleThreadExecutor();
	private GraphServerStandIn graph;
	private NativeLibLoader game;
	private Facebook fb;

	@Before
	public void startGame() throws Exception {
		// The SDK keeps the first Application it sees; each test has a new one, like a new process.
		Field context = Session.class.getDeclaredField("staticContext");
		// The private static field is cleared by reflection before Settings and the session are
		// reset.
		context.setAccessible(true);
		context.set(null, null);
		Settings.setExecutor(SDK);
		graph = GraphServerStandIn.start();
		// No session carries over from an earlier test.
		Session.setActiveSession(null);
		game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		fb = new Facebook();
	}

	@After
	public void stopGraph() {
		graph.stop();
	}

	// Waits for the SDK's background work, then runs the answers it posted to the main thread.
	private void settle() throws Exception {
		// Three rounds are run, because an answer handled on the main thread can queue more SDK
		// work. Each empty task completes only after everything queued before it, with a 30-second
		// limit.
		for (int i = 0; i < 3; i++) {
			SDK.submit(() -> {}).get(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void openCachedSession() throws Exception {
		// Saves a token valid for one day in the game's shared-preferences cache; fbIsOpened then
		// opens the session from it without waiting and reports status 2.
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
	public void cachedTokenOpensSessionWithIdAndLocaleAndLogoutClearsIt() throws Exception {
		graph.putUser("tok", "1001", "ja_JP");
		openCachedSession();
		assertEquals("tok", fb.fbGetAccessToken());
		// Opening from the cache fetches no profile: the id reads "0" and the locale null.
		assertEquals("0", fb.fbGetFacebookId());
		assertNull(fb.fbGetLocale());
		// Asked again with the session open, it fetches the profile once.
		assertTrue(fb.fbIsOpened(game));
		// The second call starts the profile request (status 1). After settle, the id is set and
		// the locale holds the country part, JP from ja_JP.
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		assertEquals("1001", fb.fbGetFacebookId());
		assertEquals("JP", fb.fbGetLocale());

		// Logout closes the session, empties the token and removes the token from the cache.
		fb.fbLogout();
		assertEquals(2, fb.GetStatus());
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals("", fb.fbGetAccessToken());
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(game).load()));
	}

	@Test
	public void tokenGraphDoesNotKnowGivesNoProfile() throws Exception {
		// The server knows only another token, so the profile request fails: the id stays "0" and
		// the locale becomes empty. The friend list request then ends with status 2 and no list.
		graph.putUser("other", "1001", "ja_JP");
		openCachedSession();
		fb.fbIsOpened(game);
		settle();
		assertEquals("0", fb.fbGetFacebookId());
		assertEquals("", fb.fbGetLocale());
		fb.fbGetFriendList(game);
		settle();
		assertEquals(2, fb.GetStatus());
		assertNull(fb.fbGetPlayerFriendIdList());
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
		// Without a session, both requests leave status 0.
		fb.fbGetFriendList(game);
		fb.fbInvitableFriends(game);
		assertEquals(0, fb.GetStatus());

		JSONObject me = graph.putUser("tok", "1001", "ja_JP");
		me.put("friends", new JSONArray("[{id:'2001',name:'Aoi'},{id:'2002',name:'Ren'}]"));
		me.put("invitable_friends", new JSONArray("[{id:'i1',name:'Mio',picture:{data:{url:'https://p.example/m'}}},"
			+ "{id:'i2',name:'Sora',picture:{data:{url:'https://p.example/s'}}},{id:'i3',name:'Kai',picture:{data:{url:'https://p.example/k'}}}]"));
		openCachedSession();
		fb.fbGetFriendList(game);
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		assertArrayEquals(new String[] {"2001", "2002"}, fb.fbGetPlayerFriendIdList());
		fb.fbInvitableFriends(game);
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		// The first DispInviteDialog shows no WebDialog but fills the name and image lists in the
		// order the server gave them. The second opens a WebDialog whose to parameter lists the
		// ids at indexes 2 then 0, and none for -1: i3,i1.
		fb.DispInviteDialog(game, new int[] {2, 0, -1});
		settle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog); // no names built yet
		assertArrayEquals(new String[] {"Mio", "Sora", "Kai"}, fb.GetInviteFriendName());
		assertArrayEquals(new String[] {"https://p.example/m", "https://p.example/s", "https://p.example/k"}, fb.GetInviteFriendImageUrl());
		fb.DispInviteDialog(game, new int[] {2, 0, -1});
		settle();
		Dialog invite = ShadowDialog.getLatestDialog();
		assertTrue(invite instanceof WebDialog && invite.isShowing());
		assertEquals("i3,i1", Uri.parse(ReflectionHelpers.getField(invite, "url")).getQueryParameter("to"));
	}

	@Test
	public void shareShowsFeedDialogAndDirectPostNeedsSession() throws Exception {
		// A direct post without a session leaves status 0.
		fb.fbShareDirect(game, 0, "T", "C");
		assertEquals(0, fb.GetStatus());

		openCachedSession();
		// fbShare shows a feed WebDialog at once. fbShareDirect posts to the user's feed on the
		// server, which stores the message and name checked below.
		fb.fbShare(game);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		JSONObject me = graph.putUser("tok", "1001", "ja_JP");
		fb.fbShareDirect(game, 0, "T", "Scored 3 goals");
		assertEquals(1, fb.GetStatus());
		settle();
		assertEquals(2, fb.GetStatus());
		JSONObject post = me.getJSONArray("feed").getJSONObject(0);
		assertEquals("Scored 3 goals", post.getString("message"));
		assertEquals("PES FLICK", post.getString("name"));
	}

	// Waits for the picture's own download thread.
	private byte[] picture(Facebook fb) throws Exception {
		// Repeats settle() until status is 2 and fails after 30 seconds, because the download runs
		// on its own thread, which settle does not wait for.
		for (long end = System.currentTimeMillis() + 30000; fb.GetStatus() != 2; settle())
			assertTrue(System.currentTimeMillis() < end);
		return fb.fbGetProfilePicture();
	}

	@Test
	public void pictureByUserIdWithAndWithoutSession() throws Exception {
		byte[] jpeg = new byte[3000];
		new Random(1).nextBytes(jpeg);
		graph.putPicture("2001", jpeg);
		// A picture the server doesn't have ends the request with none.
		fb.fbGetProfilePictureRequest(game, "2002");
		assertNull(picture(fb));
		fb.fbGetProfilePictureRequest(game, "2001");
		assertArrayEquals(jpeg, picture(fb));

		graph.putUser("tok", "1001", "ja_JP");
		openCachedSession();
		fb.fbGetProfilePictureRequest(game, "2001");
		// With a session, the new request first clears the previous picture, so it reads null
		// until the download finishes.
		assertNull(fb.fbGetProfilePicture());
		assertArrayEquals(jpeg, picture(fb));

		// With the server gone, the request ends with no picture.
		graph.stop();
		fb.fbGetProfilePictureRequest(game, "2001");
		settle();
		assertEquals(2, fb.GetStatus());
		assertNull(fb.fbGetProfilePicture());
	}
}
