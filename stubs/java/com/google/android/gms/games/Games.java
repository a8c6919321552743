/*
 * Stand-in for Google Play Games services' Games entry point (com.google.android.gms.games), which
 * no registry here serves. Not rebuilt: achievements are kept in memory for the signed-in player of
 * a GoogleApiClient; the achievements screen's Intent carries them ("unlocked": every unlock
 * received, in order; each incremented id: its steps).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public final class Games {
	public static final Api API = new Api("Games.API");

	public static void signOut(GoogleApiClient apiClient) {
		apiClient.getPlayerData(API);
		GoogleApiClient.setPlayerSignedIn(false);
		apiClient.disconnect();
	}

	public static final class Achievements {
		private static final String UNLOCKED = "unlocked";

		public static Intent getAchievementsIntent(GoogleApiClient apiClient) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
				.putExtras(apiClient.getPlayerData(API));
		}

		public static void unlock(GoogleApiClient apiClient, String id) {
			Bundle data = apiClient.getPlayerData(API);
			ArrayList<String> unlocked = data.getStringArrayList(UNLOCKED);
			if (unlocked == null) {
				unlocked = new ArrayList<String>();
				data.putStringArrayList(UNLOCKED, unlocked);
			}
			unlocked.add(id);
		}

		public static void increment(GoogleApiClient apiClient, String id, int numSteps) {
			Bundle data = apiClient.getPlayerData(API);
			data.putInt(id, data.getInt(id) + numSteps);
		}
	}
}
