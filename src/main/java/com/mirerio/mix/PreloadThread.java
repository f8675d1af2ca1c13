/*
 * Runs in the background, asking the server which ad units to preload and preloading them. The
 * response's pms array lists entries whose marked value is a unit id. Each one gets a fresh AdSlot
 * in the manager's ads map, replacing any slot with the same key. Every slot in the map, including
 * older ones, then runs preload one after another on this thread, and any failure is logged and
 * ends the run.
 */
package com.mirerio.mix;

import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

final class PreloadThread extends Thread {
	private HttpHelper manager;

	PreloadThread(HttpHelper manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		try {
			HttpResponse response = HttpHelper
					.getResponse(UrlBuilder.preloadUrl(), true);
			if (response == null) {
				Logger.warn("Preload failed,maybe network exception or the unit id is invalid.");
				return;
			}
			String preloadedAdIds = null;
			HttpEntity responseEntity = response.getEntity();
			try {
				preloadedAdIds = EntityUtils.toString(responseEntity, "UTF-8");
			} catch (Exception e) {
				Logger.warn("Get pm content error."+e.toString());
			}
			if (preloadedAdIds == null || preloadedAdIds.equals("")) {
				Logger.warn("Preload failed,data format error.");
				return;
			}
			JSONArray ids = HttpHelper.parseArray(preloadedAdIds, "pms");
			if (ids == null) {
				Logger.warn("Preload failed,data format error.");
			} else {
				for (int i = 0; i < ids.length(); i++) {
					String slotMark = HttpHelper.parseString(ids.getString(i),"marked");
					manager.ads.put(slotMark, new AdSlot(slotMark, manager.testMode));
				}
				Iterator<String> itr = manager.ads.keySet().iterator();
				while (itr.hasNext()) {
					manager.ads.get(itr.next()).preload();
				}
			}
		} catch (Exception e) {
			Logger.warn("Preload failed." + e.toString());
		}
	}
}
