/*
 * Keeps one shared ad view. initWithID must run first: it creates the instance, sets the app id
 * used in every URL, opens the ad cache and starts the preload thread with a new HttpHelper.
 * showAd then fetches a unit's ad on a new thread and loads its HTML on the UI thread. The view is
 * attached to the activity the first time an ad is shown. The listener is static, is set apart
 * from init, and is read through getListener.
 */
package com.mirerio.mix;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MIXView extends WebView {
	protected static MIXView instance;
	private static MIXViewListener listener;
	private static HttpHelper manager;
	private final Activity activity;

	public interface MIXViewListener {
		void mixViewNoAdWillPresent(String unitId);

		void mixViewPreloadSucceed(String unitId);
	}

	private MIXView(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * Calling this again replaces instance and manager and starts another preload. A showAd
	 * already running keeps the view it captured.
	 */
	public static void initWithID(String id, boolean testMode, Activity activity) {
		instance = new MIXView(activity);
		UrlBuilder.appId = id;
		AdCache.init(activity, id);
		manager = new HttpHelper(testMode);
		new PreloadThread(manager).start();
	}

	public static MIXViewListener getListener() {
		return listener;
	}

	public static void setListener(MIXViewListener listener) {
		MIXView.listener = listener;
	}

	// fetches the ad of the unit off the UI thread, then shows it in the view
	public static void showAd(final String unitId) {
		final MIXView view = instance;
		new Thread() {
			@Override
			public void run() {
				// A unit the preload did not store gets a new slot that is not put into ads, so
				// every such call fetches afresh.
				AdSlot slot = manager.ads.get(unitId);
				if (slot == null) {
					slot = new AdSlot(unitId, manager.testMode);
				}
				final AdResponse ad = slot.fetchAd();
				// With no ad, the view is left exactly as it was.
				if (ad == null) {
					return;
				}
				view.activity.runOnUiThread(new Runnable() {
					public void run() {
						view.loadDataWithBaseURL(null, ad.body, "text/html",
								"UTF-8", null);
						// The view is added only once; later ads replace its content in place.
						if (view.getParent() == null) {
							view.activity.addContentView(view, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
						}
					}
				});
			}
		}.start();
	}
}
