/*
 * Stand-in for the Mobclix SDK, which is not available here: the banner ad view.
 */
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity, 320, 50);
	}
}
