// Stand-in for the Google Mobile Ads interstitial ad: the ad service is not available here; load() shows nothing.
package com.google.android.gms.ads;

public class InterstitialAd {

	public void load(){
	}
}
