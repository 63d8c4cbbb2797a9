// Stand-in for the ad SDK's AdRequest (not the real SDK): a request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
