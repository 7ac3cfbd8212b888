/*
 * Records which version of the extracted web package is installed, in a private SharedPreferences
 * file, and builds the version headers sent with an update request. updateVersionInfo reads the
 * version code from pflx_version.xml in the extract directory that PflxPackageUpdateHelper gives,
 * and stores it. markPackageUpdated does the same and also stamps the update time.
 * getCurrentVersion and getRequestHeaders only read what was last stored, so they report a new
 * package only after one of those two calls.
 */
package com.belmetix.mobile.webview.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the version of the installed web package in the application's preferences
 */
public class VersionHelper {

	private static final String PREFS_NAME = "belmetix_sdk";
	private static final String VERSION_KEY = "PFLEX_SDK_VERSION_CODE";
	private static final String UPDATED_KEY = "PackageUpdatedTime";

	private final Context context;

	private VersionHelper(Context lContext) {
		// Keeping the application context avoids holding on to an Activity. getInstance builds a
		// new helper on every call, and helpers share state only through the preferences file.
		context = lContext.getApplicationContext();
	}

	/**
	 * Returns a helper for the application of the given Context
	 */
	public static VersionHelper getInstance(Context lContext) {
		return new VersionHelper(lContext);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the version code of the installed package, none when it has no pflx_version.xml
	 */
	public void updateVersionInfo() {
		File versionFile = new File(PflxPackageUpdateHelper.getInstance(context).getExtractDir(context), "pflx_version.xml");
		Properties properties = new Properties();
		try {
			PackageHelper.getInstance(context).readPropertiesFromStream(new FileInputStream(versionFile), properties);
		} catch (FileNotFoundException e) {
			Log.d("Belmetix SDK", "No installed package version");
		}
		// With the file missing or unreadable the property is null. putString with null acts as
		// remove, so getCurrentVersion then returns null.
		getPreferences().edit().putString(VERSION_KEY, properties.getProperty(VERSION_KEY)).commit();
	}

	/**
	 * lContext is not used; the value comes from the preferences of the helper's own context.
	 */
	public String getCurrentVersion(Context lContext) {
		return getPreferences().getString(VERSION_KEY, null);
	}

	/**
	 * The headers of an update request: the installed package version and the application's package name
	 */
	public Map<String, String> getRequestHeaders(Context lContext) {
		Map<String, String> headers = new HashMap<String, String>();
		// When no version is stored, this header's value is null.
		headers.put("X-Pflx-Version", getCurrentVersion(lContext));
		headers.put("X-Package-Name", lContext.getPackageName());
		return headers;
	}

	/**
	 * Keeps the version of the newly installed package and the time of the update
	 */
	public void markPackageUpdated() {
		updateVersionInfo();
		getPreferences().edit().putLong(UPDATED_KEY, System.currentTimeMillis()).commit();
	}
}
