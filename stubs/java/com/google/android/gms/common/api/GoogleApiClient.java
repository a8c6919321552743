/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which no
 * registry here serves. Sign-in is not rebuilt: one player, who is signed in once the resolution
 * of a failed connect() has been started, until Games.signOut. Callbacks come on the main looper.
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
	private boolean mPlayerSignedIn;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPlayerSignedIn) {
					mConnected = true;
					mBuilder.mCallbacks.onConnected(null);
				} else {
					Intent signIn = new Intent("com.google.android.gms.SIGN_IN")
						.setPackage(mBuilder.mContext.getPackageName());
					mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(
						ConnectionResult.SIGN_IN_REQUIRED, signIn, new Runnable() {
							@Override
							public void run() {
								mPlayerSignedIn = true;
							}
						}));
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

	/** The stand-in's own: the player signs out and the session ends. */
	public void signOutPlayer() {
		mPlayerSignedIn = false;
		disconnect();
	}
}
