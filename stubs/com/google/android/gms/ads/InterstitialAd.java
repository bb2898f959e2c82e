/*
 * Stand-in for the ad service's full-screen ad, which is not rebuilt here. loadAd loads at once
 * when the context has an active network and fails otherwise; show uses the ad up and reports it
 * closed at once, as if the user closed it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InterstitialAd {
	private final Context context;
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		NetworkInfo netInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		loaded = netInfo != null && netInfo.isConnectedOrConnecting();
		if (loaded) {
			listener.onAdLoaded();
		} else {
			listener.onAdFailedToLoad(2); // network error
		}
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		listener.onAdClosed();
	}
}
