/*
 * Stand-in for immob's score listener: answers a query (platform 1) or a reduction (platform 2).
 */
package cn.immob.sdk.listener;

public interface AdUtilityListener {
	void onReceiveScore(int platform, int amount);

	void onReceiveScoreFailed(int platform, int code);
}
