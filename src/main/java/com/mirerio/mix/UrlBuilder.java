/*
 * Builds the GET URLs for the MIX server. The server base comes from the mix.server system
 * property, read on every call, so a property set after init still takes effect. Unit URLs carry
 * app, unit and test, plus obj and act when an ad is given. The preload and report URLs add their
 * own parameters. appId must be set before any URL is built.
 */
package com.mirerio.mix;

import android.net.Uri;

final class UrlBuilder {
	// the server's address, such as http://127.0.0.1:8080
	protected static final String SERVER_PROPERTY = "mix.server";
	protected static String appId;

	/**
	 * params alternate name and value, and only values are encoded; an odd count throws
	 * ArrayIndexOutOfBoundsException. It checks for an existing ?, so it can extend a URL built
	 * earlier, as unitUrl does. Example: url("h/x", "a", "1 2") gives h/x?a=1%202.
	 */
	private static String url(String base, String... params) {
		StringBuilder url = new StringBuilder(base);
		for (int i = 0; i < params.length; i += 2) {
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(params[i])
					.append('=').append(Uri.encode(params[i + 1]));
		}
		return url.toString();
	}

	private static String unitUrl(String path, boolean testMode,
			String unitId, AdResponse ad) {
		String url = url(System.getProperty(SERVER_PROPERTY) + path, "app",
				appId, "unit", unitId, "test", testMode ? "1" : "0");
		return ad == null ? url : url(url, "obj", ad.objId, "act", ad.actId);
	}

	protected static String preloadUrl() {
		return url(System.getProperty(SERVER_PROPERTY) + "/preload", "app",
				appId, "activity", AdCache.getActivityFlag(), "track",
				AdCache.shouldTrackProcess() ? "1" : "0");
	}

	protected static String buildUrl(boolean testMode, boolean header,
			String unitId, AdResponse ad) {
		return header ? unitUrl("/header", testMode, unitId, null) : unitUrl(
				"/body", testMode, unitId, ad);
	}

	protected static String checkUrl(boolean testMode, String unitId,
			AdResponse ad) {
		return unitUrl("/check", testMode, unitId, ad);
	}

	protected static String adUrl(boolean testMode, String unitId) {
		return unitUrl("/ad", testMode, unitId, null);
	}

	/**
	 * A non-empty failUrl on the ad replaces the server's /report path. A null ad throws a
	 * NullPointerException here.
	 */
	protected static String reportUrl(String unitId, AdResponse ad, String type) {
		String base = ad.failUrl == null || ad.failUrl.equals("") ? System
				.getProperty(SERVER_PROPERTY)
				+ "/report" : ad.failUrl;
		return url(base, "app", appId, "unit", unitId, "obj", ad.objId, "act",
				ad.actId, "error", ad.errorNum, "type", type);
	}
}
