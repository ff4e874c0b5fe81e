package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob banner listener: the callbacks a banner listener overrides. The
 * stand-in AdView loads no ad, so only the app itself calls them.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
