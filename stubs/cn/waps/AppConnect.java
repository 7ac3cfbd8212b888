/*
 * Stand-in for the WAPS ad SDK, which is not available here: it shows no ad and logs each call.
 */
package cn.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {

	private static AppConnect instance = null;

	public static AppConnect getInstance(Context context) {
		if (instance == null)
			instance = new AppConnect();
		return instance;
	}

	public void initPopAd(Context context) {
		Log.d("AppConnect", "initPopAd");
	}

	public void showPopAd(Context context) {
		Log.d("AppConnect", "showPopAd");
	}
}
