/*
 * Hosts the video list as the main content, with a menu fragment in a left sliding drawer, and
 * relays events between the two. A menu selection passes its position and title to the list
 * fragment. When the list reports a change, the menu is rebuilt from mFilesMap, the same map the
 * list fragment was given in its constructor.
 */
package com.drarenex.greenteaplayer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.drarenex.slidingmenu.SlidingMenu;
import com.drarenex.slidingmenu.app.SlidingFragmentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends SlidingFragmentActivity implements MenuFragment.SLMenuListOnItemClickListener, VideoListFragment.VideoListChangedListener {
	private SlidingMenu mSlidingMenu;
	private MenuFragment mMenuFragment;
	private VideoListFragment mVideoListFragment;
	/**
	 * Created in the constructor so that the map exists before onCreate hands it to the list
	 * fragment.
	 */
	private Map<String, List<VideoListFragment.VideoFile>> mFilesMap = null;
	
	public MainActivity() {
		mFilesMap = new HashMap<String, List<VideoListFragment.VideoFile>>();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fragments are built anew below around this activity's map, so the saved ones are
		// not restored: VideoListFragment takes its map in its constructor.
		super.onCreate(null);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The custom title must be requested before setContentView, and its layout set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.frame_content);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_video_list);
		
		setBehindContentView(R.layout.frame_left_menu);
		mSlidingMenu = this.getSlidingMenu();
		mSlidingMenu.setMode(0);
		mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(1);
		
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		mMenuFragment = new MenuFragment();
		transaction.replace(R.id.left_menu, mMenuFragment);
		// The list starts at position 0 with this title, the same pair that selectItem later
		// forwards.
		mVideoListFragment = new VideoListFragment(mFilesMap, "所有视频", 0);
		transaction.replace(R.id.content, mVideoListFragment);
		
		// commit only schedules the transaction, so both fragments are attached after onCreate
		// returns.
		transaction.commit();
	}

	@Override
	public void selectItem(int position, String title) {
		mVideoListFragment.updateFileList(position, title);
	}

	@Override
	public void OnVideoListChanged() {
		mMenuFragment.updateItems(mFilesMap);
	}
}
