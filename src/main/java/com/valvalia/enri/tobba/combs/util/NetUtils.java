/*
 * Fetches a URL while sending desktop-browser and Chinese-language request headers, reads the
 * whole body into memory and decodes it as GBK, and returns null when any I/O step fails.
 */
package com.valvalia.enri.tobba.combs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils {
	private static final String PC_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.63 Safari/535.7";

	/**
	 * Loads a page as a Chinese desktop browser would and decodes its body as GBK. Returns null
	 * when the page can't be had (an HTTP error status included).
	 */
	public static String loadStringAsPCZH(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", PC_USER_AGENT);
			conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
			// Both timeouts are 20 seconds, so a stalled connect or read throws an IOException and
			// the method returns null instead of blocking indefinitely.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// The buffer is filled until read returns -1, so a body of any length is kept
				// whole before it is decoded.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return out.toString("GBK");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
