/*
 * Static bridge between the game's native code and Android. SetActivty must run first, because
 * every other Java member except getFeedbackAgent reads the stored activity. For the casts to
 * succeed, that activity must also implement AdWallScoreListener and immob's AdUtilityListener.
 * spendAdwallPoints routes a spend to the chosen wall, and the native methods carry results back
 * into the game.
 */
package com.nortavo.Toolkit;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.immob.sdk.AdUtility;
import cn.immob.sdk.listener.AdUtilityListener;

import com.nortavo.adwall.AdWallScoreListener;
import com.umeng.fb.FeedbackAgent;

import net.youmi.android.offers.PointsManager;

public class ToolKit {
	private static Activity mActivity;

	public static void SetActivty(Activity activity) {
		mActivity = activity;
	}

	public static AdWallScoreListener getScoreListener() {
		return (AdWallScoreListener) mActivity;
	}

	public static FeedbackAgent getFeedbackAgent(Context context) {
		return new FeedbackAgent(context);
	}

	public static String getMac() {
		WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Null when the Wi-Fi service has no connection info.
		return info == null ? null : info.getMacAddress();
	}

	// type 0 is immob, 1 is Youmi; each wall answers a spend through its own listener
	public static void spendAdwallPoints(int type, int score, AdWallScoreListener listener) {
		// Any other type, or a Youmi spend refused for a low balance, goes to
		// listener.onFailReduce. A Youmi success calls no listener method here, and immob results
		// never reach this listener at all.
		if (type == 0) {
			// immob answers the activity's AdUtilityListener, platform 2
			AdUtility.reduceScore(mActivity, score, (AdUtilityListener) mActivity);
		} else if (type != 1 || !PointsManager.getInstance(mActivity).spendPoints(score)) {
			listener.onFailReduce(type);
		}
	}

	// implemented by the game library that MainJni loads
	public static native void wxRecvBack(String data);

	public static native void adwallReduceCallBack(int type, int points);
}
