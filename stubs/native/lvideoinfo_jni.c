/*
 * Stand-in for the prebuilt liblvideoinfo_jni.so behind lc.media.LVideoInfo. One worker thread
 * per LVideoInfo reads each requested file's duration (ms) and video codec with Debian's
 * libavformat and posts them through LVideoInfo.postEventFromNative. A file that cannot be
 * opened gives no event.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

#define VIDEO_DURATION 1

struct request {
	struct request *next;
	char path[];
};

struct context {
	jobject weak_ref;
	pthread_mutex_t lock;
	pthread_cond_t wake;
	struct request *head, *tail;
	pthread_t thread;
	int running;
};

static JavaVM *vm;
static jclass video_info_class;
static jfieldID native_context;
static jmethodID post_event;
/* mNativeContext holds an index into this table, plus one, since 0 means no native state. */
static struct context **contexts;
static int context_count;
static pthread_mutex_t contexts_lock = PTHREAD_MUTEX_INITIALIZER;

static struct context *get_context(JNIEnv *env, jobject thiz)
{
	int handle = (*env)->GetIntField(env, thiz, native_context);
	pthread_mutex_lock(&contexts_lock);
	struct context *c = contexts[handle - 1];
	pthread_mutex_unlock(&contexts_lock);
	return c;
}

static void probe(JNIEnv *env, struct context *c, const char *path)
{
	AVFormatContext *fmt = NULL;
	if (avformat_open_input(&fmt, path, NULL, NULL) < 0)
		return;
	if (avformat_find_stream_info(fmt, NULL) >= 0 && fmt->duration != AV_NOPTS_VALUE) {
		int stream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
		int codec = stream >= 0 ? fmt->streams[stream]->codecpar->codec_id : 0;
		jstring jpath = (*env)->NewStringUTF(env, path);
		(*env)->CallStaticVoidMethod(env, video_info_class, post_event, c->weak_ref,
				VIDEO_DURATION, (jint) (fmt->duration / 1000), codec, jpath, NULL);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
		(*env)->DeleteLocalRef(env, jpath);
	}
	avformat_close_input(&fmt);
}

static void *work(void *arg)
{
	struct context *c = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	pthread_mutex_lock(&c->lock);
	while (c->running) {
		struct request *r = c->head;
		if (!r) {
			pthread_cond_wait(&c->wake, &c->lock);
			continue;
		}
		c->head = r->next;
		if (!c->head)
			c->tail = NULL;
		pthread_mutex_unlock(&c->lock);
		probe(env, c, r->path);
		free(r);
		pthread_mutex_lock(&c->lock);
	}
	pthread_mutex_unlock(&c->lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_lc_media_LVideoInfo_native_1init(JNIEnv *env, jclass cls)
{
	av_log_set_level(AV_LOG_QUIET);
	(*env)->GetJavaVM(env, &vm);
	video_info_class = (*env)->NewGlobalRef(env, cls);
	native_context = (*env)->GetFieldID(env, cls, "mNativeContext", "I");
	post_event = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
			"(Ljava/lang/Object;IIILjava/lang/Object;Ljava/lang/Object;)V");
}

JNIEXPORT void JNICALL Java_lc_media_LVideoInfo_native_1setup(JNIEnv *env, jobject thiz, jobject weak_ref)
{
	struct context *c = calloc(1, sizeof *c);
	c->weak_ref = (*env)->NewGlobalRef(env, weak_ref);
	pthread_mutex_init(&c->lock, NULL);
	pthread_cond_init(&c->wake, NULL);
	pthread_mutex_lock(&contexts_lock);
	contexts = realloc(contexts, (context_count + 1) * sizeof *contexts);
	contexts[context_count++] = c;
	(*env)->SetIntField(env, thiz, native_context, context_count);
	pthread_mutex_unlock(&contexts_lock);
}

JNIEXPORT void JNICALL Java_lc_media_LVideoInfo_request(JNIEnv *env, jobject thiz, jstring path)
{
	struct context *c = get_context(env, thiz);
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	struct request *r = malloc(sizeof *r + strlen(chars) + 1);
	strcpy(r->path, chars);
	r->next = NULL;
	(*env)->ReleaseStringUTFChars(env, path, chars);
	pthread_mutex_lock(&c->lock);
	if (c->tail)
		c->tail->next = r;
	else
		c->head = r;
	c->tail = r;
	pthread_cond_signal(&c->wake);
	pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_lc_media_LVideoInfo_start(JNIEnv *env, jobject thiz)
{
	struct context *c = get_context(env, thiz);
	pthread_mutex_lock(&c->lock);
	if (!c->running) {
		c->running = 1;
		pthread_create(&c->thread, NULL, work, c);
	}
	pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_lc_media_LVideoInfo_stop(JNIEnv *env, jobject thiz)
{
	struct context *c = get_context(env, thiz);
	pthread_mutex_lock(&c->lock);
	int running = c->running;
	c->running = 0;
	pthread_cond_signal(&c->wake);
	pthread_mutex_unlock(&c->lock);
	if (running)
		pthread_join(c->thread, NULL);
}
