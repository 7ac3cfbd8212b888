/*
 * Stand-in for the Belmetix ad SDK, which is not available here: hands out the AdManager.
 */
package com.belmetix.mobile.webview.sdk;

import android.app.Application;

public class AdManagerFactory {

	public static IAdManager createInstance(Application application) {
		return AdManager.getAdManagerInstance(application);
	}
}
