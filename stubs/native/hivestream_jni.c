/*
 * Stand-in for the native library "hivestream_jni" behind com.quasavo.videostream.common.RtspClient
 * and RtpClient (not served anywhere): a small RTSP client over TCP and a UDP RTP sender, with only
 * the natives those two classes declare.
 * Playing: DESCRIBE, SETUP of each track with interleaved transport (track n on channels 2n, 2n+1),
 * PLAY; afterwards receive() hands back the connection's bytes (interleaved RTP and any replies)
 * and getMedia() the SDP with its lines ended by \n. Publishing: ANNOUNCE of an H.264 + AAC SDP,
 * SETUP of track 0 (video) and track 1 (audio) over UDP, RECORD; the server ports of the two tracks
 * are what getTrack0PortRtsp/getTrack1PortRtsp return and what RtpClient then sends to.
 */
#include "rtsp_conn.h"

#define MODE_NONE 0
#define MODE_PLAY 1
#define MODE_RECORD 2

typedef struct {
    rtsp_conn c;
    int mode;
    char *sdp;
    char track_url[RTSP_MAX_TRACKS][1024];
    int ntracks;
    char server_port[RTSP_MAX_TRACKS][16];
    struct timeval play_start;
} client;

static const char *RECORD_SDP = PUBLISH_SDP("hivestream");

static int open_session(JNIEnv *env, client *cl, jstring url, jstring username, jstring password) {
    char buf[1024];
    rtsp_close(&cl->c);
    cl->c.session[0] = 0;
    cl->mode = MODE_NONE;
    cl->ntracks = 0;
    memset(cl->server_port, 0, sizeof cl->server_port);
    string_of(env, username, cl->c.user, sizeof cl->c.user);
    string_of(env, password, cl->c.pass, sizeof cl->c.pass);
    if (rtsp_parse_url(&cl->c, string_of(env, url, buf, sizeof buf)) != 0)
        return -1;
    return rtsp_open(env, &cl->c);
}

JNIEXPORT jlong JNICALL Java_com_quasavo_videostream_common_RtspClient_createRtspClient(JNIEnv *env, jobject self) {
    client *cl = calloc(1, sizeof *cl);
    cl->c.fd = -1;
    pthread_mutex_init(&cl->c.wlock, NULL);
    return (jlong) (intptr_t) cl;
}

JNIEXPORT jboolean JNICALL Java_com_quasavo_videostream_common_RtspClient_playRtsp(JNIEnv *env, jobject self,
        jlong handle, jstring url, jstring username, jstring password) {
    client *cl = (client *) (intptr_t) handle;
    char headers[4096], extra[256], *body = NULL;
    if (open_session(env, cl, url, username, password) != 0)
        return JNI_FALSE;
    if (rtsp_request(&cl->c, "DESCRIBE", cl->c.url, "Accept: application/sdp\r\n", headers, sizeof headers, &body) != 200
            || body == NULL) {
        free(body);
        return JNI_FALSE;
    }
    free(cl->sdp);
    cl->sdp = body;
    strip_cr(cl->sdp);
    char base[1024];
    if (!header_value(headers, "Content-Base", base, sizeof base))
        snprintf(base, sizeof base, "%s", cl->c.url);
    rtsp_track tracks[RTSP_MAX_TRACKS];
    cl->ntracks = sdp_tracks(cl->sdp, tracks, RTSP_MAX_TRACKS);
    if (cl->ntracks == 0)
        return JNI_FALSE;
    for (int i = 0; i < cl->ntracks; i++) {
        track_url(base, tracks[i].control, cl->track_url[i], sizeof cl->track_url[i]);
        snprintf(extra, sizeof extra, "Transport: RTP/AVP/TCP;unicast;interleaved=%d-%d\r\n", 2 * i, 2 * i + 1);
        if (rtsp_request(&cl->c, "SETUP", cl->track_url[i], extra, headers, sizeof headers, NULL) != 200)
            return JNI_FALSE;
    }
    if (rtsp_request(&cl->c, "PLAY", cl->c.url, "Range: npt=0.000-\r\n", headers, sizeof headers, NULL) != 200)
        return JNI_FALSE;
    gettimeofday(&cl->play_start, NULL);
    cl->mode = MODE_PLAY;
    /* from here on the reader of receive() sees every byte, replies included */
    set_timeout(cl->c.fd, 1000);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_quasavo_videostream_common_RtspClient_recordRtsp(JNIEnv *env, jobject self,
        jlong handle, jstring url, jstring username, jstring password) {
    client *cl = (client *) (intptr_t) handle;
    char headers[4096], value[256];
    if (open_session(env, cl, url, username, password) != 0)
        return JNI_FALSE;
    if (rtsp_send(&cl->c, "ANNOUNCE", cl->c.url, NULL, "application/sdp", RECORD_SDP) != 0
            || rtsp_response(&cl->c, headers, sizeof headers, NULL) != 200)
        return JNI_FALSE;
    rtsp_track tracks[RTSP_MAX_TRACKS];
    cl->ntracks = sdp_tracks(RECORD_SDP, tracks, RTSP_MAX_TRACKS);
    for (int i = 0; i < cl->ntracks; i++) {
        track_url(cl->c.url, tracks[i].control, cl->track_url[i], sizeof cl->track_url[i]);
        if (rtsp_request(&cl->c, "SETUP", cl->track_url[i], "Transport: RTP/AVP;unicast;mode=record\r\n",
                         headers, sizeof headers, NULL) != 200)
            return JNI_FALSE;
        char *port;
        if (!header_value(headers, "Transport", value, sizeof value) || !(port = strstr(value, "server_port=")))
            return JNI_FALSE;
        snprintf(cl->server_port[i], sizeof cl->server_port[i], "%d", atoi(port + 12));
    }
    if (rtsp_request(&cl->c, "RECORD", cl->c.url, "Range: npt=0.000-\r\n", headers, sizeof headers, NULL) != 200)
        return JNI_FALSE;
    cl->mode = MODE_RECORD;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_quasavo_videostream_common_RtspClient_getTrack0PortRtsp(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, ((client *) (intptr_t) handle)->server_port[0]);
}

JNIEXPORT jstring JNICALL Java_com_quasavo_videostream_common_RtspClient_getTrack1PortRtsp(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, ((client *) (intptr_t) handle)->server_port[1]);
}

