/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which no
 * registry here serves. Sign-in is not rebuilt: one player, signed in only by the host's own call
 * (setPlayerSignedIn) when it answers the sign-in screen with OK, until Games.signOut. Until then
 * connect() fails with the sign-in screen as its resolution. Callbacks come on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;
		private final Set<Api> mApis = new HashSet<Api>();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder mBuilder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Bundle mPlayerData = new Bundle();
	private static boolean sPlayerSignedIn;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sPlayerSignedIn) {
					mConnected = true;
					mBuilder.mCallbacks.onConnected(null);
				} else {
					Intent signIn = new Intent("com.google.android.gms.SIGN_IN")
						.setPackage(mBuilder.mContext.getPackageName());
					mBuilder.mFailedListener.onConnectionFailed(
						new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
				}
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** The stand-in's own: the signed-in player's data kept for api, while connected. */
	public Bundle getPlayerData(Api api) {
		if (!mBuilder.mApis.contains(api)) {
			throw new IllegalStateException("GoogleApiClient was built without " + api);
		}
		if (!mConnected) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
		return mPlayerData;
	}

	/** The stand-in's own: the host signs the player in (its sign-in screen's OK) or out. */
	public static void setPlayerSignedIn(boolean signedIn) {
		sPlayerSignedIn = signedIn;
	}
}
