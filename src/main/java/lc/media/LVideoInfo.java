/*
 * Wraps native video-info code and passes its reports to a listener on a Looper thread. Native
 * code calls postEventFromNative with the weak reference handed to native_setup. That call posts a
 * Message to EventHandler, which forwards what, arg1, arg2 and obj to OnInfoListener. Events that
 * arrive before a listener is set, or while mNativeContext is zero, are dropped.
 */
package lc.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class LVideoInfo {
	public interface OnInfoListener {
		boolean onInfo(LVideoInfo vi, int what, int info, int codec,
				String filename, String path);
	}

	public static final int VIDEO_UNKNOWN = 0;
	public static final int VIDEO_DURATION = 0x00000001;
	public static final int VIDEO_FORMAT = 0x00000002;
	public static final int VIDEO_CODEC = 0x00000003;
	private static final String TAG = "LVideoInfo";
	
	private int mNativeContext; // accessed by native methods
	private EventHandler mEventHandler;
	private OnInfoListener mOnInfoListener;

	static {
		native_init();
	}

	public LVideoInfo() {
		mNativeContext = 0;
		// natve层通知信息到LVideoInfo的事件处理
		Looper looper;
		// Events are handled on the constructing thread's Looper if it has one, otherwise on the
		// main Looper; with neither, mEventHandler is null and native events are discarded.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		native_setup(new WeakReference<LVideoInfo>(this));
	}

	public native void request(String path);

	public native void start();

	public native void stop();

	private static native final void native_init();

	private native final void native_setup(Object receiver);

	/**
	 * Static so native code needs only the weak reference; once the LVideoInfo is collected, get()
	 * returns null and the event is dropped. obj2 is never forwarded.
	 */
	private static void postEventFromNative(Object videoinfo_ref, int what,
			int arg1, int arg2, Object obj1, Object obj2) {

		LVideoInfo vi = (LVideoInfo) ((WeakReference) videoinfo_ref).get();
		if (vi == null) {
			return;
		}
		if (vi.mEventHandler != null) {
			Message m = vi.mEventHandler.obtainMessage(what, arg1, arg2, obj1);
			vi.mEventHandler.sendMessage(m);
		}
	}
	
	public void setOnInfoListener(OnInfoListener listener){
		mOnInfoListener = listener;
	}

	private class EventHandler extends Handler {
		private LVideoInfo mVideoInfo;

		public EventHandler(LVideoInfo vi, Looper looper) {
			super(looper);
			mVideoInfo = vi;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mVideoInfo.mNativeContext == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}
			Log.i(TAG, "Info (" + msg.what +"," + msg.arg1 + "," + msg.arg2 + ")");
			if(mOnInfoListener!=null){
				// obj1 must be a String or null or the cast throws, and path is always passed as
				// null.
				mOnInfoListener.onInfo(mVideoInfo, msg.what, msg.arg1, msg.arg2, (String)msg.obj, null);
			}
		}
	}

}
