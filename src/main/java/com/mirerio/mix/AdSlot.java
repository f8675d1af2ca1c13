/*
 * Manages one ad unit. preload fetches an ad's header, then its body unless it is already on disk,
 * and marks the slot preloaded. fetchAd later returns that cached ad after a server check, or
 * falls back to requestAd, which gets header and body in one request. The slot keeps only the
 * preloaded ad's objId and actId; the content lives in AdCache files, which fetchAd finds again
 * through the updateTime in the check response. Listener callbacks on MIXView report no-ad and
 * preload success.
 */
package com.mirerio.mix;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

final class AdSlot {
	/**
	 * Set for the duration of preload, so a second call while one is running returns at once.
	 */
	private boolean preloading = false;
	private boolean failed;
	private String adId = null;
	private String actId = null;
	private boolean preloaded = false;
	private String unitId;
	private boolean testMode;

	protected AdSlot(String unitId, boolean testMode) {
		this.unitId = unitId;
		this.testMode = testMode;
	}

	/**
	 * Makes a single request whose headers and entity carry the whole ad. A G-PluType of -1, or no
	 * such header, means no ad: a report with code "1" is sent on a ReportThread, the listener is
	 * told, and null is returned. Otherwise header values are copied and the entity becomes the
	 * body, with a failed body read also yielding null. The ad is not written to AdCache.
	 */
	private AdResponse requestAd() {
		HttpResponse adHeaderResponse = HttpHelper.getResponse(UrlBuilder.adUrl(
				testMode, unitId), true);
		if (adHeaderResponse == null) {
			Logger.error("Couldn't get ad..Maybe the connection is unavailable. @"
					+ unitId);
			return null;
		} else {
			AdResponse ad = new AdResponse(unitId);
			Header adHeader = adHeaderResponse.getFirstHeader("G-PluType");
			String responsePluType = "-1";
			if (adHeader != null) {
				responsePluType = adHeader.getValue().trim();
			}
			if (responsePluType.equals("-1")) {
				adHeader = adHeaderResponse.getFirstHeader("G-FailUrl");
				if (adHeader != null) {
					ad.failUrl = adHeader.getValue().trim();
				}
				adHeader = adHeaderResponse.getFirstHeader("G-ErrorNum");
				if (adHeader != null) {
					ad.errorNum = adHeader.getValue().trim();
				}
				new ReportThread(this, UrlBuilder.reportUrl(unitId, ad, "1"))
						.start();
				if (MIXView.getListener() != null) {
					MIXView.getListener().mixViewNoAdWillPresent(unitId);
				}
				Logger.warn("No material received (request directly). @"
						+ this.unitId);
				return null;
			} else {
				adHeader = adHeaderResponse.getFirstHeader("G-ObjID");
				if (adHeader != null) {
					ad.objId = adHeader.getValue().trim();
				}
				adHeader = adHeaderResponse.getFirstHeader("G-FailUrl");
				if (adHeader != null) {
					ad.failUrl = adHeader.getValue().trim();
				}
				adHeader = adHeaderResponse.getFirstHeader("G-ImpInfoUrl");
				if (adHeader != null) {
					ad.impInfoUrl = adHeader.getValue().trim();
				}
				adHeader = adHeaderResponse.getFirstHeader("G-ErrorNum");
				if (adHeader != null) {
					ad.errorNum = adHeader.getValue().trim();
				}
				adHeader = adHeaderResponse.getFirstHeader("G-DoubleCheck");
				if (adHeader != null) {
					ad.doubleCheck = adHeader.getValue().trim();
				}
				HttpEntity adBodyEntity = adHeaderResponse.getEntity();
				try {
					ad.body = EntityUtils.toString(adBodyEntity, "UTF-8");
				} catch (Exception e) {
					Logger.warn("Get ad content error while requesting ad. @"
							+ this.unitId + e.toString());
				}
				if (ad.body == null) {
					return null;
				}
				return ad;
			}
		}
	}

	protected final boolean isPreloaded() {
		return preloaded;
	}

