/*
 * Loads the native libraries behind the player, preview and video-info wrappers, loading ffmpeg
 * first in each case and using static flags to skip libraries already loaded. Call the matching
 * init method before the wrapper class is first used, because each wrapper's static initializer
 * calls native_init.
 */
package lc.media;

public class LibraryLoader {

	private static boolean bFFmpegInitialized = false;
	private static boolean bPlayerInitialized = false;
	private static boolean bPreViewInitialized = false;
	private static boolean bVideoInfoInitialized = false;
	
	public static void  initPlayerLibrary(){
		if(!bFFmpegInitialized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitialized = true;
		}
		if(!bPlayerInitialized){
			System.loadLibrary("playercore");
			System.loadLibrary("lmediaplayer_jni");
			bPlayerInitialized = true;
		}
	}
	
	public static void  initPreViewLibrary(){
		if(!bFFmpegInitialized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitialized = true;
		}
		if(!bPreViewInitialized){
			System.loadLibrary("lpreviewpicture_jni");
			bPreViewInitialized = true;
		}
	}
	
	public static void  initVideoInfoLibrary(){
		if(!bFFmpegInitialized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitialized = true;
		}
		if(!bVideoInfoInitialized){
			System.loadLibrary("lvideoinfo_jni");
			bVideoInfoInitialized = true;
		}
	}
}
