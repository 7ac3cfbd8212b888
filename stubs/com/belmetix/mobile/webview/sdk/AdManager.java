/*
 * Stand-in for the Belmetix ad SDK, which is not available here: the ad manager shows no ads; it keeps
 * the registration and package-updating flags, and reads the ad hosting url from the system property
 * belmetix.adHostingUrl.
 */
package com.belmetix.mobile.webview.sdk;

import android.app.Application;
import android.util.Log;

public class AdManager implements IAdManager {

	private static AdManager instance = null;
	private boolean registered = false;
	private boolean packageUpdating = false;

	public static synchronized AdManager getAdManagerInstance(Application application) {
		if (instance == null)
			instance = new AdManager();
		return instance;
	}

	public String getAdHostingUrl() {
		return System.getProperty("belmetix.adHostingUrl");
	}

	public void setPackageUpdating(boolean updating) {
		packageUpdating = updating;
	}

	public void a(RegistrationMode mode) {
		Log.d("Belmetix SDK", "registration: " + mode);
		registered = true;
	}

	public boolean e() {
		return registered;
	}

	public void f() {
		registered = true;
	}

	public void g() {
		registered = false;
	}
}
