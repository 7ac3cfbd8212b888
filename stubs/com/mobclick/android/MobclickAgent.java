/*
 * Stand-in for the Umeng analytics SDK, which is not available here: it sends nothing and logs each call.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onError(Context context) {
		Log.d("MobclickAgent", "onError");
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "onPause");
	}

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "onResume");
	}
}
