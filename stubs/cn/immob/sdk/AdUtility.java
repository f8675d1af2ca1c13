/*
 * Stand-in for immob's ad wall score: a balance that starts at 0 and that only a test's own
 * earnScore raises. A reduction above the balance is refused; one within it lowers the balance.
 * Either way the AdUtilityListener is answered as platform 2, with the new balance.
 */
package cn.immob.sdk;

import android.content.Context;
import android.util.Log;

import cn.immob.sdk.listener.AdUtilityListener;

public class AdUtility {
	private static final int REDUCE = 2;
	private static final int NOT_ENOUGH = 1;
	private static int score = 0;

	public static void earnScore(int points) {
		score += points;
	}

	public static void reduceScore(Context context, int points, AdUtilityListener listener) {
		Log.i("AdUtility", "reduceScore " + points + " of " + score);
		if (points > score) {
			listener.onReceiveScoreFailed(REDUCE, NOT_ENOUGH);
			return;
		}
		score -= points;
		listener.onReceiveScore(REDUCE, score);
	}
}
