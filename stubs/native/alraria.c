/*
 * Stand-in for the native "alraria" engine behind com.alraria.AlraRiaEngine (player) and
 * com.alraria.RTSPUploaderEngine (publisher); the real decoder/renderer engine is not served
 * anywhere. Only the natives those two classes declare.
 * Player: connect runs DESCRIBE and SETUP (interleaved over TCP) on its own thread and reports
 * event 1 with the SDP's a=framesize and AAC rate/channels; play sends PLAY. It decodes nothing:
 * each complete video access unit becomes one plain grey RGB_565 frame of the stream's size, each
 * AAC frame 1024 samples of silent 16-bit PCM in the shared audio memory.
 * Uploader: connect/start run ANNOUNCE, SETUP of track 0 (video) and 1 (audio) interleaved, and
 * RECORD, then report {"EventID":1} (or a failure event); send packs each frame into RTP on the
 * same connection. Frames go out as they come, so the send queues it reports are always empty.
 */
#include "rtsp_conn.h"

#define EV_SUCCESS 1
#define EV_AFTER_TEARDOWN 200
#define EV_DESCRIBE_FAIL -100
#define EV_CONNECTION_INITIALIZE_FAILED -102
#define EV_DISCONNECTED -103
#define EV_NO_MEDIA_SUBSESSION -105
#define EV_ANNOUNCE_FAIL -106

#define GREY_565 0x8410

static JavaVM *vm;

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    return env;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* ======================= player (AlraRiaEngine) ======================= */

typedef struct {
    jobject self;
    jmethodID on_event, on_audio, on_video, on_current;
    unsigned char *audio_mem;
    int audio_cap;
    rtsp_conn c;
    pthread_t thread;
    int thread_started;
    volatile int stop, want_play, paused, want_teardown, playing;
    char url[1024];
    char range[160];
    int video_channel, audio_channel;
    int width, height, rate, channels;
    unsigned char *frame;
    int received, shown;
    unsigned int first_ts, last_ts;
    int have_ts;
    int duration;
    float speed;
    pthread_mutex_t lock;
} engine;

static void player_event(JNIEnv *env, engine *e, int no) {
    (*env)->CallVoidMethod(env, e->self, e->on_event, no, e->width, e->height, e->rate, e->channels);
    check(env);
}

static void player_packet(JNIEnv *env, engine *e, int channel, const unsigned char *p, int len) {
    if (len < 12 || !e->playing || e->paused)
        return;
    if (channel == e->video_channel && (p[1] & 0x80) && e->width > 0 && e->height > 0) {
        unsigned int ts = (unsigned) p[4] << 24 | p[5] << 16 | p[6] << 8 | p[7];
        pthread_mutex_lock(&e->lock);
        if (!e->have_ts) { e->first_ts = ts; e->have_ts = 1; }
        e->last_ts = ts;
        e->received++;
        int size = e->width * e->height * 2;
        if (e->frame == NULL) {
            e->frame = malloc((size_t) size);
            for (int i = 0; i < size; i += 2) { e->frame[i] = GREY_565 & 0xff; e->frame[i + 1] = GREY_565 >> 8; }
        }
        pthread_mutex_unlock(&e->lock);
        jbyteArray frame = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *) e->frame);
        (*env)->CallVoidMethod(env, e->self, e->on_video, frame, e->width, e->height, size);
        check(env);
        (*env)->DeleteLocalRef(env, frame);
        e->shown++;
    } else if (channel == e->audio_channel && len >= 14 && e->audio_mem) {
        int frames = ((p[12] << 8 | p[13]) + 15) / 16;   /* one 16-bit AU header per AAC frame */
        int size = 1024 * (e->channels > 0 ? e->channels : 1) * 2;
        if (size > e->audio_cap) size = e->audio_cap;
        for (int i = 0; i < frames; i++) {
            memset(e->audio_mem, 0, (size_t) size);
            (*env)->CallVoidMethod(env, e->self, e->on_audio, NULL, size);
            check(env);
        }
    }
}

