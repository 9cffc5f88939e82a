/*
 * Thin Java handle on native preview code: the static initializer runs native_init when the class
 * loads, and each constructor passes native_setup a weak reference to the new object.
 */
package lc.media;

import java.lang.ref.WeakReference;

public class LPreViewPicture {
	private int mNativeContext; // accessed by native methods

	static {
		native_init();
	}

	public LPreViewPicture() {
		mNativeContext = 0;
		native_setup(new WeakReference<LPreViewPicture>(this));
	}

	public native void request(String filename, String path);

	public native void get(String filename, String path);

	public native void start();

	public native void stop();

	private static native final void native_init();

	private native final void native_setup(Object receiver);
}
