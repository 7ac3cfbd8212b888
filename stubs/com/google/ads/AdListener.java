/*
 * Stand-in for the AdMob SDK, which is not available here: the listener of an ad view; d(Ad) answers
 * a load.
 */
package com.google.ads;

import com.google.ads.AdRequest.ErrorCode;

public interface AdListener {

	void a(Ad ad);

	void a(Ad ad, ErrorCode code);

	void b(Ad ad);

	void c(Ad ad);

	void d(Ad ad);
}
