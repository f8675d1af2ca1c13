/*
 * Stand-in for the JPush push service: logs each call and receives no messages.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPushInterface";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void setAlias(Context context, String alias, Object callback) {
		Log.i(TAG, "setAlias " + alias);
	}
}
