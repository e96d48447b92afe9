package com.google.ads;

/** SKELETON */
public class AdRequest {
}
