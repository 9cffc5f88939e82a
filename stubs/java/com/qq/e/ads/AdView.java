package com.qq.e.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view (an ad service, not rebuilt here): an empty view that
 * takes its place in the layout. fetchAd serves no ad.
 */
public class AdView extends View {
	/**
	 * Ignores all three arguments, which the real SDK view uses to ask for its banner.
	 */
	public AdView(Activity activity, AdSize size, String appId, String posId) {
		super(activity);
	}

	public void fetchAd(AdRequest request) {
	}
}
