/*
 * Builds a GET address by appending the URL-encoded parameters, sends it with 10-second connect
 * and read timeouts, and returns the body decoded as UTF-8; any failure prints a message and gives
 * null.
 */
package com.baidu.translate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 发送 GET 请求，参数按 UTF-8 编码拼接到地址后面。
 */
class HttpGet {
	private static final int TIMEOUT = 10000;

	/**
	 * 返回响应正文；请求失败或状态码不是 200 时返回 null。
	 */
	public static String get(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		if (params != null && !params.isEmpty()) {
			// An address that already has a query gets '&' instead of '?', so "a?x=1" with {y=2}
			// becomes "a?x=1&y=2".
			sb.append(url.indexOf('?') == -1 ? '?' : '&');
			boolean first = true;
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!first)
					sb.append('&');
				first = false;
				sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
				// A null value still writes its key, giving "key=".
				if (e.getValue() != null)
					sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200, such as 204, is treated as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("Http error code: " + conn.getResponseCode());
				return null;
			}
			try (InputStream is = conn.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				return new String(bos.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs on every return path, including the error ones.
			if (conn != null)
				conn.disconnect();
		}
	}
}
