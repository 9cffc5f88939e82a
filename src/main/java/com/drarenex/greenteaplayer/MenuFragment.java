/*
 * Lists the scanned folders in the sliding menu: row 0 totals every video, and each later row
 * gives one folder's last path segment and its video count. onAttach takes the host activity as
 * the click callback and builds a SimpleAdapter over mItems. updateItems refills that same list
 * for each scan result and notifies the adapter. A row click reports its position and title to the
 * host and then slides the content back over the menu, so the host must both implement
 * SLMenuListOnItemClickListener and be a SlidingFragmentActivity.
 */
package com.drarenex.greenteaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drarenex.slidingmenu.app.SlidingFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The folder menu: all videos first, then one entry per key of the files map, in the map's own
 * order, which is the order VideoListFragment.updateFileList counts positions in.
 */
public class MenuFragment extends ListFragment {
	private SLMenuListOnItemClickListener mCallback = null;
	private String mAllTitle = null;
	/**
	 * One entry per menu row, with keys TITLE and COUNT.
	 */
	private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	/**
	 * Reads mItems itself, so updateItems must refill that list in place and never replace it.
	 */
	private SimpleAdapter mAdapter = null;

	public interface SLMenuListOnItemClickListener {
		public void selectItem(int position, String title);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (SLMenuListOnItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SLMenuListOnItemClickListener");
		}

		mAllTitle = activity.getResources().getStringArray(R.array.nav_drawer_items)[0];
		mAdapter = new SimpleAdapter(activity, mItems, R.layout.menu_list_item,
				new String[] {"TITLE", "COUNT"}, new int[] {R.id.title, android.R.id.text1});
		// An empty map leaves a single row, the total with a count of 0, until a scan result
		// arrives.
		updateItems(new HashMap<String, List<VideoListFragment.VideoFile>>());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment binds the adapter once the inflated layout's list is in place, and that
		// list must have the id android.R.id.list.
		setListAdapter(mAdapter);
		return inflater.inflate(R.layout.fragment_menu, null);
	}

	/**
	 * Rebuilds the entries from filesMap. Each folder shows its last path segment and its number
	 * of videos; the first entry shows the total.
	 */
	public void updateItems(Map<String, List<VideoListFragment.VideoFile>> filesMap) {
		mItems.clear();
		int total = 0;
		Set<String> set = filesMap.keySet();
		for (String key : set) {
			int count = filesMap.get(key).size();
			mItems.add(newItem(new File(key).getName(), count));
			total += count;
		}
		// Adding the total last shifts every folder one row down: with camera holding 2 and movies
		// 1, in that key order, the rows read all 3, camera 2, movies 1.
		mItems.add(0, newItem(mAllTitle, total));
		mAdapter.notifyDataSetChanged();
	}

	private Map<String, Object> newItem(String title, int count) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TITLE", title);
		map.put("COUNT", count);
		return map;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mCallback.selectItem(position, (String) mItems.get(position).get("TITLE"));
		((SlidingFragmentActivity) getActivity()).getSlidingMenu().showContent();
	}
}