JNIEXPORT jstring JNICALL Java_com_quasavo_videostream_common_RtspClient_getMediaRtsp(JNIEnv *env, jobject self, jlong handle) {
    client *cl = (client *) (intptr_t) handle;
    return (*env)->NewStringUTF(env, cl->sdp ? cl->sdp : "");
}

/*
 * GET_PARAMETER as keep-alive. With keepalive set the reply is awaited here and must be 200 (the
 * publishing side, where nothing else reads the connection); otherwise the reply arrives through
 * receive() and only the send is checked.
 */
JNIEXPORT jboolean JNICALL Java_com_quasavo_videostream_common_RtspClient_getParameter(JNIEnv *env, jobject self,
        jlong handle, jboolean keepalive) {
    client *cl = (client *) (intptr_t) handle;
    char headers[4096];
    if (cl->c.fd < 0)
        return JNI_FALSE;
    if (keepalive)
        return rtsp_request(&cl->c, "GET_PARAMETER", cl->c.url, NULL, headers, sizeof headers, NULL) == 200;
    return rtsp_send(&cl->c, "GET_PARAMETER", cl->c.url, NULL, NULL, NULL) == 0;
}

/*
 * Keep-alive of a stream with a known length: a PLAY without a range (the reply comes through
 * receive()), and "current-max" in seconds, current being the time played since PLAY and max the
 * end of the SDP's a=range:npt. Empty when the SDP gives no end.
 */
JNIEXPORT jstring JNICALL Java_com_quasavo_videostream_common_RtspClient_doPlay(JNIEnv *env, jobject self, jlong handle) {
    client *cl = (client *) (intptr_t) handle;
    char stamp[64] = "";
    if (cl->mode != MODE_PLAY || rtsp_send(&cl->c, "PLAY", cl->c.url, NULL, NULL, NULL) != 0)
        return (*env)->NewStringUTF(env, stamp);
    const char *range = cl->sdp ? sdp_attr(cl->sdp, "a=range:npt=") : NULL;
    const char *dash = range ? strchr(range, '-') : NULL;
    if (dash && isdigit((unsigned char) dash[1])) {
        struct timeval now;
        gettimeofday(&now, NULL);
        double played = (now.tv_sec - cl->play_start.tv_sec) + (now.tv_usec - cl->play_start.tv_usec) / 1e6;
        snprintf(stamp, sizeof stamp, "%.3f-%.3f", played, atof(dash + 1));
    }
    return (*env)->NewStringUTF(env, stamp);
}

