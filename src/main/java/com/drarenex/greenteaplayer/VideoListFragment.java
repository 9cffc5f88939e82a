/*
 * Lists video files grouped by directory in a ListView, with a thumbnail, title and duration for
 * each row. The constructor flattens the directory-to-files map into row maps in mFiles. Durations
 * come from an LVideoInfo started in onCreate: getView and the search thread request them, and
 * onInfo writes each result back into both mFilesMap and mFiles. The header button starts a
 * SearchFileThread that rebuilds mFilesMap and hands the new rows to EventHandler on the looper
 * thread. updateFileList narrows the rows to one directory or widens them to all, using the map's
 * key order.
 */
package com.drarenex.greenteaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lc.media.LVideoInfo;
import lc.media.LibraryLoader;

/**
 * The lint check for a valid fragment is suppressed because the only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class VideoListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener, LVideoInfo.OnInfoListener {

	@SuppressWarnings("unused")
	private static final int SEARCH_VIDEO_START = 1;
	/**
	 * Message codes for EventHandler. SEARCH_VIDEO_END is posted by the search thread with its rows
	 * when it finishes; UPDATE_VIDEO_LIST is posted by updateFileList.
	 */
	private static final int SEARCH_VIDEO_END = 2;
	private static final int UPDATE_VIDEO_LIST = 3;
	
	/**
	 * Set in onAttach and told after every completed search.
	 */
	private VideoListChangedListener mCallback = null;
	private Activity mActivity = null;
	private String mTitleName = null;
	/**
	 * Position 0 is the all-directories view, and only that view shows the header search button.
	 */
	private int mPos = 0;
	/**
	 * Keyed by directory absolute path. It is the caller's map object, so the search thread's
	 * rewrite of it is seen by whoever holds it.
	 */
	private Map<String, List<VideoFile>> mFilesMap = null;
	/**
	 * One row per file, with keys TITLE, FILEPATH, PICMD5, INFO and SOFTTYPE. It changes only on the
	 * UI thread, where the list is told of it; every access locks on it.
	 */
	private List<Map<String, Object>> mFiles = null;
	private LVideoInfo vif = null;
	EventHandler mEventHandler = null;
	private LoadingDialog mSearchDialog = null;
	
	/**
	 * Thumbnails are stored here as the path's MD5 hex plus ".png", so the same file always maps
	 * to the same image name.
	 */
	private File mPictureSavePath = null;
	
	private TextView mHeaderTitle = null;
	private Button mHeaderRightBtn = null;
	
    private ListView mVideoListView = null; 
    private VideoListViewAdapter mAdapter = null;
    private SearchFileThread mSearchThread = null;
	
	static{
		// The native libraries are loaded once, when the class loads, before any LVideoInfo is
		// built in the constructor.
		LibraryLoader.initPreViewLibrary();
		LibraryLoader.initVideoInfoLibrary();
	}
	
	public interface VideoListChangedListener {
		public void OnVideoListChanged();
	}  
	
	/**
	 * duration is in milliseconds, and 0 means not yet known.
	 */
	class VideoFile{
		public SearchFile file;
		public int duration;
	}
	
	/**
	 * Rows are built in the map's key order, skipping null lists and null entries.
	 */
	public VideoListFragment(Map<String, List<VideoFile>> filesMap, String titleName, int pos){
		mTitleName = titleName;
		mPos = pos;
		mFilesMap = filesMap;
		mFiles = new ArrayList<Map<String, Object>>();
		Set<String> set = filesMap.keySet();
		for (String key : set) {
			List<VideoFile> templist = filesMap.get(key);
			if (templist == null) {
				continue;
			}
			for (VideoFile tempf : templist) {
				if (tempf == null) {
					continue;
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TITLE", tempf.file.getName());
				map.put("FILEPATH", tempf.file.getAbsolutePath());
				map.put("PICMD5", stringToMD5(tempf.file.getAbsolutePath()));
				// A known duration is shown as hours:minutes:seconds. For example, 3725000 ms
				// gives i=3725, so hour 1, minute 2, second 5, shown as "01:02:05". Hours are not
				// capped at 24.
				if (tempf.duration > 0) {
					int i = tempf.duration / 1000;
					int hour = i / 60 / 60;
					int minute = i / 60 % 60;
					int second = i % 60;
					map.put("INFO", String.format("%02d:%02d:%02d", hour, minute, second));
				} else {
					map.put("INFO", "--:--:--");
				}
				map.put("SOFTTYPE", tempf.file.mSoftType);
				synchronized(mFiles) {
					mFiles.add(map);
				}
			}
		}
		
		// The listener is registered now, but requests are only served after onCreate calls start.
		vif = new LVideoInfo();
		vif.setOnInfoListener(this);
		
		// Events run on the creating thread's looper, falling back to the main looper. With no
		// looper at all, postEvent drops every event.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(looper);
		} else {
			mEventHandler = null;
		}
	}

    public void postEvent(int what, int arg1, int arg2) {
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(what, arg1, arg2, null);
            mEventHandler.sendMessage(m);
        }
    }
    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// obj holds the row list built by the search thread. Replacing the contents keeps the
        	// same mFiles object, which the adapter and the locks rely on.
        	if (msg.what == SEARCH_VIDEO_END) {
        		synchronized(mFiles) {
        			mFiles.clear();
        			mFiles.addAll((List<Map<String, Object>>) msg.obj);
        		}
        		mAdapter.notifyDataSetChanged();
        		if (mCallback != null) {
        			mCallback.OnVideoListChanged();
        		}
        		// Hiding rather than dismissing keeps the dialog built in onAttach reusable for
        		// the next search.
        		if (mSearchDialog.isShowing()) {
        			mSearchDialog.hide();
        		}
        	} else if(msg.what == UPDATE_VIDEO_LIST) {
        		mAdapter.notifyDataSetChanged();
        		// After a filter the first row is checked and scrolled to, but only if there is
        		// one.
        		if (mFiles.size() > 0) {
        			mVideoListView.setItemChecked(0, true);
        			mVideoListView.setSelection(0);
        		}
        	}
        }
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity has to implement the callback, and attaching fails with a
        // ClassCastException otherwise.
        try {
            mCallback = (VideoListChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VideoListChangedListener");
        }
        
        mActivity = activity;
        mPictureSavePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// The header views belong to the activity's layout, so that layout has to contain both ids
		// before the fragment attaches.
		mHeaderTitle = (TextView) activity.findViewById(R.id.header_title);
		mHeaderRightBtn = (Button) activity.findViewById(R.id.header_right_btn);
		mHeaderRightBtn.setOnClickListener(this);
		if (mTitleName != null) {
			mHeaderTitle.setText(mTitleName);
		}
		if (mPos != 0) {
			mHeaderRightBtn.setVisibility(View.INVISIBLE);
		} else {
			mHeaderRightBtn.setVisibility(View.VISIBLE);
		}
		
		// The fragment is the dialog's cancel listener, so cancelling the dialog reaches onCancel
		// and stops the running search.
		mSearchDialog = new LoadingDialog(activity, true, this);
		mSearchDialog.setCanceledOnTouchOutside(false);
    }

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        vif.start();
    } 
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        View rootView = inflater.inflate(R.layout.activity_video_list, null); 
        mVideoListView = (ListView)rootView.findViewById(R.id.video_list_view);
        
        // 加入广告
        RelativeLayout bannerView = (RelativeLayout)rootView.findViewById(R.id.banner_layout);
        // A banner ad is added to the banner layout. The request is only sent after the adapter is
        // set, at fetchAd.
        AdView adview = new AdView(mActivity, AdSize.BANNER, Constants.APPId, "YOUR_POS_ID");
        AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        adview.setLayoutParams(layout);
        bannerView.addView(adview);
        
        // The adapter reads mFiles directly, so getCount and getView always reflect the current
        // rows.
        mAdapter = new VideoListViewAdapter();  
        mVideoListView.setAdapter(mAdapter);
        mVideoListView.setOnItemClickListener(this);
        adview.fetchAd(new AdRequest());  //开始广告请求流程
        return rootView;  
    }  
   
    @Override
    public void onDestroy() {
    	super.onDestroy();
        vif.stop();
        vif = null;
    }
    
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_right_btn:
				// Empties the rows and the visible list before the thread starts; the rows the
				// thread finds replace them when it ends.
				mSearchDialog.show();
				synchronized(mFiles) {
					mFiles.clear();
				}
				mAdapter.notifyDataSetChanged();
				// A new thread is made on each press. onCancel stops only the one stored last.
				mSearchThread = new SearchFileThread(this);
				mSearchThread.start();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Map<String, Object> map = null;
		synchronized(mFiles) {
			// As in getView, the index is checked against the rows under the lock.
			if (position < mFiles.size()) {
				map = mFiles.get(position);
			}
		}
    	if (map != null) {
    		// The player receives the row's absolute path under the "filePath" extra.
    		String filePath = map.get("FILEPATH").toString();
    		Log.v("VideoListFragment", "onItemClick, filePath:"+filePath+", postion:"+position);
	        Intent intent = new Intent(mActivity, PlayerActivity.class);  
	        intent.putExtra("filePath", filePath);
	        startActivity(intent);
    	}
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null if the digest or
	 * encoding is unavailable.
	 */
	public String stringToMD5(String string) {
	    byte[] hash;

	    try {
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	        return null;
	    }

	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        // Single-digit bytes are padded so every byte gives two characters. For example, 0x0a
	        // becomes "0a", not "a".
	        if ((b & 0xFF) < 0x10)
	            hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}

    class VideoListViewAdapter extends BaseAdapter {
  
        public VideoListViewAdapter() {  
        }
		
        @Override  
        public int getCount() {
        	synchronized(mFiles) {
        		return mFiles.size();
        	}
        }  
  
        /**
         * Item and id are unused. onItemClick reads rows straight from mFiles by position.
         */
        @Override  
        public Object getItem(int arg0) {  
            return null;  
        }  
  
        @Override  
        public long getItemId(int arg0) {  
            return 0;  
        }
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  	
        	View view = convertView;
        	
        	if (convertView == null) {
        		view = mActivity.getLayoutInflater().inflate(R.layout.item_video_list, null); 
        	} 
        	// 128 of 255 makes each row's background about half transparent.
        	view.getBackground().setAlpha(128);
        	
        	Map<String, Object> map = null;
        	synchronized(mFiles) {
        		if (position < mFiles.size()) {
        			map = mFiles.get(position);
        		}
        	}
        	if (map != null) {
        		String filePath = (String) map.get("FILEPATH");

        		ImageView imageView = (ImageView)view.findViewById(R.id.listitem_pic);
        		ImageView imageView_app_icon = (ImageView)view.findViewById(R.id.app_icon);
        		imageView.setTag(filePath);
        		// The thumbnail name comes from PICMD5, so it matches the name a row built
        		// anywhere in this class would produce.
        		File picFile = new File(mPictureSavePath, map.get("PICMD5")+".png");
        		
        		// 清除一下原view上缓存的位图数据
        		imageView.setImageDrawable(null);
        		imageView_app_icon.setImageDrawable(null);
        		// The cleared row's image views, the source path, the thumbnail file and the
        		// SOFTTYPE tag are passed to the loader.
        		ImageLoader.getInstance().loadImage(mActivity, imageView, filePath, picFile.getAbsolutePath(), (VideoSearch.SoftType) map.get("SOFTTYPE"), imageView_app_icon);
        		
        		String strInfo = map.get("INFO").toString();
        		
        		TextView textView = (TextView)view.findViewById(R.id.listitem_title);
        		textView.setText(map.get("TITLE").toString());    
        		textView = (TextView)view.findViewById(R.id.listitem_info);
        		textView.setText(strInfo);
        		
        		// A row still without a duration asks for one on every bind until onInfo fills it
        		// in, so scrolling can send the same path more than once.
        		if (strInfo.equals("--:--:--")) {
        			// 排除直播源文件
        			if (!filePath.toLowerCase().endsWith(".m3u8")) {
        				vif.request(filePath);
        			}
        		}
        		
        	}
  
            return view;  
        }  
    }  
    
	@Override
	public void onCancel(DialogInterface dialog) {
		// Does nothing if no search was ever started.
		if (mSearchThread != null) {
			mSearchThread.StopSearch();
		}
	}
    
	@Override
	public boolean onInfo(LVideoInfo vi, int what, int duration, int extraInt, String videopath, String extraStr) {
		// Only duration events are handled, and every event returns false.
		if (what == LVideoInfo.VIDEO_DURATION) {
			Log.v("VideoInfo", "SearchVideos onInfo:"+duration + ", videopath:"+videopath);
			
			synchronized(mFilesMap) {
				Set<String> set = mFilesMap.keySet();
				for (String key : set) {
					List<VideoFile> tempList = mFilesMap.get(key);
					// Within each directory list only the first file with that path is updated,
					// but every directory is scanned.
					for (VideoFile ff : tempList) {
						String filePath = ff.file.getAbsolutePath();
						if (filePath.equals(videopath)) {
							ff.duration = duration;
							break;
						}
					}
				}
			}
			
			// The row's INFO is reformatted the same way as in the constructor, so the row stops
			// asking for its duration in getView.
			synchronized(mFiles) {
				for (Map<String, Object> map : mFiles) {
					String filePath = (String) map.get("FILEPATH");
					if (filePath.equals(videopath)) {
						int i = duration/1000;
						int hour = i / 60 / 60;
						int minute = i / 60 % 60;
						int second = i % 60;
						map.put("INFO", String.format("%02d:%02d:%02d", hour, minute, second));
						break;
					}
				}
			}
			// onInfo runs on the main looper, so the visible rows can be rebound here.
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}
	
	class SearchFileThread extends Thread {

		/**
		 * The thread reads mEventHandler through this reference to post its result.
		 */
		private VideoListFragment mVideoListFragment = null;
		private VideoSearch mVideoSearch = null;
		// onDestroy nulls vif, so the thread keeps the one it was started with.
		private LVideoInfo mVideoInfo = null;
		
		public SearchFileThread(VideoListFragment videoListFragment) {
			mVideoListFragment = videoListFragment;
			mVideoSearch = new VideoSearch();
			mVideoInfo = vif;
		}
		

	    public void StopSearch() {
	    	if (mVideoSearch != null)
	    		mVideoSearch.RequestStop();
	    }
		
	    @Override
	    public void run() {
	        super.run();
	        // Names are matched against these suffixes without regard to case by VideoSearch.
	        List<String> formats = new ArrayList<String>();
	        formats.add(".avi");
	        formats.add(".rm");
	        formats.add(".rmvb");
	        formats.add(".m3u8");
	        formats.add(".mp4");
	        formats.add(".mov");
	        formats.add(".mkv");
	        formats.add(".mpeg");
	        formats.add(".mpe");
	        formats.add(".mpg");
	        formats.add(".vob");
	        formats.add(".f4v");
	        formats.add(".flv");
	        formats.add(".pfv");
	        formats.add(".3gp");
	        formats.add(".ts");
	        formats.add(".wmv");
	        formats.add(".asf");
	        
	        // The scan starts two levels above external storage, or at the root if there is none.
	        // For example, /storage/emulated/0 becomes /storage.
	        File f = Environment.getExternalStorageDirectory();
	        if (f == null) {
	        	f = new File("/");
	        } else {
	        	if (f.getParentFile() != null)
	        		f = f.getParentFile();
	        	if (f.getParentFile() != null)
	        		f = f.getParentFile();
	        }
	        // The storage tree is scanned to depth 11 and /system/ to depth 9. Both scans share
	        // mVideoSearch, so a stop request cuts short whichever is running.
	        Map<String, List<SearchFile>> filesMap = mVideoSearch.SearchVideos(f, formats, 11);
	        Map<String, List<SearchFile>> tempMap = mVideoSearch.SearchVideos(new File("/system/"), formats, 9);
	        if (tempMap != null && tempMap.size() > 0) {
        		// putAll lets a /system/ entry replace a storage entry with the same directory
        		// key.
        		filesMap.putAll(tempMap);
        		tempMap.clear();
	        }
	        
	        Set<String> set = filesMap.keySet();
	        
			// mFilesMap is rebuilt with every duration reset to 0, so earlier durations are
			// discarded until onInfo delivers them again.
			synchronized(mFilesMap) {
    			mFilesMap.clear();
    			set = filesMap.keySet();
    			for (String key : set) {
    				List<VideoFile> fileList = new ArrayList<VideoFile>();
    				List<SearchFile> tempList = filesMap.get(key);
    				for (SearchFile ff : tempList) {
    					Log.v("devlog", "print softtype:"+ff.mSoftType);
    					VideoFile vf = new VideoFile();
    					vf.file = ff;
    					vf.duration = 0;
    					fileList.add(vf);
    				}
    				mFilesMap.put(key, fileList);
    			}
	        }
			
	        // Rows are collected here and handed to the UI thread with SEARCH_VIDEO_END.
	        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
	        
	        set = filesMap.keySet();
	        // 搜索所有的视频文件，并且加入到视频解析中
	        for (String key : set) {	        		
	        	List<SearchFile> tempList = filesMap.get(key);
	        	for (SearchFile tempf : tempList) {
        			String fileName = tempf.getName();
        			String filePath = tempf.getAbsolutePath();
        			String picMD5 = stringToMD5(filePath);
        			Map<String, Object> map = new HashMap<String, Object>();
        			map.put("TITLE", fileName);
        			map.put("FILEPATH", filePath);
	        		map.put("PICMD5", picMD5);
        			map.put("INFO", "--:--:--");
        			map.put("SOFTTYPE", tempf.mSoftType);
        			
        			// 排除直播源文件
        			if (!filePath.toLowerCase().endsWith(".m3u8")) {
        				mVideoInfo.request(filePath);
        			}
	        		
        			files.add(map);
	        	}
	        }

	        // The rows are handed over as the message object, and EventHandler copies them into
	        // mFiles on its own thread.
	        mVideoListFragment.mEventHandler.obtainMessage(SEARCH_VIDEO_END, files).sendToTarget();
	    }
	}


	/**
	 * Position 0 rebuilds rows from every directory. Any other position picks the position-th
	 * directory in the map's key order, counting from 1, so position 2 shows the second key's
	 * files. Both paths keep the durations already stored in mFilesMap.
	 */
	public void updateFileList(int position, String title) {

		synchronized(mFiles) {
			mFiles.clear();
		}
		
		// The search thread rewrites mFilesMap under its lock.
		synchronized(mFilesMap) {
			if(position == 0) {
				synchronized(mFiles) {
					mFiles.clear();
				}

				Set<String> set = mFilesMap.keySet();
				for (String key : set) {
					List<VideoFile> tempList = mFilesMap.get(key);
					for (VideoFile tempf : tempList) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("TITLE", tempf.file.getName());
						map.put("FILEPATH", tempf.file.getAbsolutePath());
						map.put("PICMD5", stringToMD5(tempf.file.getAbsolutePath()));
						if (tempf.duration > 0) {
							int i = tempf.duration / 1000;
							int hour = i / 60 / 60;
							int minute = i / 60 % 60;
							int second = i % 60;
							map.put("INFO",
									String.format("%02d:%02d:%02d", hour, minute, second));
						} else {
							map.put("INFO", "--:--:--");
						}
						map.put("SOFTTYPE", tempf.file.mSoftType);
						synchronized (mFiles) {
							mFiles.add(map);
						}
					}
				}
				mHeaderRightBtn.setVisibility(View.VISIBLE);
		    } else {
		    	int index = 0;
		    	Set<String> set = mFilesMap.keySet();
				for (String path: set) {
					index++;
					// The loop keeps counting after the match. A position past the number of keys
					// leaves the rows empty.
					if (index == position) {
						List<VideoFile> tempList = mFilesMap.get(path);
						for (VideoFile tempf : tempList) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("TITLE", tempf.file.getName());
							map.put("FILEPATH", tempf.file.getAbsolutePath());
							map.put("PICMD5", stringToMD5(tempf.file.getAbsolutePath()));
							if (tempf.duration > 0) {
								int i = tempf.duration / 1000;
								int hour = i / 60 / 60;
								int minute = i / 60 % 60;
								int second = i % 60;
								map.put("INFO",
										String.format("%02d:%02d:%02d", hour, minute, second));
							} else {
								map.put("INFO", "--:--:--");
							}
							map.put("SOFTTYPE", tempf.file.mSoftType);
							synchronized (mFiles) {
								mFiles.add(map);
							}
						}
					}
				}
				mHeaderRightBtn.setVisibility(View.INVISIBLE);
			}
		}
	
		if (title != null) {
			mHeaderTitle.setText(title);
		}

		// The list is refreshed through the handler, which notifies the adapter and checks the
		// first row.
		postEvent(UPDATE_VIDEO_LIST, 0, 0);
	}
}
