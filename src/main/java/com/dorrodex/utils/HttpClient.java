package com.dorrodex.utils;

import android.util.Pair;

import com.dorrodex.yunxiaoji.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Blocking HTTP client over HttpURLConnection. GET puts the parameters in the query string, POST
 * sends them form-encoded, or as multipart/form-data when files are given. Every request returns
 * the response body as text, or null on any failure (no connection, non-2xx status).
 *
 * When the system property "yunxiaoji.host" is set (e.g. "http://127.0.0.1:8080"), the scheme,
 * host and port of every URL opened here are replaced by it.
 */
public class HttpClient {

	/** A file sent in a multipart request: the bytes of filePath, under fieldName, named fileName. */
	public static class FileParam {
		public String fileName;
		public String filePath;
		public String fieldName;
	}

	public String execute(String url, String method, ArrayList<Pair<String, String>> params,
			ArrayList<FileParam> files, Map<String, String> headers) {
		return send(url, method, params, files, headers, true, null);
	}

	/**
	 * @param headers extra request headers, or null
	 * @param followRedirects whether HTTP redirects are followed
	 * @param charset charset of the response body; null means UTF-8
	 */
	public String send(String url, String method, ArrayList<Pair<String, String>> params,
			ArrayList<FileParam> files, Map<String, String> headers, boolean followRedirects, String charset) {
		HttpURLConnection conn = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			String query = encodeParams(params);
			if (!post && query.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(rewriteHost(url)).openConnection();
			conn.setRequestMethod(post ? "POST" : "GET");
			conn.setConnectTimeout(AppConstants.CONNECT_TIMEOUT_SECONDS * 1000);
			conn.setReadTimeout(AppConstants.READ_TIMEOUT_SECONDS * 1000);
			conn.setInstanceFollowRedirects(followRedirects);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (post) {
				conn.setDoOutput(true);
				byte[] body;
				if (files != null && !files.isEmpty()) {
					String boundary = "----YxjFormBoundary" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = buildMultipart(boundary, params, files);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = query.getBytes("UTF-8");
				}
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			return new String(buffer.toByteArray(), charset != null ? charset : "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The one place the "yunxiaoji.host" setting is read. */
	private static String rewriteHost(String url) throws Exception {
		String host = System.getProperty("yunxiaoji.host");
		if (host == null || host.length() == 0) {
			return url;
		}
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		return host + new URL(url).getFile();
	}

	private static String encodeParams(ArrayList<Pair<String, String>> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Pair<String, String> p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.first, "UTF-8")).append('=');
				sb.append(URLEncoder.encode(p.second != null ? p.second : "", "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] buildMultipart(String boundary, ArrayList<Pair<String, String>> params,
			ArrayList<FileParam> files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Pair<String, String> p : params) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + p.first + "\"\r\n\r\n"
						+ (p.second != null ? p.second : "") + "\r\n").getBytes("UTF-8"));
			}
		}
		byte[] chunk = new byte[8192];
		for (FileParam f : files) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + f.fieldName + "\"; filename=\"" + f.fileName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(f.filePath);
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
