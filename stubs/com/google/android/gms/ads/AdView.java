/*
 * Stand-in for Google Mobile Ads' AdView: the ad service is not rebuilt here.
 * It is a plain View that loads no ad, so its listener is never told of one
 * and the banner stays hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		// No ad is ever loaded, so the listener is never called.
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
