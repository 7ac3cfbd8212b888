/*
 * Stand-in for the AdMob SDK, which is not available here: an ad request.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
