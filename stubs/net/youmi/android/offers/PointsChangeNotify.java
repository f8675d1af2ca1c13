/*
 * Stand-in for Youmi's offer wall: told the new balance after each spend.
 */
package net.youmi.android.offers;

public interface PointsChangeNotify {
	void onPointBalanceChange(int points);
}
