/*
 * Fetches one tile image per call over HTTP. The query is built from the layer, level and tile
 * numbers, and the key and referer go with every request.
 */
package com.mirivex.android.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads tile images from the tile server.
 */
public class RequestManager {
	// The tile server's URL, the app key and the referer sent with each request.
	private String url, key, referer;

	public RequestManager(String url, String key, String referer) {
		this.url = url;
		this.key = key;
		this.referer = referer;
	}

	/**
	 * Downloads one tile: its layer type, level, x and y.
	 *
	 * @return the image's bytes, or null when the server refuses.
	 */
	public byte[] getTile(String type, int level, int x, int y) throws IOException {
		// Layer and key are URL-encoded, while level, x and y are written as plain integers,
		// negatives included. Tile -1, 0 of level 3 asks for z=3&x=-1&y=0.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?layer=" + URLEncoder.encode(type, "UTF-8")
				+ "&z=" + level + "&x=" + x + "&y=" + y + "&key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
		try {
			c.setRequestProperty("Referer", referer);
			// Any status other than 200 returns null, which the loader treats as no image this
			// time.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies the body 8 KB at a time until read returns no more bytes.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		finally {
			c.disconnect();
		}
	}
}