static void parse_media(engine *e, const char *sdp) {
    const char *v = sdp_attr(sdp, "a=framesize:");
    if (v) sscanf(v, "%*d %d-%d", &e->width, &e->height);
    for (const char *p = sdp; (p = strstr(p, "a=rtpmap:")) != NULL; p++) {
        const char *name = strchr(p, ' ');
        if (name && strncasecmp(name + 1, "mpeg4-generic/", 14) == 0) {
            e->channels = 1;
            sscanf(name + 15, "%d/%d", &e->rate, &e->channels);
        }
    }
    const char *r = sdp_attr(sdp, "a=range:npt=");
    const char *dash = r ? strchr(r, '-') : NULL;
    if (dash && isdigit((unsigned char) dash[1]) && e->duration == 0)
        e->duration = atoi(dash + 1);
}

static void *player_run(void *arg) {
    engine *e = arg;
    JNIEnv *env = attach();
    char headers[4096], extra[256], base[1024], turl[1024], *sdp = NULL;
    int setup = 0;

    if (rtsp_parse_url(&e->c, e->url) != 0 || rtsp_open(env, &e->c) != 0) {
        player_event(env, e, EV_CONNECTION_INITIALIZE_FAILED);
        goto out;
    }
    if (rtsp_request(&e->c, "DESCRIBE", e->c.url, "Accept: application/sdp\r\n", headers, sizeof headers, &sdp) != 200
            || sdp == NULL) {
        player_event(env, e, EV_DESCRIBE_FAIL);
        goto out;
    }
    strip_cr(sdp);
    if (!header_value(headers, "Content-Base", base, sizeof base))
        snprintf(base, sizeof base, "%s", e->c.url);
    rtsp_track tracks[RTSP_MAX_TRACKS];
    int n = sdp_tracks(sdp, tracks, RTSP_MAX_TRACKS);
    if (n == 0) {
        player_event(env, e, EV_NO_MEDIA_SUBSESSION);
        goto out;
    }
    parse_media(e, sdp);
    for (int i = 0; i < n; i++) {
        track_url(base, tracks[i].control, turl, sizeof turl);
        snprintf(extra, sizeof extra, "Transport: RTP/AVP/TCP;unicast;interleaved=%d-%d\r\n", 2 * i, 2 * i + 1);
        if (rtsp_request(&e->c, "SETUP", turl, extra, headers, sizeof headers, NULL) != 200) {
            player_event(env, e, EV_CONNECTION_INITIALIZE_FAILED);
            goto out;
        }
        if (strcmp(tracks[i].kind, "video") == 0) e->video_channel = 2 * i;
        if (strcmp(tracks[i].kind, "audio") == 0) e->audio_channel = 2 * i;
    }
    setup = 1;
    player_event(env, e, EV_SUCCESS);

    set_timeout(e->c.fd, 200);
    while (!e->stop) {
        if (e->want_teardown)
            break;
        if (e->want_play) {
            e->want_play = 0;
            snprintf(extra, sizeof extra, "Range: %s\r\nScale: %.1f\r\n", e->range[0] ? e->range : "npt=0.000-", e->speed);
            if (rtsp_send(&e->c, "PLAY", e->c.url, extra, NULL, NULL) != 0)
                break;
            e->playing = 1;
        }
        e->c.patience = 0;
        int rc = fill(&e->c, 1);
        if (rc == -2)
            continue;
        e->c.patience = 50;
        if (rc == 0 && e->c.rbuf[e->c.rpos] == '$') {
            if ((rc = fill(&e->c, 4)) == 0) {
                int len = e->c.rbuf[e->c.rpos + 2] << 8 | e->c.rbuf[e->c.rpos + 3];
                if ((rc = fill(&e->c, 4 + len)) == 0) {
                    player_packet(env, e, e->c.rbuf[e->c.rpos + 1], e->c.rbuf + e->c.rpos + 4, len);
                    e->c.rpos += 4 + len;
                }
            }
        } else if (rc == 0) {
            rc = rtsp_response(&e->c, headers, sizeof headers, NULL) < 0 ? -1 : 0;
        }
        if (rc != 0) {
            if (!e->stop) player_event(env, e, EV_DISCONNECTED);
            setup = 0;
            break;
        }
    }
    if (setup) {
        rtsp_send(&e->c, "TEARDOWN", e->c.url, NULL, NULL, NULL);
        if (e->want_teardown)
            player_event(env, e, EV_AFTER_TEARDOWN);
    }
out:
    free(sdp);
    e->playing = 0;
    rtsp_close(&e->c);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void player_join(engine *e) {
    if (e->thread_started) {
        e->stop = 1;
        pthread_join(e->thread, NULL);
        e->thread_started = 0;
    }
}

#define ENGINE(h) ((engine *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_alraria_AlraRiaEngine_setup(JNIEnv *env, jobject self, jobject audio, jobject video,
        jint session, jboolean engineBuffer, jstring colorSpec) {
    (*env)->GetJavaVM(env, &vm);
    engine *e = calloc(1, sizeof *e);
    e->self = (*env)->NewGlobalRef(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    e->on_event = (*env)->GetMethodID(env, cls, "eventCallback", "(IIIII)V");
    e->on_audio = (*env)->GetMethodID(env, cls, "audioDataCallback", "([BI)V");
    e->on_video = (*env)->GetMethodID(env, cls, "videoDataCallback", "([BIII)V");
    e->on_current = (*env)->GetMethodID(env, cls, "OnCurrentFrame", "([BIII)V");
    if (audio) {
        e->audio_mem = (*env)->GetDirectBufferAddress(env, audio);
        e->audio_cap = (int) (*env)->GetDirectBufferCapacity(env, audio);
    }
    e->c.fd = -1;
    e->video_channel = e->audio_channel = -1;
    e->speed = 1;
    pthread_mutex_init(&e->c.wlock, NULL);
    pthread_mutex_init(&e->lock, NULL);
    return (jlong) (intptr_t) e;
}

/*
 * A new connect replaces any earlier session of the engine. The stand-in always plays interleaved
 * over the RTSP connection, so usingTCP, the mode and the HTTP port change nothing.
 */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_connect(JNIEnv *env, jobject self, jstring url, jboolean tcp,
        jint mode, jint httpPort, jlong handle) {
    engine *e = ENGINE(handle);
    if (e == NULL)
        return;
    player_join(e);
    string_of(env, url, e->url, sizeof e->url);
    e->stop = e->want_play = e->paused = e->want_teardown = e->playing = 0;
    e->received = e->shown = e->have_ts = 0;
    e->width = e->height = e->rate = e->channels = 0;
    e->c.user[0] = e->c.pass[0] = e->c.session[0] = 0;
    free(e->frame);
    e->frame = NULL;
    if (pthread_create(&e->thread, NULL, player_run, e) == 0)
        e->thread_started = 1;
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_teardown(JNIEnv *env, jobject self, jlong handle) {
    if (ENGINE(handle)) ENGINE(handle)->want_teardown = 1;
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_play(JNIEnv *env, jobject self, jlong handle) {
    engine *e = ENGINE(handle);
    e->range[0] = 0;
    e->paused = 0;
    e->want_play = 1;
}

/* PLAY from an absolute time, e.g. 20240101T120000Z. */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_playTime(JNIEnv *env, jobject self, jlong handle, jstring absTime,
        jstring unused) {
    engine *e = ENGINE(handle);
    char t[128];
    snprintf(e->range, sizeof e->range, "clock=%s-", string_of(env, absTime, t, sizeof t));
    e->paused = 0;
    e->want_play = 1;
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_resume(JNIEnv *env, jobject self, jlong handle) {
    ENGINE(handle)->paused = 0;
}

/* Frames that arrive while paused are dropped. */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_pause(JNIEnv *env, jobject self, jlong handle) {
    ENGINE(handle)->paused = 1;
}

/* Hands the last frame shown to OnCurrentFrame; false before the first one. */
JNIEXPORT jboolean JNICALL Java_com_alraria_AlraRiaEngine_requestCurrentFrame(JNIEnv *env, jobject self, jlong handle) {
    engine *e = ENGINE(handle);
    pthread_mutex_lock(&e->lock);
    int size = e->width * e->height * 2;
    jbyteArray frame = NULL;
    if (e->frame && e->shown > 0) {
        frame = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *) e->frame);
    }
    pthread_mutex_unlock(&e->lock);
    if (frame == NULL)
        return JNI_FALSE;
    (*env)->CallVoidMethod(env, e->self, e->on_current, frame, e->width, e->height, e->shown);
    return JNI_TRUE;
}

/* Nothing is cached: frames are handed on as they arrive. */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_setMaxCacheSize(JNIEnv *env, jobject self, jint size, jlong handle) {
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_close(JNIEnv *env, jobject self, jlong handle) {
    if (ENGINE(handle)) player_join(ENGINE(handle));
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_clear(JNIEnv *env, jobject self, jlong handle) {
    engine *e = ENGINE(handle);
    if (e == NULL)
        return;
    player_join(e);
    (*env)->DeleteGlobalRef(env, e->self);
    pthread_mutex_destroy(&e->c.wlock);
    pthread_mutex_destroy(&e->lock);
    free(e->frame);
    free(e);
}

/* Frame numbers need a frame rate the stream does not give; seeking by frame is not supported. */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_seekTo(JNIEnv *env, jobject self, jint frame, jlong handle) {
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_seekByTime(JNIEnv *env, jobject self, jint millis, jlong handle) {
    engine *e = ENGINE(handle);
    snprintf(e->range, sizeof e->range, "npt=%d.%03d-", millis / 1000, millis % 1000);
    e->want_play = 1;
}

JNIEXPORT jint JNICALL Java_com_alraria_AlraRiaEngine_getTotalFrame(JNIEnv *env, jobject self, jlong handle) {
    return ENGINE(handle) ? ENGINE(handle)->received : 0;
}

JNIEXPORT jint JNICALL Java_com_alraria_AlraRiaEngine_getCurrentPosition(JNIEnv *env, jobject self, jlong handle) {
    return ENGINE(handle) ? ENGINE(handle)->shown : 0;
}

JNIEXPORT jint JNICALL Java_com_alraria_AlraRiaEngine_getDuration(JNIEnv *env, jobject self, jlong handle) {
    return ENGINE(handle) ? ENGINE(handle)->duration : 0;
}

/* Microseconds of video played, from the 90 kHz RTP timestamps. */
JNIEXPORT jlong JNICALL Java_com_alraria_AlraRiaEngine_getCurrentTime(JNIEnv *env, jobject self, jlong handle) {
    engine *e = ENGINE(handle);
    if (e == NULL || !e->have_ts)
        return 0;
    return (jlong) (unsigned int) (e->last_ts - e->first_ts) * 1000 / 90;
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_setPlaybackDuration(JNIEnv *env, jobject self, jint seconds, jlong handle) {
    ENGINE(handle)->duration = seconds;
}

/* Sent as the Scale of the next PLAY. */
JNIEXPORT jfloat JNICALL Java_com_alraria_AlraRiaEngine_setPlaybackSpeed(JNIEnv *env, jobject self, jfloat speed, jlong handle) {
    engine *e = ENGINE(handle);
    if (e == NULL)
        return 0;
    e->speed = speed;
    return speed;
}

/* Stepping needs decoded pictures to step through; the stand-in has none. */
JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_forwardSingleStep(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL Java_com_alraria_AlraRiaEngine_backwardSingleStep(JNIEnv *env, jobject self, jlong handle) {
}

/* ======================= uploader (RTSPUploaderEngine) ======================= */

typedef struct {
    jobject self;
    jmethodID on_event;
    rtsp_conn c;
    pthread_t thread;
    int thread_started;
    volatile int stop, recording;
    unsigned short seq[2];
    unsigned int ssrc[2];
} uploader;

#define UPLOADER(h) ((uploader *) (intptr_t) (h))

static const char *UPLOAD_SDP = PUBLISH_SDP("alraria");

/* The string value of "key" in a flat JSON object, with org.json's \/ unescaped. */
static int json_string(const char *json, const char *key, char *out, size_t outsz) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *p = strstr(json, pattern);
    if (p == NULL)
        return 0;
    size_t n = 0;
    for (p += strlen(pattern); *p && *p != '"' && n + 1 < outsz; p++) {
        if (*p == '\\' && p[1]) p++;
        out[n++] = *p;
    }
    out[n] = 0;
    return 1;
}

static long long json_long(const char *json, const char *key) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *p = strstr(json, pattern);
    return p ? atoll(p + strlen(pattern)) : 0;
}

static void uploader_event(JNIEnv *env, uploader *u, int no) {
    char json[64];
    snprintf(json, sizeof json, "{\"EventID\":%d}", no);
    (*env)->CallVoidMethod(env, u->self, u->on_event, (*env)->NewStringUTF(env, json));
    check(env);
}

static void *uploader_run(void *arg) {
    uploader *u = arg;
    JNIEnv *env = attach();
    char headers[4096], extra[256], turl[1024];
    if (rtsp_open(env, &u->c) != 0) {
        uploader_event(env, u, EV_CONNECTION_INITIALIZE_FAILED);
        goto out;
    }
    if (rtsp_send(&u->c, "ANNOUNCE", u->c.url, NULL, "application/sdp", UPLOAD_SDP) != 0
            || rtsp_response(&u->c, headers, sizeof headers, NULL) != 200) {
        uploader_event(env, u, EV_ANNOUNCE_FAIL);
        goto out;
    }
    rtsp_track tracks[RTSP_MAX_TRACKS];
    int n = sdp_tracks(UPLOAD_SDP, tracks, RTSP_MAX_TRACKS);
    for (int i = 0; i < n; i++) {
        track_url(u->c.url, tracks[i].control, turl, sizeof turl);
        snprintf(extra, sizeof extra, "Transport: RTP/AVP/TCP;unicast;interleaved=%d-%d;mode=record\r\n", 2 * i, 2 * i + 1);
        if (rtsp_request(&u->c, "SETUP", turl, extra, headers, sizeof headers, NULL) != 200) {
            uploader_event(env, u, EV_CONNECTION_INITIALIZE_FAILED);
            goto out;
        }
    }
    if (rtsp_request(&u->c, "RECORD", u->c.url, "Range: npt=0.000-\r\n", headers, sizeof headers, NULL) != 200) {
        uploader_event(env, u, EV_CONNECTION_INITIALIZE_FAILED);
        goto out;
    }
    u->recording = 1;
    uploader_event(env, u, EV_SUCCESS);
    /* reads (and drops) what the server sends until stopped or disconnected */
    set_timeout(u->c.fd, 200);
    while (!u->stop) {
        int rc = fill(&u->c, 1);
        if (rc == -2)
            continue;
        if (rc != 0) {
            u->recording = 0;
            if (!u->stop) uploader_event(env, u, EV_DISCONNECTED);
            break;
        }
        u->c.rpos = u->c.rlen = 0;
    }
out:
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_alraria_RTSPUploaderEngine_create(JNIEnv *env, jobject self) {
    (*env)->GetJavaVM(env, &vm);
    uploader *u = calloc(1, sizeof *u);
    u->self = (*env)->NewGlobalRef(env, self);
    u->on_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "OnNativeEvent", "(Ljava/lang/String;)V");
    u->c.fd = -1;
    pthread_mutex_init(&u->c.wlock, NULL);
    struct timeval now;
    gettimeofday(&now, NULL);
    srand((unsigned) (now.tv_usec ^ now.tv_sec ^ (intptr_t) u));
    for (int i = 0; i < 2; i++) {
        u->seq[i] = (unsigned short) rand();
        u->ssrc[i] = (unsigned) rand();
    }
    return (jlong) (intptr_t) u;
}

/* {"USING_TCP":true,"URL":"rtsp://...","MODE":0}; the stand-in always publishes interleaved. */
JNIEXPORT void JNICALL Java_com_alraria_RTSPUploaderEngine_connect(JNIEnv *env, jobject self, jlong handle, jstring data) {
    uploader *u = UPLOADER(handle);
    char json[2048], url[1024];
    string_of(env, data, json, sizeof json);
    if (!json_string(json, "URL", url, sizeof url) || rtsp_parse_url(&u->c, url) != 0)
        u->c.url[0] = 0;
}

JNIEXPORT void JNICALL Java_com_alraria_RTSPUploaderEngine_start(JNIEnv *env, jobject self, jlong handle) {
    uploader *u = UPLOADER(handle);
    if (u->thread_started)
        return;
    if (u->c.url[0] == 0) {
        uploader_event(env, u, EV_CONNECTION_INITIALIZE_FAILED);
        return;
    }
    u->stop = 0;
    if (pthread_create(&u->thread, NULL, uploader_run, u) == 0)
        u->thread_started = 1;
}

/* type is {"TYPE":0|1,"PTS":us,...}: video PTS on the 90 kHz clock, audio on 48 kHz. */
JNIEXPORT void JNICALL Java_com_alraria_RTSPUploaderEngine_send(JNIEnv *env, jobject self, jlong handle, jbyteArray data,
        jstring type) {
    uploader *u = UPLOADER(handle);
    if (!u->recording || data == NULL)
        return;
    char json[256];
    string_of(env, type, json, sizeof json);
    int audio = json_long(json, "TYPE") == 1;
    long long pts = json_long(json, "PTS");
    unsigned int ts = (unsigned int) (audio ? pts * 48 / 1000 : pts * 90 / 1000);
    jsize len = (*env)->GetArrayLength(env, data);
    if (len > 65000)
        return;
    unsigned char *packet = malloc((size_t) len + 16);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t size = rtp_packet(packet, audio, (unsigned char *) bytes, (size_t) len, 1, u->seq[audio]++, ts, u->ssrc[audio]);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    rtsp_write_interleaved(&u->c, audio ? 2 : 0, packet, size);
    free(packet);
}

JNIEXPORT void JNICALL Java_com_alraria_RTSPUploaderEngine_stop(JNIEnv *env, jobject self, jlong handle) {
    uploader *u = UPLOADER(handle);
    if (u->recording)
        rtsp_send(&u->c, "TEARDOWN", u->c.url, NULL, NULL, NULL);
    u->recording = 0;
    u->stop = 1;
    if (u->thread_started) {
        pthread_join(u->thread, NULL);
        u->thread_started = 0;
    }
    rtsp_close(&u->c);
}

JNIEXPORT void JNICALL Java_com_alraria_RTSPUploaderEngine_release(JNIEnv *env, jobject self, jlong handle) {
    uploader *u = UPLOADER(handle);
    Java_com_alraria_RTSPUploaderEngine_stop(env, self, handle);
    (*env)->DeleteGlobalRef(env, u->self);
    pthread_mutex_destroy(&u->c.wlock);
    free(u);
}

JNIEXPORT jstring JNICALL Java_com_alraria_RTSPUploaderEngine_getInfo(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, "{\"videoSendQueueSize\":0,\"audioSendQueueSize\":0}");
}
