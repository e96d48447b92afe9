package com.google.ads;

/** SKELETON */
public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
