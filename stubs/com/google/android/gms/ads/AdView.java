/*
 * Stand-in for Google's ads SDK, which no registry here serves: a view that the layout inflates
 * and that, once loadAd is called, shows a plain banner with the word "Ad" in place of an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores the request, unlike the SDK, which sends it to fetch an ad.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}
