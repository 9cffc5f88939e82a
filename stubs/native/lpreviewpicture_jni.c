/*
 * Stand-in for the prebuilt liblpreviewpicture_jni.so behind lc.media.LPreViewPicture.
 * get(filename, path) decodes the first video frame of filename with Debian's libavformat and
 * libavcodec, turns it into RGB24 with libswscale and writes it to path as a PNG, returning once
 * the file is there. A file that cannot be decoded writes nothing. get works on the caller's
 * thread, so native_init, native_setup and start have nothing to set up.
 */
#include <jni.h>
#include <stdio.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static void write_png(AVFrame *frame, const char *path)
{
	const AVCodec *png = avcodec_find_encoder(AV_CODEC_ID_PNG);
	AVCodecContext *enc = avcodec_alloc_context3(png);
	AVFrame *rgb = av_frame_alloc();
	AVPacket *pkt = av_packet_alloc();
	struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format,
			frame->width, frame->height, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
	enc->width = rgb->width = frame->width;
	enc->height = rgb->height = frame->height;
	enc->pix_fmt = rgb->format = AV_PIX_FMT_RGB24;
	enc->time_base = (AVRational) {1, 25};
	if (sws && av_frame_get_buffer(rgb, 0) >= 0 && avcodec_open2(enc, png, NULL) >= 0) {
		sws_scale(sws, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height,
				rgb->data, rgb->linesize);
		if (avcodec_send_frame(enc, rgb) >= 0 && avcodec_receive_packet(enc, pkt) >= 0) {
			/* Written aside and renamed, so that a reader never sees half a file. */
			char tmp[4096];
			snprintf(tmp, sizeof tmp, "%s.part", path);
			FILE *f = fopen(tmp, "wb");
			if (f) {
				fwrite(pkt->data, 1, pkt->size, f);
				fclose(f);
				rename(tmp, path);
			}
		}
	}
	sws_freeContext(sws);
	av_packet_free(&pkt);
	av_frame_free(&rgb);
	avcodec_free_context(&enc);
}

static void write_preview(const char *filename, const char *path)
{
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	const AVCodec *codec;
	int stream, got = 0;
	if (avformat_open_input(&fmt, filename, NULL, NULL) < 0)
		goto end;
	if (avformat_find_stream_info(fmt, NULL) >= 0
			&& (stream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) >= 0
			&& (dec = avcodec_alloc_context3(codec))
			&& avcodec_parameters_to_context(dec, fmt->streams[stream]->codecpar) >= 0
			&& avcodec_open2(dec, codec, NULL) >= 0) {
		while (!got && av_read_frame(fmt, pkt) >= 0) {
			if (pkt->stream_index == stream && avcodec_send_packet(dec, pkt) >= 0)
				got = avcodec_receive_frame(dec, frame) >= 0;
			av_packet_unref(pkt);
		}
		/* A decoder that holds frames back gives them up when flushed. */
		if (!got && avcodec_send_packet(dec, NULL) >= 0)
			got = avcodec_receive_frame(dec, frame) >= 0;
		if (got)
			write_png(frame, path);
	}
	avformat_close_input(&fmt);
end:
	avcodec_free_context(&dec);
	av_frame_free(&frame);
	av_packet_free(&pkt);
}

JNIEXPORT void JNICALL Java_lc_media_LPreViewPicture_native_1init(JNIEnv *env, jclass cls)
{
	av_log_set_level(AV_LOG_QUIET);
}

JNIEXPORT void JNICALL Java_lc_media_LPreViewPicture_native_1setup(JNIEnv *env, jobject thiz, jobject weak_ref)
{
}

JNIEXPORT void JNICALL Java_lc_media_LPreViewPicture_start(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_lc_media_LPreViewPicture_get(JNIEnv *env, jobject thiz, jstring jfilename, jstring jpath)
{
	const char *filename = (*env)->GetStringUTFChars(env, jfilename, NULL);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	write_preview(filename, path);
	(*env)->ReleaseStringUTFChars(env, jfilename, filename);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}
