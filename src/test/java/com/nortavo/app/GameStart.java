/*
 * Reads a sample ad from a UTF-8 properties file, serves it from a local AdServer, points
 * mix.server at it, launches MainJni, and waits for the first listener call before tearing down.
 * Any single event, a preload success or a no-ad report, releases the latch, so a multi-unit
 * sample would not wait for the rest. The result of await is ignored, so a 30-second timeout still
 * ends the run without failing it.
 */
package com.nortavo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.mirerio.mix.MIXView;
import com.mirerio.mixserver.AdServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the game as a device would, on the stand-ins, with the MIX ad server
 * stand-in serving stubs/sample-ad.properties. Launches MainJni through the launcher intent, or
 * through the deep link given as -Duri, waits for the ad preload, then closes the game. Run by
 * the README's start command, not by its tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		// Sends Android log output to standard out so the run can be watched.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Properties sample = new Properties();
		// Read through a UTF-8 reader rather than the Latin-1 that Properties uses for a raw
		// stream, so non-ASCII html survives.
		sample.load(new InputStreamReader(new FileInputStream("stubs/sample-ad.properties"), "UTF-8"));
		AdServer server = new AdServer();
		server.putAd(sample.getProperty("unit"), sample.getProperty("html"), sample.getProperty("plugin_img"),
				sample.getProperty("material_img"), sample.getProperty("close_img"));
		// Must be set before launch, since UrlBuilder reads it when the preload builds its URLs.
		System.setProperty("mix.server", server.url());
		final CountDownLatch preloaded = new CountDownLatch(1);
		MIXView.setListener(new MIXView.MIXViewListener() {
			public void mixViewNoAdWillPresent(String unitId) {
				preloaded.countDown();
			}

			public void mixViewPreloadSucceed(String unitId) {
				preloaded.countDown();
			}
		});
		String uri = System.getProperty("uri");
		Intent intent = uri == null ? RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nortavo.caitu") : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		ActivityController<MainJni> game = Robolectric.buildActivity(MainJni.class, intent).setup();
		preloaded.await(30, TimeUnit.SECONDS);
		// A full lifecycle teardown runs the game's pause, stop and destroy hooks before the
		// server goes down.
		game.pause().stop().destroy();
		server.stop();
	}
}
