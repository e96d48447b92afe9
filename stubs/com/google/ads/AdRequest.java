// Stand-in for the old AdMob SDK's AdRequest (SDK not served, no ad service): carries nothing.
package com.google.ads;

public class AdRequest {
}
