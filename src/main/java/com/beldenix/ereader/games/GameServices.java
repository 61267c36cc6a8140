package com.beldenix.ereader.games;

import android.content.Intent;

/**
 * Stand-in for Google Play Games services (not available here): the app's own wrapper, which stays signed out.
 * Sign-in never succeeds, achievements and leaderboard scores are not sent, and the Games screens are not shown.
 */
public class GameServices {

	/** request code of the sign-in activity */
	public static final int REQUEST_SIGN_IN = 9001;

	public static void authenticateUser() {
	}

	public static boolean onAuthenticateUserResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static boolean signedIn() {
		return false;
	}

	public static void revokeAccess() {
	}

	public static void unlockAchievement(String achievementId, int delayMs) {
	}

	public static void publishScoreToLeaderboard(String leaderboardId, long score, int delayMs) {
	}

	public static void showAchievements() {
	}

	public static void showLeaderBoards() {
	}
}
