/*
 * Sends blocking HTTP requests and always turns the outcome into a JSONObject, never an exception.
 * getDataWithURL and postOutPutStreamWithURLAndGetString post to SERVICE_URL + method, and
 * getDataByGetMethod fetches any URL; all of them go through request. request reads the reply
 * through readBody, which PromoNFareUtility also uses. Each finished exchange reports its speed to
 * the map screen through updateNetPerformance.
 */
package com.ixdatia.utility;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ixdatia.customer.CustomerMainActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Blocking requests to the backend; call them off the UI thread. Every call answers a JSONObject:
 * the parsed reply, or an error object whose "code" and "errorcode" are "999" for a timeout
 * ("Internet is too slow.") and "9999" for any other failure.
 */
public class JsonPostRequestServices {

	/**
	 * Applies separately to connecting and to each read, so one call can take longer than 20 s in
	 * all.
	 */
	private static final int TIMEOUT = 20000;

	/** Posts the pairs form-encoded to SERVICE_URL + method. */
	public static JSONObject getDataWithURL(Activity activity, ArrayList<NameValuePair> nameValuePairs, String method) {
		return postOutPutStreamWithURLAndGetString(activity, nameValuePairs, method, null);
	}

	/** Posts the pairs form-encoded, or, when pairs is null, the body as JSON. */
	public static JSONObject postOutPutStreamWithURLAndGetString(Activity activity, ArrayList<NameValuePair> nameValuePairs,
			String method, String body) {
		// Non-null pairs win even when a body is also given; the body is then ignored.
		if (nameValuePairs != null) {
			return request(Constant.SERVICE_URL + method, "POST", "application/x-www-form-urlencoded",
					URLEncodedUtils.format(nameValuePairs, "UTF-8"));
		}
		// A null body still sends a zero-length POST with a JSON content type, rather than a
		// request without a body.
		return request(Constant.SERVICE_URL + method, "POST", "application/json", body == null ? "" : body);
	}

	/** GETs baseUrl + query. */
	public static JSONObject getDataByGetMethod(String baseUrl, String query) {
		// A null body makes request skip the output stream, so the connection sends a plain GET.
		return request(baseUrl + query, "GET", null, null);
	}

	/** Shows the red bulb (slow) or the green bulb on the map screen, when it is there. */
	public static void updateNetPerformance(boolean isSlow) {
		// The handler is a static field of the map screen; when it is null, the report is dropped.
		// Message 2 means slow and 1 means fast.
		Handler handler = CustomerMainActivity.netPerformanceHandler;
		if (handler != null) {
			handler.sendEmptyMessage(isSlow ? 2 : 1);
		}
	}

	/**
	 * Every failure maps to an error object: a timeout gives 999, and other I/O failures or a
	 * reply that is not a JSON object give 9999.
	 */
	private static JSONObject request(String url, String verb, String contentType, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(verb);
			if (body != null) {
				// The length must be counted in encoded bytes, not chars: "é" is 1 char but 2
				// bytes, and a char count would cut the stream short.
				byte[] bytes = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// An HTTP error status whose body is a JSON object is returned as a normal result. An
			// empty reply parses as "" and ends in the JSONException branch.
			JSONObject result = new JSONObject(readBody(connection));
			// Marked fast only after the reply has parsed, so a reply that fails to parse leaves
			// the indicator unchanged.
			updateNetPerformance(false);
			return result;
		} catch (SocketTimeoutException e) {
			Log.e("JsonPostRequestServices", url + " timed out");
			updateNetPerformance(true);
			return error("999", "Internet is too slow.");
		} catch (IOException e) {
			Log.e("JsonPostRequestServices", url + " failed: " + e);
			updateNetPerformance(true);
			return error("9999", "Could not reach the server. Please try again.");
		} catch (JSONException e) {
			Log.e("JsonPostRequestServices", url + " answered no JSON object: " + e);
			return error("9999", "The server sent an invalid answer. Please try again.");
		} finally {
			// Runs on every path, including the early returns from the catch blocks.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Reads the reply as UTF-8 text, from the error stream for an HTTP error status. */
	static String readBody(HttpURLConnection connection) throws IOException {
		// getInputStream throws for a status of 400 or more, so the error stream is read instead;
		// that stream can be null when there is no body.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		// Decoding happens only after all chunks are collected, so a multi-byte character split
		// across two 4096-byte reads still decodes correctly.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		return buffer.toString("UTF-8");
	}

	/**
	 * code and errorcode carry the same value, so callers can check either key.
	 */
	private static JSONObject error(String code, String message) {
		JSONObject object = new JSONObject();
		try {
			object.put("code", code);
			object.put("errorcode", code);
			object.put("message", message);
		} catch (JSONException e) {
			// put with a String key and value does not throw
		}
		return object;
	}
}