	protected final void preload() {
		if (preloading) {
			return;
		}
		failed = false;
		preloading = true;
		if (testMode) {
			Logger.warn("Test Mode ->ON");
		}
		AdResponse ad = new AdResponse(this.unitId);
		HttpResponse requestHeaderResponse = HttpHelper.getResponse(
				UrlBuilder.buildUrl(testMode, true, unitId, null), true);
		boolean needBody = true;
		if (requestHeaderResponse == null) {
			Logger.warn("Couldn't get ad header,due to network problem. @"
					+ unitId);
			needBody = false;
			failed = true;
		} else {
			Logger.info("Get ad header successfully. @" + unitId);
			boolean headerParsed = ad.parseHeader(requestHeaderResponse);
			// A parse error before G-PluType is read leaves the default -1, so that case also
			// lands in this no-material branch rather than the parse-failure one.
			if (ad.pluType.equals("-1")) {
				Logger.warn("No material received. @" + unitId);
				if (MIXView.instance != null) {
					if (MIXView.getListener() != null) {
						MIXView.getListener().mixViewNoAdWillPresent(this.unitId);
					}
				}
				needBody = false;
				failed = true;
			} else if (!headerParsed) {
				Logger.warn("Ad Header parse failed. @" + unitId);
				needBody = false;
				failed = true;
			} else {
				this.adId = ad.objId;
				this.actId = ad.actId;
				// A body is requested only when the header marker and body files for this objId,
				// unitId and updateTime are not both on disk.
				needBody = !AdCache.isCached(ad);
				failed = false;
			}
		}
		if (!failed) {
			if (needBody) {
				boolean bodyFailed = false;
				HttpResponse bodyResponse = HttpHelper.getResponse(
						UrlBuilder.buildUrl(testMode, false, unitId, ad), true);
				if (bodyResponse == null) {
					Logger.warn("Couldn't get ad body, due to network problem. @"
							+ unitId);
					bodyFailed = true;
				} else {
					Logger.info("Get ad body successfully. @" + unitId);
					boolean parsed = ad.parseBody(bodyResponse);
					if (ad.body == null || !parsed) {
						Logger.error("An error occured while parsing body response. @"
								+ unitId);
						bodyFailed = true;
					} else {
						bodyFailed = !AdCache.storeAd(ad);
					}
				}
				failed = bodyFailed;
			} else {
				// For a cached ad, the stored body is read only to confirm it is still readable;
				// its content is not kept.
				failed = (AdCache.loadStoredBody(ad) == null);
			}
		}
		if (!failed) {
			// preloaded is never set back to false in this class, so later fetchAd calls keep
			// relying on adId and actId.
			this.preloaded = true;
			if (MIXView.getListener() != null) {
				MIXView.getListener().mixViewPreloadSucceed(this.unitId);
			}
			Logger.info("Preload successful.adId:" + ad.objId + " @" + ad.unitId);
		}
		preloading = false;
	}

	/**
	 * Uses the preloaded ad only when preload succeeded and both ids are known; each later failure
	 * falls back to requestAd. The check response's headers fill pluType and updateTime. A missing
	 * G-UpdateTime leaves 0, so the cache file name no longer matches and the stored body is not
	 * found.
	 */
	protected final AdResponse fetchAd() {
		if (!preloaded || adId == null || actId == null) {
			Logger.info("Pre-load  process doesn't finish.So request directly.");
			return requestAd();
		}
		AdResponse ad = new AdResponse(this.unitId);
		ad.objId = adId;
		ad.actId = actId;
		HttpResponse checkResponse = HttpHelper.getResponse(UrlBuilder
				.checkUrl(testMode, unitId, ad), true);
		if (checkResponse == null) {
			Logger.warn("Check preload failded..Maybe the connection is unavailable . adId:"
					+ ad.objId + "@" + ad.unitId);
			return requestAd();
		}
		ad.parseHeader(checkResponse);
		// -1 also results when the check response has no G-PluType header.
		if (ad.pluType.equals("-1")) {
			Logger.warn("The ad has already reached the limit. adId:" + ad.objId
					+ "@" + ad.unitId);
			Logger.info("Pre-load  process doesn't finish.So request directly.");
			return requestAd();
		}
		String storedBody = AdCache.loadStoredBody(ad);
		if (storedBody == null) {
			Logger.warn("Cache folder has been changed. adId:" + ad.objId + "@"
					+ ad.unitId);
			return requestAd();
		}
		ad.body = storedBody;
		Logger.info("A preloaded ad will be showed .ID : " + ad.objId);
		return ad;
	}
}
