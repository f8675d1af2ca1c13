/*
 * Stand-in for Youmi's offer wall points: a balance that starts at 0 and that only a test's own
 * earnPoints raises. A spend above the balance is refused; one within it lowers the balance and
 * tells each registered PointsChangeNotify the new balance.
 */
package net.youmi.android.offers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PointsManager {
	private static final String TAG = "PointsManager";
	private static PointsManager instance;
	private final List<PointsChangeNotify> notifies = new ArrayList<PointsChangeNotify>();
	private int balance = 0;

	public static synchronized PointsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PointsManager();
		}
		return instance;
	}

	public void registerNotify(PointsChangeNotify notify) {
		Log.i(TAG, "registerNotify");
		notifies.add(notify);
	}

	public void unRegisterNotify(PointsChangeNotify notify) {
		Log.i(TAG, "unRegisterNotify");
		notifies.remove(notify);
	}

	public void earnPoints(int points) {
		balance += points;
	}

	public boolean spendPoints(int points) {
		Log.i(TAG, "spendPoints " + points + " of " + balance);
		if (points > balance) {
			return false;
		}
		balance -= points;
		for (PointsChangeNotify notify : new ArrayList<PointsChangeNotify>(notifies)) {
			notify.onPointBalanceChange(balance);
		}
		return true;
	}
}
