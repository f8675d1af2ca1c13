/*
 * Holds one ad's metadata and content and fills them from HTTP responses. parseHeader copies
 * values from G-prefixed response headers into the fields. parseBody downloads three images named
 * in the body and splices their text into an HTML template, leaving the result in body. AdSlot and
 * AdCache read the fields directly, and objId, unitId and updateTime together name the ad's cache
 * files.
 */
package com.mirerio.mix;

import java.text.SimpleDateFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

final class AdResponse {
	protected String objId = null;
	protected String failUrl = "";
	protected String impInfoUrl = null;
	protected String actId = null;
	protected String body = null;
	protected String errorNum = null;
	protected String doubleCheck = null;
	/**
	 * Epoch milliseconds; stays 0 until a G-UpdateTime header is parsed, and storeAd refuses an ad
	 * while it is 0.
	 */
	protected long updateTime;
	/**
	 * Callers treat "-1" as no material; it is the default and is restored whenever a response has
	 * no G-PluType header.
	 */
	protected String pluType = "-1";
	protected String unitId = null;

	protected AdResponse(String unitId) {
		this.unitId = unitId;
	}

	/**
	 * Headers are read in a fixed order. When one throws, the method returns false, but fields
	 * already assigned keep their new values. Absent headers leave their fields unchanged, except
	 * pluType.
	 */
	protected final boolean parseHeader(HttpResponse response) {
		try {
			Header header = response.getFirstHeader("G-ObjID");
			if (header != null) {
				objId = header.getValue().trim();
			}
			header = response.getFirstHeader("G-UpdateTime");
			if (header != null) {
				// The timestamp carries no zone, so SimpleDateFormat reads it in the device's
				// default time zone.
				updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.parse(header.getValue().trim()).getTime();
			}

			header = response.getFirstHeader("G-FailUrl");
			if (header != null) {
				failUrl = header.getValue().trim();
			}
			header = response.getFirstHeader("G-ImpInfoUrl");
			if (header != null) {
				impInfoUrl = header.getValue().trim();
			}
			header = response.getFirstHeader("G-ActID");
			if (header != null) {
				actId = header.getValue().trim();
			}
			header = response.getFirstHeader("G-DoubleCheck");
			if (header != null) {
				doubleCheck = header.getValue().trim();
			}
			header = response.getFirstHeader("G-PluType");
			if (header != null) {
				pluType = header.getValue().trim();
			} else {
				pluType = "-1";
			}
			header = response.getFirstHeader("G-PluStyle");
			if (header != null) {
				String adWidth = HttpHelper.parseString(header.getValue()
						.trim(), "width");
				String adHeight = HttpHelper.parseString(header.getValue()
						.trim(), "height");
			}
			Logger.info("Parse header response successfully.");
			return true;
		} catch (Exception e) {
			Logger.warn(
					"An error occured while parsing header response.",
					e.toString());
			return false;
		}
	}

	/**
	 * The response text must be non-empty; its html entry is the template and its imgs entry names
	 * three image URLs. Each image is fetched and read as UTF-8 text, and if any request returns
	 * null the method returns false and leaves body unchanged.
	 */
	protected final boolean parseBody(HttpResponse response) {
		try {
			String responseBody = EntityUtils.toString(response.getEntity(),
					"UTF-8");
			if (responseBody == null || responseBody.equals("")) {
				return false;
			}
			String html = HttpHelper.parseString(responseBody, "html");
			String imgs = HttpHelper.parseString(responseBody, "imgs");
			HttpResponse imgResponse = HttpHelper.getResponse(
					HttpHelper.parseString(imgs, "plugin_img"), true);
			String pluginImg = null;
			if (imgResponse != null) {
				pluginImg = EntityUtils.toString(imgResponse.getEntity(),
						"UTF-8");
			} else {
				return false;
			}
			imgResponse = HttpHelper.getResponse(HttpHelper.parseString(imgs,
					"material_img"), true);
			String materialImg = null;
			if (imgResponse != null) {
				materialImg = EntityUtils.toString(imgResponse.getEntity(),
						"UTF-8");
			} else {
				return false;
			}
			imgResponse = HttpHelper.getResponse(HttpHelper.parseString(imgs,
					"close_img"), true);
			String closeImg = null;
			if (imgResponse != null) {
				closeImg = EntityUtils.toString(imgResponse.getEntity(),
						"UTF-8");
			} else {
				return false;
			}
			StringBuilder bodyBuilder = new StringBuilder(html);
			// Only the first occurrence of each placeholder is replaced. If a placeholder is
			// missing, indexOf gives -1, replace throws, and the catch returns false.
			int index = bodyBuilder.indexOf("[[[plugin_img]]]");
			int length = "[[[plugin_img]]]".length();
			bodyBuilder.replace(index, index + length, pluginImg);
			index = bodyBuilder.indexOf("[[[material_img]]]");
			length = "[[[material_img]]]".length();
			bodyBuilder.replace(index, index + length, materialImg);
			index = bodyBuilder.indexOf("[[[close_img]]]");
			length = "[[[close_img]]]".length();
			bodyBuilder.replace(index, index + length, closeImg);
			this.body = bodyBuilder.toString();
			return true;
		} catch (Exception e) {
			Logger.warn("An error occured while parsing body response.",
					e.toString());
			return false;
		}
	}
}
