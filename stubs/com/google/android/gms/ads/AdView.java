/*
 * Stand-in for the ad service's banner, which is not rebuilt here: loadAd shows a plain
 * placeholder in its place.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.rgb(224, 224, 224));
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}
