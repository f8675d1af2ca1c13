/*
 * Runs the MIX ad flow end to end under Robolectric against a local AdServer. Each test launches
 * the game, which starts the preload, and waits until the listener has heard one event per listed
 * unit. It then checks the bodies cached on shadowed external storage and the server's request
 * log. The server address reaches UrlBuilder through mix.server, which is set before launch.
 * Storage is marked mounted so the cache can write.
 */
package com.mirerio.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.mirerio.mixserver.AdServer;
import com.nortavo.app.MainJni;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MIXViewTest {
	/**
	 * The three image placeholders that the server fills in the order plugin, material, close.
	 */
	private static final String HTML = "<p>[[[plugin_img]]][[[material_img]]][[[close_img]]]</p>";
	/**
	 * Written from the preload and showAd threads and read by the test thread, hence the
	 * copy-on-write list.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private AdServer server;

	@Before
	public void startServer() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AdServer();
		System.setProperty(UrlBuilder.SERVER_PROPERTY, server.url());
		MIXView.setListener(new MIXView.MIXViewListener() {
			public void mixViewNoAdWillPresent(String unitId) {
				heard.add("no ad " + unitId);
			}

			public void mixViewPreloadSucceed(String unitId) {
				heard.add("preloaded " + unitId);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Waits until exactly units events have arrived; an extra event makes the size overshoot, and
	 * the wait then fails.
	 */
	private void launchAndPreload(int units) throws InterruptedException {
		Robolectric.buildActivity(MainJni.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nortavo.caitu")).setup();
		waitFor(() -> heard.size() == units);
	}

	/**
	 * Polls up to 3000 times at 10 ms, about 30 seconds. Each round idles the main looper so that
	 * runOnUiThread work posted by showAd runs. The final assert turns a timeout into a failure.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean requested(String path, String unitId) {
		// Matches a logged request by path and unit. The trailing & stops unit banner from
		// matching a longer id; this relies on unit never being last, which holds because
		// UrlBuilder always puts test after it.
		return server.requests.stream().anyMatch(r -> r.startsWith(path + "?") && r.contains("unit=" + unitId + "&"));
	}

	private static List<Path> cachedBodyFiles() throws IOException {
		// Cached bodies are found by their .body suffix anywhere under external storage.
		try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			return files.filter(f -> f.toString().endsWith(".body")).collect(Collectors.toList());
		}
	}

	private static List<String> cachedBodies() throws IOException {
		List<String> bodies = new ArrayList<String>();
		for (Path file : cachedBodyFiles()) {
			bodies.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		}
		// Sorted so the assertion doesn't depend on walk order. For example, "<div>..." comes
		// before "<p>..." because d sorts before p.
		Collections.sort(bodies);
		return bodies;
	}

	@Test
	public void launchPreloadsAndCachesEachUnitWithAnAd() throws Exception {
		server.putAd("banner", HTML, "P1", "M1", "C1");
		server.putAd("splash", "<div>[[[plugin_img]]][[[material_img]]][[[close_img]]]</div>", "P2", "M2", "C2");
		// A null html lists the unit with no ad, so the preload reports no ad and must never
		// request its /body.
		server.putAd("empty", null);
		launchAndPreload(3);
		assertTrue(heard.containsAll(List.of("preloaded banner", "preloaded splash", "no ad empty")));
		// Each placeholder was replaced by its image text, so [[[plugin_img]]] became P2, and so
		// on.
		assertEquals(List.of("<div>P2M2C2</div>", "<p>P1M1C1</p>"), cachedBodies());
		assertTrue(requested("/body", "banner"));
		assertFalse(requested("/body", "empty"));
	}

	@Test
	public void showAdShowsTheCheckedCacheOrRequestsTheAdOrReportsNone() throws Exception {
		server.putAd("banner", HTML, "P", "M", "C");
		server.putAd("empty", null);
		launchAndPreload(2);
		// Read once; every showAd below loads into this same instance because no later launch
		// replaces it.
		ShadowWebView view = shadowOf(MIXView.instance);

		MIXView.showAd("banner");
		// Only this first wait can test for null; later steps wait for specific data because the
		// last load is no longer null.
		waitFor(() -> view.getLastLoadDataWithBaseURL() != null);
		assertEquals("<p>PMC</p>", view.getLastLoadDataWithBaseURL().data);
		assertNotNull(MIXView.instance.getParent());
		// The preloaded ad was confirmed through /check and shown from the cache, never fetched
		// through /ad.
		assertTrue(requested("/check", "banner"));
		assertFalse(requested("/ad", "banner"));

		// a unit that the preload did not list is requested directly
		server.putAd("late", "<b>[[[plugin_img]]][[[material_img]]][[[close_img]]]</b>", "p", "m", "c");
		MIXView.showAd("late");
		waitFor(() -> view.getLastLoadDataWithBaseURL().data.equals("<b>pmc</b>"));

		// the server no longer serves the preloaded ad: its check answers -1
		server.putAd("banner", "<i>[[[plugin_img]]][[[material_img]]][[[close_img]]]</i>", "1", "2", "3");
		// The cached banner is obj1/act1 while the server now holds obj3/act3 (late took obj2).
		// The check therefore fails and the show falls back to /ad.
		MIXView.showAd("banner");
		waitFor(() -> view.getLastLoadDataWithBaseURL().data.equals("<i>123</i>"));
		assertTrue(requested("/ad", "banner"));

		// Kept to show that the failed show below loads nothing new.
		ShadowWebView.LoadDataWithBaseURL shown = view.getLastLoadDataWithBaseURL();
		MIXView.showAd("empty");
		// Two no-ad events are expected: one from the preload and one from this show, together
		// with a /report request for the unit.
		waitFor(() -> requested("/report", "empty") && heard.stream().filter("no ad empty"::equals).count() == 2);
		// One more idle lets any UI work posted by the show run before the same-object check.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, view.getLastLoadDataWithBaseURL());
	}

	@Test
	public void cacheRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdCache.init(context, "rules");
		AdResponse ad = new AdResponse("rules");
		ad.objId = "obj";
		ad.updateTime = 1;

		// a body over 4 KB of Chinese text comes back whole
		ad.body = "广告内容".repeat(2000);
		assertTrue(AdCache.storeAd(ad));
		assertEquals(ad.body, AdCache.loadStoredBody(ad));

		// an id that leads out of the cache folder is refused
		Files.createDirectory(cachedBodyFiles().get(0).resolveSibling("MIX_x"));
		AdResponse escaping = new AdResponse("rules");
		escaping.objId = "x/../../../escape";
		escaping.updateTime = 1;
		escaping.body = "ad";
		assertFalse(AdCache.storeAd(escaping));
		assertFalse(AdCache.isCached(escaping));

		// a cache of 5 MB or more is cleared when the next process starts
		ad.body = "a".repeat(5242880);
		assertTrue(AdCache.storeAd(ad));
		// Resetting the private cacheDirCreated flag by reflection makes the next init behave as
		// it would at process start.
		Field created = AdCache.class.getDeclaredField("cacheDirCreated");
		created.setAccessible(true);
		created.set(null, false);
		AdCache.init(context, "rules");
		assertFalse(AdCache.isCached(ad));
	}
}
