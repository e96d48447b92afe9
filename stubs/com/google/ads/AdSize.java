// Stand-in for the old AdMob SDK's AdSize (SDK not served, no ad service).
package com.google.ads;

public class AdSize {
	/**
	 * BANNER holds no size here, unlike the SDK's, which is 320x50.
	 */
	public static final AdSize BANNER = new AdSize();
}
