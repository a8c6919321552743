package jp.obririx.UEFAFLICK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	private ActivityController<NativeLibLoader> controller;
	private NativeLibLoader game;

	@Before
	public void start() {
		GoogleApiClient.setPlayerSignedIn(false);
		controller = Robolectric.buildActivity(NativeLibLoader.class).setup();
		game = controller.get();
		shadowOf(game).clearNextStartedActivities();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The screen the game started last, after its posted work ran.
	private IntentForResult started() {
		idle();
		return shadowOf(game).getNextStartedActivityForResult();
	}

	// The player answers a screen the game started.
	private void answer(IntentForResult screen, int resultCode) {
		shadowOf(game).receiveResult(screen.intent, resultCode, null);
		idle();
	}

	// The player signs in on the host's sign-in screen.
	private void signIn(IntentForResult screen) {
		GoogleApiClient.setPlayerSignedIn(true);
		answer(screen, Activity.RESULT_OK);
	}

	@Test
	public void signInLastsUntilSignOut() {
		game.authenticate(game);
		signIn(started());
		assertTrue(game.isSignedIn());
		assertFalse(game.hasSignInError());
		game.authenticate(game);
		assertNull(started());
		assertTrue(game.isSignedIn());

		// The game goes to the background and back: still signed in, and an unlock arrives.
		controller.pause().stop();
		controller.start().resume();
		idle();
		assertTrue(game.isSignedIn());
		game.unlockAchievement(game, 5);
		idle();
		assertEquals(Arrays.asList(Achievements.getString(5)),
			Games.Achievements.getAchievementsIntent(game.getApiClient()).getStringArrayListExtra("unlocked"));

		game.reconnectClient();
		idle();
		assertTrue(game.isSignedIn());
		game.signOut();
		assertFalse(game.isSignedIn());
		controller.pause().stop();
		controller.start().resume();
		idle();
		assertFalse(game.hasSignInError()); // no connecting on start
		// Signed out, the player has to go through the sign-in screen again.
		game.authenticate(game);
		assertNotNull(started());
		assertFalse(game.isSignedIn());
	}

	@Test
	public void achievementsReachGamesOnlyWhenSignedIn() {
		game.unlockAchievement(game, 3); // signed out: sent nowhere
		game.increaseAchievement(game, Achievements.getString(5), 5);
		game.showAchievement(game);
		signIn(started());
		IntentForResult screen = started();
		assertEquals(1001, screen.requestCode);

		game.unlockAchievement(game, 3);
		game.unlockAchievements(game, new int[] {0, 42, 0});
		game.increaseAchievement(game, Achievements.getString(5), 5);
		Intent sent = Games.Achievements.getAchievementsIntent(game.getApiClient());
		String a0 = Achievements.getString(0);
		assertEquals(Arrays.asList(Achievements.getString(3), a0, a0), sent.getStringArrayListExtra("unlocked"));
		assertEquals(5, sent.getIntExtra(Achievements.getString(5), 0));

		// Signed in, the screen opens at once.
		game.showAchievement(game);
		screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1001, screen.requestCode);
		answer(screen, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
		assertFalse(game.isSignedIn());
	}

	@Test
	public void signInErrors() {
		// A sign-in result for a screen this game did not start is not its own.
		game.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
		assertFalse(game.hasSignInError());
		// Reconnecting a player who never signed in reports the error and shows no screen.
		game.reconnectClient();
		assertNull(started());
		assertTrue(game.hasSignInError());
		assertEquals(ConnectionResult.SIGN_IN_REQUIRED, game.getSignInError().getServiceErrorCode());

		game.authenticate(game);
		IntentForResult signIn = started();
		answer(signIn, Activity.RESULT_CANCELED);
		assertFalse(game.isSignedIn());
		assertTrue(game.hasSignInError());
		assertEquals(Activity.RESULT_CANCELED, game.getSignInError().getActivityResultCode());
		assertEquals(ConnectionResult.SIGN_IN_REQUIRED, game.getSignInError().getServiceErrorCode());

		// A cancel leaves the player signed out: the next sign-in shows the screen again.
		game.authenticate(game);
		signIn = started();
		assertNotNull(signIn);
		assertFalse(game.isSignedIn());
		// The sign-in screen asking to reconnect connects again.
		GoogleApiClient.setPlayerSignedIn(true);
		answer(signIn, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
		assertTrue(game.isSignedIn());
		assertFalse(game.hasSignInError());
	}
}