/*
 * The next bytes of the connection: null when it is closed or broken, an empty array when nothing
 * came within a second (so a caller can look at its own state and call again).
 */
JNIEXPORT jbyteArray JNICALL Java_com_quasavo_videostream_common_RtspClient_receive(JNIEnv *env, jobject self, jlong handle) {
    client *cl = (client *) (intptr_t) handle;
    if (cl->c.fd < 0)
        return NULL;
    if (cl->c.rlen - cl->c.rpos == 0) {
        cl->c.rpos = cl->c.rlen = 0;
        int rc = fill(&cl->c, 1);
        if (rc == -2)
            return (*env)->NewByteArray(env, 0);
        if (rc != 0)
            return NULL;
    }
    int len = cl->c.rlen - cl->c.rpos;
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) cl->c.rbuf + cl->c.rpos);
    cl->c.rpos = cl->c.rlen = 0;
    return out;
}

/* TEARDOWN of a playing or publishing session (not awaited), then the connection is closed. */
JNIEXPORT void JNICALL Java_com_quasavo_videostream_common_RtspClient_releaseRtsp(JNIEnv *env, jobject self, jlong handle) {
    client *cl = (client *) (intptr_t) handle;
    if (cl->mode != MODE_NONE && cl->c.fd >= 0)
        rtsp_send(&cl->c, "TEARDOWN", cl->c.url, NULL, NULL, NULL);
    rtsp_close(&cl->c);
    pthread_mutex_destroy(&cl->c.wlock);
    free(cl->sdp);
    free(cl);
}

/* ---- RtpClient ---- */

typedef struct {
    int type;   /* RtpClient.STREAM_TYPE_VIDEO (0) or STREAM_TYPE_AUDIO (1) */
    int fd;
    unsigned short seq;
    unsigned int ssrc;
} sender;

JNIEXPORT jlong JNICALL Java_com_quasavo_videostream_common_RtpClient_createRtpClient(JNIEnv *env, jobject self, jint type) {
    sender *s = calloc(1, sizeof *s);
    struct timeval now;
    gettimeofday(&now, NULL);
    srand((unsigned) (now.tv_usec ^ now.tv_sec ^ (intptr_t) s));
    s->type = type;
    s->fd = -1;
    s->seq = (unsigned short) rand();
    s->ssrc = (unsigned) rand();
    return (jlong) (intptr_t) s;
}

JNIEXPORT jboolean JNICALL Java_com_quasavo_videostream_common_RtpClient_connectRtp(JNIEnv *env, jobject self,
        jlong handle, jstring to, jint port) {
    sender *s = (sender *) (intptr_t) handle;
    char host[256];
    struct sockaddr_in sa;
    if (resolve(env, string_of(env, to, host, sizeof host), port, &sa) != 0)
        return JNI_FALSE;
    if (s->fd < 0)
        s->fd = socket(AF_INET, SOCK_DGRAM, 0);
    return s->fd >= 0 && connect(s->fd, (struct sockaddr *) &sa, sizeof sa) == 0;
}

/* One RTP packet per call: timestamp is already in the track's clock (90 kHz video, 48 kHz audio). */
JNIEXPORT void JNICALL Java_com_quasavo_videostream_common_RtpClient_sendRtp(JNIEnv *env, jobject self,
        jlong handle, jbyteArray buffer, jlong timestamp, jboolean key) {
    sender *s = (sender *) (intptr_t) handle;
    if (s->fd < 0 || buffer == NULL)
        return;
    jsize len = (*env)->GetArrayLength(env, buffer);
    if (len > 65000)
        return;
    unsigned char *packet = malloc((size_t) len + 16);
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t size = rtp_packet(packet, s->type == 1, (unsigned char *) data, (size_t) len, key,
                             s->seq++, (unsigned int) timestamp, s->ssrc);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    send(s->fd, packet, size, MSG_NOSIGNAL);
    free(packet);
}

JNIEXPORT void JNICALL Java_com_quasavo_videostream_common_RtpClient_releaseRtp(JNIEnv *env, jobject self, jlong handle) {
    sender *s = (sender *) (intptr_t) handle;
    if (s->fd >= 0)
        close(s->fd);
    free(s);
}
