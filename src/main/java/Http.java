/*
 * Drives one shared HttpConnection held in static fields. openUrl connects on a background thread
 * while state is 1. The caller polls getState until it reads -1 (opened) or 0 (failed); cancel
 * sets 2. The caller then calls setRequestMethod, optionally writeBody, then readResponseCode,
 * which also opens the input stream, then readBody and finally close. Only one request can be in
 * progress because every field is static.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class Http implements Runnable {
	public static HttpConnection connection = null;
	public static OutputStream outputStream = null;
	public static InputStream inputStream = null;
	/**
	 * 0 failed or idle, 1 connecting, -1 opened, 2 cancelled.
	 */
	public static int state = 0;
	private static Thread worker = null;
	private static String url = null;

	public Http() {
	}

	public void run() {
		try {
			connection = (HttpConnection) Connector.open(url);
			// This write can happen after cancel, replacing state 2 with -1 or 0.
			state = -1;
		} catch (Exception ex) {
			state = 0;
		}
	}

	public static void openUrl(String targetUrl) {
		// Streams from any earlier request are dropped without closing; close() should be called
		// first.
		outputStream = null;
		inputStream = null;
		state = 1;
		url = targetUrl;
		worker = new Thread(new Http());
		worker.start();
	}

	public static void cancel() {
		// Only the reference and state change; the connecting thread keeps running.
		worker = null;
		state = 2;
	}

	public static int getState() {
		return state;
	}

	public static void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			// The connection field is cleared even when a close throws.
			connection.close();
			connection = null;
		} catch (Exception ex) {
			connection = null;
		}
	}

	public static void setRequestMethod(String method) {
		try {
			connection.setRequestMethod(method);
		} catch (Exception ex) {
		}
	}

	public static String getHeader(String name) {
		try {
			String value = connection.getHeaderField(name);
			// A missing header reads as "", so callers never see null.
			if (value == null) {
				value = "";
			}
			return value;
		} catch (Exception ex) {
			return "";
		}
	}

	// returns -1 on success, 0 on failure
	public static int writeBody(String body) {
		try {
			if (outputStream == null) {
				outputStream = connection.openOutputStream();
			}
			outputStream.write(body.getBytes());
			outputStream.flush();
			return -1;
		} catch (Exception ex) {
			outputStream = null;
			return 0;
		}
	}

	/**
	 * Must run before readBody, because this is where inputStream is opened; -1 means an error.
	 */
	public static int readResponseCode() {
		try {
			int responseCode = connection.getResponseCode();
			inputStream = connection.openInputStream();
			return responseCode;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static String readBody() {
		try {
			StringBuffer response = new StringBuffer();
			int nextByte;

			while ((nextByte = inputStream.read()) != -1) {
				// Each byte becomes one char from 0 to 255, so multi-byte UTF-8 text is not
				// decoded.
				response.append((char) nextByte);
			}
			return response.toString();
		} catch (Exception ex) {
			// On failure the exception's text is returned in place of the body.
			return ex.toString();
		}
	}
}
