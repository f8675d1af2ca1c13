/*
 * Stand-in for the Cocos2d-x engine's helper: only the listener type that the activities implement.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	/**
	 * Empty in this stub, unlike the Cocos2d-x engine's listener, which declares dialog and
	 * GL-thread callbacks that an implementing activity must provide.
	 */
	public interface Cocos2dxHelperListener {
	}
}
