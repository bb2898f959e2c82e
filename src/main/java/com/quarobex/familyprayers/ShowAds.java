/*
 * Process-wide singleton that paces interstitial and banner ads and shows an offline notice when
 * there is no network. Interstitials are spaced by more than minInterval after the last closed ad.
 * The offline dialog is spaced by offlineMinInterval after it was last shown or dismissed.
 * isOnline and showOfflineAdv use the activity stored by MainInit. Each isOnline call updates the
 * cached IsOnline and WasOffline flags, which later calls read to decide whether to reload ads,
 * clear lastShow or show the offline dialog.
 */
package com.quarobex.familyprayers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ShowAds {
	private static ShowAds instance = null;
	InterstitialAd MainActivityAd, SecondActivityAd;
	Activity hostMainActivity, hostSecondActivity, hostBannerActivity;
	Intent subActivity;
	int minInterval = 30000;
	int offlineMinInterval = 30000;
	boolean closeSecondActivity = false;
	boolean IsBeenLoading = false;
	boolean IsOnline = true;
	boolean WasOffline = false;
	long lastShow = 0;
	long offlineLasShow = 0;

	protected  ShowAds() {}
	public static ShowAds getInstance() {
		if(instance == null) {
			instance = new ShowAds();
		}
	      return instance;
	}
	private AdRequest MakeAdRequest() {
		AdRequest adRequest = new AdRequest.Builder().build();
		return adRequest;
	}
	/**
	 * True once more than minInterval ms have passed since lastShow, so with lastShow at 0 it
	 * holds at once.
	 */
	private boolean canShowAdv() {
		if(System.currentTimeMillis() - lastShow > minInterval) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Clearing both timers lets the first interstitial and the first offline dialog appear without
	 * waiting.
	 */
	public void MainInit(Activity hostActivity) {
		lastShow = 0;
		offlineLasShow = 0;
		hostMainActivity = hostActivity;
		MainActivityAd = new InterstitialAd(hostMainActivity);
		MainActivityAd.setAdUnitId(hostMainActivity.getResources().getString(R.string.window_ad_unit_id));
		subActivity = new Intent(hostMainActivity, ListActivity.class);
		MainActivityAd.setAdListener(new AdListener() {

			// Closing the ad stamps lastShow, preloads the next ad, then opens the list screen
			// that the ad stood in front of.
			public void onAdClosed() {
				lastShow = System.currentTimeMillis();				
				MainActivityAd.loadAd(MakeAdRequest());
				hostMainActivity.startActivity(subActivity);
				
			}
			
			// Retries only while connected, so failures while offline end the reload loop.
			public void onAdFailedToLoad(int errorCode) {
				if(isOnline()) {
					MainActivityAd.loadAd(MakeAdRequest());
				} 
			}
			
		});
		if(!MainActivityAd.isLoaded()) {
			MainActivityAd.loadAd(MakeAdRequest());
		}
	}
	
	public void showMainAdv() {
		try {
			// With no ready ad, or with the interval not yet passed, the list screen opens
			// directly; an exception also falls back to it so navigation still happens.
			if (MainActivityAd.isLoaded() && canShowAdv()) {
				MainActivityAd.show();
			} else {
				hostMainActivity.startActivity(subActivity);
			} 
		} catch (Exception e) {
			hostMainActivity.startActivity(subActivity);
		}
	}
	
	public void SecondInitAndShow(Activity hostActivity) {
		hostSecondActivity = hostActivity;		
		SecondActivityAd = new InterstitialAd(hostSecondActivity);
		SecondActivityAd.setAdUnitId(hostSecondActivity.getResources().getString(R.string.window_ad_unit_id));
		SecondActivityAd.setAdListener(new AdListener() {
			// IsBeenLoading marks an outstanding load request, so showSecondAdv does not start
			// another one.
			public void onAdLoaded() {
				IsBeenLoading = false;
			}
			public void onAdClosed() {
				lastShow = System.currentTimeMillis();
				IsBeenLoading = true;
				SecondActivityAd.loadAd(MakeAdRequest());
				// closeSecondActivity comes from showSecondAdv; the host screen finishes only
				// after the ad shown on its way out is dismissed.
				if(closeSecondActivity) {
					closeSecondActivity = false;
					hostSecondActivity.finish();
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				IsBeenLoading = false;
				if(isOnline()) {
					IsBeenLoading = true;
					SecondActivityAd.loadAd(MakeAdRequest());
				}
			}
			
		});
		if (!SecondActivityAd.isLoaded()) {
			// A cached online state loads at once. If the cache says offline but the live check
			// now succeeds, lastShow is cleared so an ad may show right after reconnecting.
			if(IsOnline) {
				IsBeenLoading = true;
				SecondActivityAd.loadAd(MakeAdRequest());
			} else 	if(isOnline()) {
				lastShow = 0;
				IsBeenLoading = true;
				SecondActivityAd.loadAd(MakeAdRequest());
			} else {
				showOfflineAdv();
			}
				
		} else {
			if(canShowAdv()) {
				SecondActivityAd.show();
			} 
		} 
	}
	
	public void showSecondAdv(boolean closeActivity) {
		closeSecondActivity = closeActivity;
		try {
			if (SecondActivityAd.isLoaded() && canShowAdv()) {
				SecondActivityAd.show();
			} else {
				// When leaving and no ad can show, the screen closes at once, and the offline
				// dialog appears only if both the cached and the live check report no network.
				if(closeSecondActivity) {
					hostSecondActivity.finish();
					if(!IsOnline && !isOnline()) {
						showOfflineAdv();
					}
				}  else if(!SecondActivityAd.isLoaded()  && !IsBeenLoading && canShowOfflineAdv()) { 
						if(isOnline()) {
							// isOnline sets WasOffline on a failed check; on recovery lastShow is
							// cleared once, so the next chance can show an ad.
							if(WasOffline) {
								lastShow = 0;
								WasOffline = false;
							}
							IsBeenLoading = true;
							SecondActivityAd.loadAd(MakeAdRequest());
						} else {
							showOfflineAdv();
						}
				} 
			}
		} catch (Exception e) {
			if(closeSecondActivity) {
				hostSecondActivity.finish();
			}
		}
	}
	
	public void showBannerAds(Activity hostActivity) {
		hostBannerActivity = hostActivity;
		AdView mAdView = (AdView) hostBannerActivity.findViewById(R.id.adView);
		// The banner is hidden only when both the cached state and the live check report no
		// network.
		if(IsOnline) {
			mAdView.setVisibility(View.VISIBLE);
			mAdView.loadAd(MakeAdRequest());
		} else {
			if(isOnline()) {
				mAdView.setVisibility(View.VISIBLE);
				mAdView.loadAd(MakeAdRequest());
			} else {
				mAdView.setVisibility(View.GONE);
			}
		}
	}
	// ======= offline dialog ======
	public void extraShowOfflineAdv() {
		// Acts only when offline, or when the cooldown has passed, and also only when now offline
		// or just recovered. Recovery clears WasOffline and reloads the banner on the last banner
		// host.
		if((!IsOnline || canShowOfflineAdv()) && (!isOnline() || WasOffline))						
			try {
				if(!isOnline()) {
					showOfflineAdv();
				} else {
					WasOffline = false;
					showBannerAds(hostBannerActivity);
				}
			} catch (Exception e) {
				
			}
	
	}
	public void showOfflineAdv() {
		// Stamping the timer before launch blocks repeat launches for offlineMinInterval, and
		// OfflineAdDialog stamps it again when closed.
		if(canShowOfflineAdv()) {
			resetOfflineAdTimer();
			Intent subActivity = new Intent(hostMainActivity.getApplicationContext(), OfflineAdDialog.class);
			hostMainActivity.startActivity(subActivity);
		} 
	}
	public void resetOfflineAdTimer() {
		offlineLasShow = System.currentTimeMillis();
	}
	private boolean canShowOfflineAdv() {
		if(System.currentTimeMillis() - offlineLasShow > offlineMinInterval) {
			return true;
		} else {
			return false;
		}
	}
	// ======= helper functions ======
	private boolean isOnline() {   
	    // Defaults to true, so if the check throws, for example before MainInit has stored an
	    // activity, the state is treated as online.
	    boolean results = true;
	    ConnectivityManager cm;
	    NetworkInfo netInfo;
		try {
			cm = (ConnectivityManager) hostMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        IsOnline = true;
		    }
		    else {
		    	IsOnline = false;
		    	// WasOffline stays set until a recovery path in showSecondAdv or
		    	// extraShowOfflineAdv clears it.
		    	WasOffline = true;
		    	results = false;
		    }
		} catch (Exception e) {
			results = true;
			IsOnline = true;
		}
	    
	    return results;
	}
}
