/*
 * Stream helpers for the web package code. One reads a whole stream into UTF-8 text. The other
 * loads an XML properties file into the caller's Properties and always closes the stream, logging
 * a read error instead of throwing it.
 */
package com.belmetix.mobile.webview.utilities;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class PackageHelper {

	private static PackageHelper instance = null;

	private PackageHelper(Context lContext) {
	}

	/**
	 * The constructor ignores the Context, so the Context passed to the first call makes no
	 * difference: every caller gets the one shared helper.
	 */
	public static PackageHelper getInstance(Context lContext) {
		if (instance == null)
			instance = new PackageHelper(lContext);
		return instance;
	}

	/**
	 * Reads the whole stream as UTF-8 text, line breaks kept
	 */
	public static String convertStreamToString(InputStream input) throws IOException {
		Reader reader = new InputStreamReader(input, "UTF-8");
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[1024];
		int len = 0;
		while ((len = reader.read(buffer)) > 0) {
			builder.append(buffer, 0, len);
		}
		return builder.toString();
	}

	/**
	 * Loads the XML properties of the stream into properties and closes the stream. Errors are logged.
	 */
	public void readPropertiesFromStream(InputStream input, Properties properties) {
		try {
			// A malformed or unreadable file only logs, so the caller gets a Properties without
			// the missing keys. Properties.loadFromXML closes the stream itself once it returns,
			// and the finally close also covers a failure before that point.
			properties.loadFromXML(input);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Not able to read package properties", e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {}
		}
	}
}
