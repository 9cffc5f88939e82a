/*
 * Stand-in for the prebuilt libffmpeg.so: nothing of its own, it is linked against Debian's
 * FFmpeg libraries (libavformat, libavcodec, libswscale, libavutil), which the JNI stand-ins use.
 */
