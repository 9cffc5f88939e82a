/*
 * Shows video thumbnails in ImageViews: a picture already at picPath is decoded at once, and
 * otherwise a pool task calls pvp.get with both paths and then looks for the picture. One shared
 * instance comes from getInstance, and its constructor starts the single LPreViewPicture that
 * every task uses. loadImage can also put the icon of an installed video app, picked by softType,
 * into soft_iv. A background result reaches a view only through the main-thread handler, and only
 * while the view's tag equals filePath, so callers must tag each ImageView with its filePath.
 */
package com.drarenex.greenteaplayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lc.media.LPreViewPicture;

/**
 * 用于缩略图的加载和缓存
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
    private static ImageLoader mImageLoader = null;
    private LPreViewPicture pvp = null;
    
    /**
     * Builds the instance on the first call; the lock makes concurrent first calls share one
     * object.
     */
    public static ImageLoader getInstance(){
    	synchronized (sInitLock) {
    		if(mImageLoader == null){
    			mImageLoader = new ImageLoader();
    		}
		}
    	return mImageLoader;
    }
    
    private final ThreadFactory sThreadFactoryDisk = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
          return new Thread(r, "ImageLoader:disk:" + mCount.getAndIncrement());
        }};
    /**
     * Six threads, which may exit after 2 s idle once the constructor allows it. Up to 40 tasks
     * wait in the queue. When a 41st arrives while all six threads are busy, the oldest waiting
     * task is dropped, so views reached most recently are served first.
     */
    private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(
	          6,
	          6, 
	          2, TimeUnit.SECONDS,
	          new LinkedBlockingQueue<Runnable>(40), 
	          sThreadFactoryDisk, 
	          new ThreadPoolExecutor.DiscardOldestPolicy());
    
    private ImageLoader() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		mThreadPool.allowCoreThreadTimeOut(true);
    	}
    	
    	if (pvp == null) {
    		pvp = new LPreViewPicture();
    		pvp.start();
    	}
	}
    
    /**
     * Returns early when no application context can be found or when filePath, picPath or iv is
     * null; softType is read only when soft_iv is given.
     */
    public void loadImage(Context context, ImageView iv, String filePath, String picPath, VideoSearch.SoftType softType, ImageView soft_iv) {
    	Context applicationContext = null;
    	if (context != null) {
    		applicationContext = context.getApplicationContext();
    	}else if (iv != null) {
			applicationContext = iv.getContext().getApplicationContext();
		}
    	
        if (null == applicationContext || 
        	null == filePath ||
        	null == picPath ||
        	null == iv) {
          return;
        }
        
        if (soft_iv != null) {
        	String pkg = null;
			switch (softType) {
			case SF_TYPE_QQLIVE:
				pkg = "com.tencent.qqlive";	//腾讯
				break;
			case SF_TYPE_QIYI:
				pkg = "com.qiyi.video";		//奇艺
				break;
			case SF_TYPE_PPTV:
				pkg = "com.pplive.androidphone";
				break;
			case SF_TYPE_YOUKU:
				pkg = "com.youku.phone";	//优酷
				break;
			case SF_TYPE_TUDOU:
				pkg = "com.tudou.android";	//土豆
				break;
			case SF_TYPE_SOUHU:
				pkg = "com.sohu.sohuvideo"; //搜狐
				break;
			default:
				break;
			}
			
			if (pkg != null) {
				Drawable icon = null;
				// An app that is not installed throws NameNotFoundException, which leaves soft_iv
				// as it was.
				try {
					icon = applicationContext.getPackageManager().getApplicationIcon(pkg);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					icon = null;
				}
				
				if (icon != null) {
					soft_iv.setImageDrawable(icon);
				}
			}
		}
        
        File pic = new File(picPath);
        if (pic.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 2 halves each side, so a 640x360 picture decodes as 320x180 with a
			// quarter of the pixels; this decode runs on the calling thread.
			opts.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(pic.getAbsolutePath(), opts);
			iv.setImageBitmap(b);
		}else {
			//m3u8格式的不生成缩略图
			if (!filePath.toLowerCase().endsWith(".m3u8")) {
				//在滑动时会生成好多Task未执行，需要在Task中限制要加载的ImageView
				mThreadPool.execute(new DiskLoader(context, iv, filePath, picPath));
			}
		}
    }
    
    /**
     * Runs on a pool thread; mMainHandler is bound to the main looper, so a task can be built on
     * any thread.
     */
    class DiskLoader implements Runnable{
        private Context context = null;
        private WeakReference<ImageView> iv = null;
        private String filePath = null;
        private String picPath = null;
        private Handler mMainHandler = new Handler(Looper.getMainLooper());
        
        public DiskLoader(Context context, ImageView iv, String filePath, String picPath){
            this.context = context;
            this.iv = new WeakReference<ImageView>(iv);	//防止内存泄露
            this.filePath = filePath;
            this.picPath  = picPath;
        }
        
        @Override
        public void run() {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            pvp.get(filePath, picPath);
            
            final File pic = new File(picPath);
            final ImageView iv2 = iv.get();
            // Skips the view when it has been collected or when its tag no longer names this
            // filePath, as happens when a list row is reused for another video.
            if (iv2 != null && 
            	iv2.getTag() instanceof String &&
            	filePath.equals(iv2.getTag())) {
            	
            	if (pic.exists()) {
	            	// Decoding and setting the bitmap are posted to the main thread, since views
	            	// must be changed there.
	            	mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The row may have been recycled again before this ran.
							if (filePath.equals(iv2.getTag())) {
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 2;
								Bitmap b = BitmapFactory.decodeFile(picPath, opts);
								iv2.setImageBitmap(b);
							}
						}
					});
				}else {
					try {
						// When no picture was produced, the pool thread pauses 15 ms before
						// finishing the task.
						Thread.sleep(15); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
        }
    }

	private static Object sInitLock = new Object();
}
