/*
 * Stand-in for the MIX ad server, for the tests and the start: serves on 127.0.0.1 the ads that
 * its caller gives it, in the form that com.mirerio.mix parses, and keeps each request it gets.
 */
package com.mirerio.mixserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {
	private static final String[] IMAGES = { "plugin_img", "material_img", "close_img" };

	private static final class Ad {
		String objId, actId, updateTime, html;
		final Map<String, String> imgs = new HashMap<String, String>();
	}

	// each request's path and query, in the order received
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Ad> units = new LinkedHashMap<String, Ad>();
	private final HttpServer server;
	private int ads = 0;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Lists unitId in the preload answer with a new ad: html holding the three placeholders, and
	 * the text of each image. A null html lists the unit with no ad.
	 */
	public synchronized void putAd(String unitId, String html, String... imageTexts) {
		Ad ad = null;
		if (html != null) {
			ad = new Ad();
			ads++;
			ad.objId = "obj" + ads;
			ad.actId = "act" + ads;
			ad.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			ad.html = html;
			for (int i = 0; i < IMAGES.length; i++) {
				ad.imgs.put(IMAGES[i], imageTexts[i]);
			}
		}
		units.put(unitId, ad);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		Ad ad = units.get(params.get("unit"));
		Headers headers = exchange.getResponseHeaders();
		String body = "";
		int status = 200;
		try {
			if (path.equals("/preload")) {
				JSONArray pms = new JSONArray();
				for (String unitId : units.keySet()) {
					pms.put(new JSONObject().put("marked", unitId));
				}
				body = new JSONObject().put("pms", pms).toString();
			} else if (path.equals("/img")) {
				body = ad.imgs.get(params.get("name"));
			} else if (path.equals("/report")) {
				// kept in requests
			} else if (ad == null || path.equals("/check")
					&& !(ad.objId.equals(params.get("obj")) && ad.actId.equals(params.get("act")))) {
				// no ad for the unit, or the checked ad is no longer served
				headers.add("G-PluType", "-1");
				headers.add("G-ErrorNum", ad == null ? "1" : "2");
				headers.add("G-FailUrl", url() + "/report");
			} else {
				headers.add("G-ObjID", ad.objId);
				headers.add("G-UpdateTime", ad.updateTime);
				headers.add("G-ActID", ad.actId);
				headers.add("G-FailUrl", url() + "/report");
				headers.add("G-ImpInfoUrl", url() + "/report?imp=1");
				headers.add("G-DoubleCheck", "0");
				headers.add("G-PluType", "1");
				headers.add("G-PluStyle", "{\"width\": 320, \"height\": 50}");
				if (path.equals("/body")) {
					JSONObject imgs = new JSONObject();
					for (String name : IMAGES) {
						imgs.put(name, url() + "/img?unit=" + params.get("unit") + "&name=" + name);
					}
					body = new JSONObject().put("html", ad.html).put("imgs", imgs).toString();
				} else if (path.equals("/ad")) {
					body = ad.html;
					for (String name : IMAGES) {
						body = body.replace("[[[" + name + "]]]", ad.imgs.get(name));
					}
				}
			}
		} catch (Exception e) {
			status = 404;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
