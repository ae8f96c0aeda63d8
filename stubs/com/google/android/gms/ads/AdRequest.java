/*
 * Stand-in for Google's ads SDK, which no registry here serves: a request carries nothing, and
 * Builder().build() makes one. No ad server is asked.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
