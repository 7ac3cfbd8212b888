/*
 * Stand-in for the AdMob SDK, which is not available here: an ad.
 */
package com.google.ads;

public interface Ad {
}
