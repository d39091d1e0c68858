package com.dalnoren.mantun.net.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The app's HTTP transport. One cookie store is shared by every instance (a new one is made per
 * request), so the session cookie the server sets at login identifies the user afterwards. When the
 * system property mantun.server is set (e.g. http://127.0.0.1:8080), it replaces the shop's origin
 * and the WeChat API's in every URL, the web pages' too (url).
 */
public class MyHttpClient {

	private static final CookieManager COOKIES = new CookieManager();

	public JSONObject requestJson(String url) throws Exception {
		return send(open(url, "GET"), null);
	}

	/** Form POST in UTF-8; a pair with a null value is sent as the bare key. */
	public JSONObject requestJson(String url, ArrayList<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getName(), "UTF-8"));
			if (p.getValue() != null)
				sb.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url, "POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		return send(conn, sb.toString().getBytes("UTF-8"));
	}

	/** Multipart POST: the params as text fields, each file param as a file part named after it. */
	public JSONObject upload(String url, ArrayList<NameValuePair> params, ArrayList<NameValuePair> fileParams) throws Exception {
		String boundary = "----mantun" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (NameValuePair p : params)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n"
					+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
		for (NameValuePair p : fileParams) {
			File f = new File(p.getValue());
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"; filename=\""
					+ f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			copy(new FileInputStream(f), body);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = open(url, "POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		return send(conn, body.toByteArray());
	}

	/** The url as requested: with the mantun.server origin in place of the shop's and the WeChat API's. */
	public static String url(String url) {
		String server = System.getProperty("mantun.server");
		return server == null ? url : url.replace("https://app.shop.example", server).replace("https://api.weixin.qq.com", server);
	}

	/** The cookies the client holds for the url, each as "name=value"; none for a url that is no valid URI (a scanned one). */
	public static List<String> cookies(String url) {
		List<String> l = new ArrayList<String>();
		try {
			for (HttpCookie c : COOKIES.getCookieStore().get(new URI(url)))
				l.add(c.getName() + "=" + c.getValue());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return l;
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		url = url(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		for (Map.Entry<String, List<String>> e : COOKIES.get(URI.create(url), Collections.<String, List<String>>emptyMap()).entrySet())
			for (String v : e.getValue())
				conn.addRequestProperty(e.getKey(), v);
		return conn;
	}

	/** Sends the body (if any), keeps the cookies set, and returns the JSON reply or null. */
	private JSONObject send(HttpURLConnection conn, byte[] body) {
		try {
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			COOKIES.put(conn.getURL().toURI(), conn.getHeaderFields());
			if (status != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(conn.getInputStream(), buf);
			return new JSONObject(buf.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
	}
}
