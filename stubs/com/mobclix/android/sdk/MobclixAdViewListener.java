/*
 * Stand-in for the Mobclix SDK, which is not available here: the listener of an ad view; a(MobclixAdView)
 * answers a load.
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	String a();

	void a(MobclixAdView view);

	void a(MobclixAdView view, int code);

	void a(MobclixAdView view, String s);

	String b();

	void b(MobclixAdView view);

	boolean b(MobclixAdView view, int code);
}
