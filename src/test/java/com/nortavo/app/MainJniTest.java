/*
 * Checks the game activity's Java side under Robolectric, with every service replaced by a logging
 * stub. It covers the services reached at launch, deep links reaching native code, back presses
 * quitting, second launches being tracked, and ad wall points being spent. ShadowToolKit replaces
 * ToolKit's native methods, so calls meant for the game land in a list that is cleared before each
 * test. Games started through launch are torn down after each test.
 */
package com.nortavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.KeyEvent;

import cn.immob.sdk.AdUtility;

import com.nortavo.Toolkit.ToolKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.youmi.android.offers.PointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainJniTest.ShadowToolKit.class)
public class MainJniTest {
	/** Stands in for the game's native side, keeping what it gets. */
	@Implements(ToolKit.class)
	public static class ShadowToolKit {
		/**
		 * Static because the shadowed methods are static. clearGame empties it so one test never
		 * sees another's calls.
		 */
		static final List<String> game = new ArrayList<String>();

		@Implementation
		protected static void wxRecvBack(String data) {
			game.add("wxRecvBack " + data);
		}

		@Implementation
		protected static void adwallReduceCallBack(int type, int points) {
			game.add("adwallReduceCallBack " + type + " " + points);
		}
	}

	/**
	 * Holds only games started through launch; tests that build their own controller close it
	 * themselves.
	 */
	private final List<ActivityController<MainJni>> launched = new ArrayList<ActivityController<MainJni>>();

	@Before
	public void clearGame() {
		ShadowToolKit.game.clear();
	}

	@After
	public void closeGames() {
		for (ActivityController<MainJni> game : launched) {
			game.pause().stop().destroy();
		}
	}

	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.nortavo.caitu");
	}

	private ActivityController<MainJni> launch(Intent intent) {
		ActivityController<MainJni> game = Robolectric.buildActivity(MainJni.class, intent).setup();
		launched.add(game);
		return game;
	}

	/**
	 * Flattens Robolectric's captured log into "tag message" strings, the form the stubs' Log.i
	 * calls produce, such as "PointsManager registerNotify".
	 */
	private static List<String> logs() {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			logs.add(item.tag + " " + item.msg);
		}
		return logs;
	}

	@Test
	public void launchReachesEachServiceAndDestroyUnregistersYoumi() {
		// A known MAC is set because JPush gets the Wi-Fi MAC as its alias, and the alias is
		// checked below.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		// Confirms that the manifest's launcher activity is MainJni.
		assertEquals(MainJni.class.getName(), launcher().getComponent().getClassName());
		ActivityController<MainJni> game = Robolectric.buildActivity(MainJni.class, launcher()).setup();
		assertTrue(logs().containsAll(Arrays.asList("Cocos2dxActivity onCreate", "PointsManager registerNotify",
				"UmengUpdateAgent update", "MobclickAgent updateOnlineConfig", "FeedbackAgent sync",
				"JPushInterface setDebugMode true", "JPushInterface init", "JPushInterface setAlias 12:34:56:78:9a:bc",
				"MobclickAgent onResume")));
		// Youmi must stay registered until destroy.
		assertFalse(logs().contains("PointsManager unRegisterNotify"));
		game.pause().stop().destroy();
		assertTrue(logs().containsAll(Arrays.asList("MobclickAgent onPause", "PointsManager unRegisterNotify")));
	}

	@Test
	public void deepLinkHandsTheGameWhatFollowsTheScheme() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("caitu://code=42")));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("caitu:code=42")));
		assertEquals(Arrays.asList("wxRecvBack code=42", "wxRecvBack caitu:code=42"), ShadowToolKit.game);
	}

	@Test
	public void secondBackPressWithinTwoAndAHalfSecondsKillsTheProcess() {
		MainJni game = launch(launcher()).get();
		// Only ACTION_DOWN is sent, and the same event object serves both presses.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(game.dispatchKeyEvent(back));
		// The first press only shows this toast and leaves the process alive.
		assertEquals("再按一次退出游戏.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// The second press comes at once, well inside the 2.5-second window, so the process is
		// killed.
		assertTrue(game.dispatchKeyEvent(back));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void onlyAStartAfterTheFirstStopIsASecondLaunch() {
		// Only create and start are called, with no resume. The value is 0 after the first start,
		// -1 after stop, and 1 only for a start that follows that stop.
		ActivityController<MainJni> game = Robolectric.buildActivity(MainJni.class, launcher()).create().start();
		assertEquals(0, game.get().mIsSecondLaunch);
		game.stop();
		assertEquals(-1, game.get().mIsSecondLaunch);
		game.restart();
		assertEquals(1, game.get().mIsSecondLaunch);
		game.stop().destroy();
	}

	@Test
	public void immobPointsAreSpentAndTheGameGetsThem() {
		MainJni game = launch(launcher()).get();
		// The stub's immob balance starts at 0, so it is credited first for the spend of 120 to
		// succeed.
		AdUtility.earnScore(120);
		// A query answer of 120 on platform 1 leads to a spend. As the expected callback shows,
		// the game then hears type 0 with 120.
		game.onReceiveScore(1, 120);
		assertEquals(Arrays.asList("adwallReduceCallBack 0 120"), ShadowToolKit.game);
		// none left: the wall refuses the spend
		game.onReceiveScore(1, 120);
		assertEquals(1, ShadowToolKit.game.size());
	}

	@Test
	public void youmiPointsAreSpentAndTheGameGetsThem() {
		MainJni game = launch(launcher()).get();
		// Youmi's balance is credited first; the query answer of 80 then becomes a spend that the
		// game hears as type 1 with 80.
		PointsManager.getInstance(game).earnPoints(80);
		game.onSuccessQuery(1, 80);
		assertEquals(Arrays.asList("adwallReduceCallBack 1 80"), ShadowToolKit.game);
	}
}
