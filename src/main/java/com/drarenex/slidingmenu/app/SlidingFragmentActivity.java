/*
 * Makes a SlidingMenu the activity's real content view. The layout given to setContentView becomes
 * its content, and the one given to setBehindContentView becomes its menu. onCreate must run
 * before either call, since it creates the SlidingMenu they fill, and getSlidingMenu hands it out
 * for configuring.
 */
package com.drarenex.slidingmenu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drarenex.slidingmenu.SlidingMenu;

/**
 * A FragmentActivity whose content lies above a sliding menu. Both fill the window's content
 * area, so a custom title bar stays above them.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
		super.setContentView(mSlidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
