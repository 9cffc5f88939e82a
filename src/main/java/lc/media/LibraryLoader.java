package lc.media;

public class LibraryLoader {

	/**
	 * Shared by all three init methods, so whichever runs first loads ffmpeg and the others skip
	 * it.
	 */
	private static boolean bFFmpegInitlized = false;
	private static boolean bPlayerInitlized = false;
	private static boolean bPreViewInitlized = false;
	private static boolean bVideoInfoInitlized = false;
	
	public static void  initPlayerLibrary(){
		if(!bFFmpegInitlized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitlized = true;
		}
		if(!bPlayerInitlized){
			// playercore loads before lmediaplayer_jni, and both are guarded by one flag.
			System.loadLibrary("playercore");
			System.loadLibrary("lmediaplayer_jni");
			bPlayerInitlized = true;
		}
	}
	
	public static void  initPreViewLibrary(){
		if(!bFFmpegInitlized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitlized = true;
		}
		if(!bPreViewInitlized){
			System.loadLibrary("lpreviewpicture_jni");
			bPreViewInitlized = true;
		}
	}
	
	public static void  initVideoInfoLibrary(){
		if(!bFFmpegInitlized){
			System.loadLibrary("ffmpeg");
			bFFmpegInitlized = true;
		}
		if(!bVideoInfoInitlized){
			System.loadLibrary("lvideoinfo_jni");
			bVideoInfoInitlized = true;
		}
	}
}
