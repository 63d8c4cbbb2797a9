// Stand-in for the ad SDK's InterstitialAd (not the real SDK): loadAd makes an ad ready at once,
// isLoaded says so, and show() uses it up, logging "shown" under the tag "InterstitialAd"
// instead of showing anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) Log.i("InterstitialAd", "shown");
		loaded = false;
	}
}
