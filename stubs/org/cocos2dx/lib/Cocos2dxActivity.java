/*
 * Stand-in for the Cocos2d-x engine's activity: a plain Activity that logs its start, so that the
 * game's Java side runs without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Cocos2dxActivity", "onCreate");
	}
}
