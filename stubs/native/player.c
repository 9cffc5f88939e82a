/*
 * Stand-in for the prebuilt player core, built as libplayercore.so and liblmediaplayer_jni.so.
 * A decoder and renderer is not rebuilt here and no code calls into it: these libraries only
 * load, so that lc.media.LibraryLoader.initPlayerLibrary() works.
 */
