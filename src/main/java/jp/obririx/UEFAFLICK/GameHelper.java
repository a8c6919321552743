package jp.obririx.UEFAFLICK;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Play Games sign-in for an activity. Connecting that needs the player's sign-in starts the
 * sign-in screen when the user asked for it; the listener hears how sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GameHelper";

	// clients に指定できる API の種類
	static final int CLIENT_GAMES = 0x01;

	// サインイン画面のリクエストコード
	static final int RC_RESOLVE = 9001;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/**
	 * The error code of the connection that failed, and the sign-in screen's result code
	 * (NO_ACTIVITY_RESULT_CODE when no screen was shown).
	 */
	public static class SignInFailureReason {
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private int mServiceErrorCode;
		private int mActivityResultCode;

		SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() {
			return mServiceErrorCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}
	}

	private Activity mActivity;
	private int mRequestedClients;
	private boolean mDebugLog = false;
	private GameHelperListener mListener;
	private GoogleApiClient mGoogleApiClient;
	private boolean mConnectOnStart = true;
	private boolean mShowAuthenticationUI = false;
	// このヘルパーがサインイン画面を出し、その結果を待っている
	private boolean mExpectingResolution = false;
	private ConnectionResult mConnectionResult;
	private SignInFailureReason mSignInFailureReason;

	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
		mRequestedClients = clients;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		mGoogleApiClient = builder.build();
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart) {
			debugLog("onStart: connecting");
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		mGoogleApiClient.disconnect();
	}

	/**
	 * Connects; when the player has to sign in, the sign-in screen is started only if
	 * showAuthenticationUI, otherwise the failure is reported. From now on onStart connects.
	 */
	public void beginUserInitiatedSignIn(boolean showAuthenticationUI) {
		debugLog("beginUserInitiatedSignIn: " + showAuthenticationUI);
		mConnectOnStart = true;
		if (mGoogleApiClient.isConnected()) {
			mListener.onSignInSucceeded();
			return;
		}
		mShowAuthenticationUI = showAuthenticationUI;
		mSignInFailureReason = null;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: " + result.getErrorCode());
		mConnectionResult = result;
		if (mShowAuthenticationUI && result.hasResolution()) {
			// サインイン画面は一度だけ出す
			mShowAuthenticationUI = false;
			mExpectingResolution = true;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
			return;
		}
		signInFailed(SignInFailureReason.NO_ACTIVITY_RESULT_CODE);
	}

	/**
	 * Handles the result of the sign-in screen that this helper started: RESULT_OK or
	 * RESULT_RECONNECT_REQUIRED connects again, anything else is a sign-in failure and onStart
	 * no longer connects. Other results are not ours.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE || !mExpectingResolution) {
			return;
		}
		mExpectingResolution = false;
		debugLog("onActivityResult: " + resultCode);
		if (resultCode == Activity.RESULT_OK
				|| resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			mGoogleApiClient.connect();
		} else {
			mConnectOnStart = false;
			signInFailed(resultCode);
		}
	}

	private void signInFailed(int activityResultCode) {
		mSignInFailureReason = new SignInFailureReason(mConnectionResult.getErrorCode(), activityResultCode);
		mListener.onSignInFailed();
	}

	public void disconnect() {
		mGoogleApiClient.disconnect();
	}

	public void reconnectClient() {
		mGoogleApiClient.disconnect();
		mGoogleApiClient.connect();
	}

	public void signOut() {
		mConnectOnStart = false;
		if (!mGoogleApiClient.isConnected()) {
			return;
		}
		Games.signOut(mGoogleApiClient);
		mGoogleApiClient.disconnect();
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}
}
