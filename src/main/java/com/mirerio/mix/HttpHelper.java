/*
 * Holds the ad slots that preload fills, plus blocking HTTP GET and JSON helpers that turn every
 * failure into null. getResponse returns a response only for status 200 and logs other statuses or
 * exceptions when asked. parseString and parseArray read one key of a JSON object. report sends a
 * GET and logs only when it succeeds.
 */
package com.mirerio.mix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

final class HttpHelper {
	// unit id to its slot: the preload thread writes it, the UI thread reads it
	protected final Map<String, AdSlot> ads = new ConcurrentHashMap<String, AdSlot>();
	protected final boolean testMode;

	protected HttpHelper(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Blocks the calling thread until the server answers. A non-200 status such as 404 and a
	 * thrown exception both give null, so callers can't tell them apart.
	 */
	protected static HttpResponse getResponse(String url, boolean logFailure) {
		try {
			HttpResponse response = new DefaultHttpClient()
					.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response;
			}
			if (logFailure) {
				Logger.warn("Request answered " + response.getStatusLine()
						+ " : " + url);
			}
		} catch (Exception e) {
			if (logFailure) {
				Logger.warn("Request failed : " + url, e.toString());
			}
		}
		return null;
	}

	/**
	 * A parse failure, a missing key or a value of the wrong type is caught and gives null, never
	 * an exception.
	 */
	protected static String parseString(String json, String key) {
		try {
			return new JSONObject(json).getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	protected static JSONArray parseArray(String json, String key) {
		try {
			return new JSONObject(json).getJSONArray(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The response body is never read, and a failure is only logged by getResponse.
	 */
	protected static void report(String url) {
		if (getResponse(url, true) != null) {
			Logger.info("Report sent : " + url);
		}
	}
}
