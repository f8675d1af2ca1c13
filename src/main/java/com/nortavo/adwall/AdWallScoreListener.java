/*
 * Receives the result of a point query or spend on either wall, always with the wall type.
 * ToolKit.getScoreListener casts the stored activity to this type.
 */
package com.nortavo.adwall;

/**
 * Answers a query or a reduction of the points of an ad wall; type 0 is immob, 1 is Youmi.
 */
public interface AdWallScoreListener {
	void onSuccessQuery(int type, int score);

	void onFailQuery(int type);

	void onSuccessReduce(int type, int del);

	void onFailReduce(int type);
}
