/*
 * Shared by the native stand-ins hivestream_jni.c and alraria.c (included, not built alone):
 * a small RTSP/1.0 client connection over TCP with interleaved RTP, and RTP packet helpers.
 * Host names are looked up first in the file named by the Java setting jdk.net.hosts.file (the
 * same hosts file the Java side uses), then by the system resolver.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <errno.h>
#include <unistd.h>
#include <pthread.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/time.h>

#define RTSP_MAX_TRACKS 2
#define RTSP_READ_MAX (65535 + 4)   /* room for the largest interleaved frame */

typedef struct {
    int fd;
    char host[256];
    int port;
    char url[1024];        /* rtsp://host:port/path, without user info */
    char user[128];
    char pass[128];
    int cseq;
    char session[128];
    unsigned char rbuf[RTSP_READ_MAX];
    int rpos, rlen;        /* bytes read from the socket but not handed out yet */
    int patience;          /* read timeouts waited through before a read gives up */
    pthread_mutex_t wlock; /* one writer at a time on the socket */
} rtsp_conn;

typedef struct {
    char control[256];  /* a=control of each m= section, in SDP order */
    char kind[16];      /* "audio" or "video" */
} rtsp_track;

/* ---- addresses ---- */

static int lookup_hosts_file(JNIEnv *env, const char *host, struct in_addr *out) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, "jdk.net.hosts.file"));
    if (value == NULL)
        return 0;
    const char *path = (*env)->GetStringUTFChars(env, value, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, value, path);
    if (f == NULL)
        return 0;
    char line[512];
    int found = 0;
    while (!found && fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char *save = NULL;
        char *addr = strtok_r(line, " \t\r\n", &save);
        if (addr == NULL)
            continue;
        char *name;
        while ((name = strtok_r(NULL, " \t\r\n", &save)) != NULL) {
            if (strcasecmp(name, host) == 0 && inet_pton(AF_INET, addr, out) == 1) {
                found = 1;
                break;
            }
        }
    }
    fclose(f);
    return found;
}

/* Fills sa with host:port; returns 0 on success. */
static int resolve(JNIEnv *env, const char *host, int port, struct sockaddr_in *sa) {
    memset(sa, 0, sizeof *sa);
    sa->sin_family = AF_INET;
    sa->sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, host, &sa->sin_addr) == 1 || lookup_hosts_file(env, host, &sa->sin_addr))
        return 0;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    if (getaddrinfo(host, NULL, &hints, &res) != 0 || res == NULL)
        return -1;
    sa->sin_addr = ((struct sockaddr_in *) res->ai_addr)->sin_addr;
    freeaddrinfo(res);
    return 0;
}

static void set_timeout(int fd, int millis) {
    struct timeval tv = { millis / 1000, (millis % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* rtsp://[user[:pass]@]host[:port][/path]; user info in the URL wins over what is already set. */
static int rtsp_parse_url(rtsp_conn *c, const char *url) {
    if (strncasecmp(url, "rtsp://", 7) != 0)
        return -1;
    const char *p = url + 7;
    const char *slash = strchr(p, '/');
    const char *at = strchr(p, '@');
    if (at && (!slash || at < slash)) {
        const char *colon = memchr(p, ':', at - p);
        size_t ulen = (colon ? colon : at) - p;
        if (ulen >= sizeof c->user) return -1;
        memcpy(c->user, p, ulen); c->user[ulen] = 0;
        c->pass[0] = 0;
        if (colon) {
            size_t plen = at - colon - 1;
            if (plen >= sizeof c->pass) return -1;
            memcpy(c->pass, colon + 1, plen); c->pass[plen] = 0;
        }
        p = at + 1;
    }
    const char *end = slash ? slash : p + strlen(p);
    const char *colon = memchr(p, ':', end - p);
    size_t hlen = (colon ? colon : end) - p;
    if (hlen == 0 || hlen >= sizeof c->host) return -1;
    memcpy(c->host, p, hlen); c->host[hlen] = 0;
    c->port = colon ? atoi(colon + 1) : 554;
    if (c->port <= 0) c->port = 554;
    snprintf(c->url, sizeof c->url, "rtsp://%s:%d%s", c->host, c->port, slash ? slash : "/");
    return 0;
}

static int rtsp_open(JNIEnv *env, rtsp_conn *c) {
    struct sockaddr_in sa;
    if (resolve(env, c->host, c->port, &sa) != 0)
        return -1;
    c->fd = socket(AF_INET, SOCK_STREAM, 0);
    if (c->fd < 0)
        return -1;
    if (connect(c->fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        close(c->fd);
        c->fd = -1;
        return -1;
    }
    int one = 1;
    setsockopt(c->fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    set_timeout(c->fd, 10000);
    return 0;
}

static void rtsp_close(rtsp_conn *c) {
    if (c->fd >= 0) {
        shutdown(c->fd, SHUT_RDWR);
        close(c->fd);
    }
    c->fd = -1;
    c->rpos = c->rlen = 0;
}

/* ---- writing ---- */

static int write_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

static void base64(const char *in, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t len = strlen(in), i;
    char *o = out;
    for (i = 0; i + 2 < len; i += 3) {
        unsigned v = (unsigned char) in[i] << 16 | (unsigned char) in[i + 1] << 8 | (unsigned char) in[i + 2];
        *o++ = t[v >> 18]; *o++ = t[(v >> 12) & 63]; *o++ = t[(v >> 6) & 63]; *o++ = t[v & 63];
    }
    if (i < len) {
        unsigned v = (unsigned char) in[i] << 16 | (i + 1 < len ? (unsigned char) in[i + 1] << 8 : 0);
        *o++ = t[v >> 18]; *o++ = t[(v >> 12) & 63];
        *o++ = i + 1 < len ? t[(v >> 6) & 63] : '=';
        *o++ = '=';
    }
    *o = 0;
}

/* Sends one request; extra holds further header lines, each ending in \r\n. */
static int rtsp_send(rtsp_conn *c, const char *method, const char *url, const char *extra,
                     const char *content_type, const char *body) {
    char auth[400] = "";
    if (c->user[0]) {
        char plain[260], coded[360];
        snprintf(plain, sizeof plain, "%s:%s", c->user, c->pass);
        base64(plain, coded);
        snprintf(auth, sizeof auth, "Authorization: Basic %s\r\n", coded);
    }
    char session[160] = "";
    if (c->session[0])
        snprintf(session, sizeof session, "Session: %s\r\n", c->session);
    char content[160] = "";
    if (body)
        snprintf(content, sizeof content, "Content-Type: %s\r\nContent-Length: %zu\r\n", content_type, strlen(body));
    size_t size = strlen(url) + 1200 + (extra ? strlen(extra) : 0) + (body ? strlen(body) : 0);
    char *req = malloc(size);
    pthread_mutex_lock(&c->wlock);
    int n = snprintf(req, size, "%s %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: hivestream\r\n%s%s%s%s\r\n%s",
                     method, url, ++c->cseq, auth, session, extra ? extra : "", content, body ? body : "");
    int rc = write_all(c->fd, req, (size_t) n);
    pthread_mutex_unlock(&c->wlock);
    free(req);
    return rc;
}

static int rtsp_write_interleaved(rtsp_conn *c, int channel, const unsigned char *data, size_t len) {
    unsigned char head[4] = { '$', (unsigned char) channel, (unsigned char) (len >> 8), (unsigned char) len };
    pthread_mutex_lock(&c->wlock);
    int rc = write_all(c->fd, head, 4);
    if (rc == 0) rc = write_all(c->fd, data, len);
    pthread_mutex_unlock(&c->wlock);
    return rc;
}

/* ---- reading ---- */

/* Makes at least want bytes available in rbuf; returns 0, or -1 on error/EOF, -2 on timeout. */
static int fill(rtsp_conn *c, int want) {
    if (c->rpos > 0 && c->rlen - c->rpos < want) {
        memmove(c->rbuf, c->rbuf + c->rpos, (size_t) (c->rlen - c->rpos));
        c->rlen -= c->rpos;
        c->rpos = 0;
    }
    int waited = 0;
    while (c->rlen - c->rpos < want) {
        if (c->rlen >= (int) sizeof c->rbuf)
            return -1;
        ssize_t n = recv(c->fd, c->rbuf + c->rlen, sizeof c->rbuf - (size_t) c->rlen, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) {
            if (waited++ < c->patience) continue;
            return -2;
        }
        if (n <= 0) return -1;
        c->rlen += (int) n;
    }
    return 0;
}

static int header_value(const char *headers, const char *name, char *out, size_t outsz) {
    size_t nlen = strlen(name);
    for (const char *p = headers; p && *p; ) {
        if (strncasecmp(p, name, nlen) == 0 && p[nlen] == ':') {
            const char *v = p + nlen + 1;
            while (*v == ' ') v++;
            size_t len = strcspn(v, "\r\n");
            if (len >= outsz) len = outsz - 1;
            memcpy(out, v, len);
            out[len] = 0;
            return 1;
        }
        p = strchr(p, '\n');
        if (p) p++;
    }
    return 0;
}

/*
 * Reads the next response, skipping interleaved frames before it. Returns the status code (or -1)
 * with the header block in headers and the body, if any, in a malloc'd *body.
 */
static int rtsp_response(rtsp_conn *c, char *headers, size_t hsz, char **body) {
    if (body) *body = NULL;
    for (;;) {
        if (fill(c, 1) != 0) return -1;
        if (c->rbuf[c->rpos] == '$') {
            if (fill(c, 4) != 0) return -1;
            int len = c->rbuf[c->rpos + 2] << 8 | c->rbuf[c->rpos + 3];
            if (fill(c, 4 + len) != 0) return -1;
            c->rpos += 4 + len;
            continue;
        }
        break;
    }
    int end = -1;
    for (int want = 4; end < 0; want++) {
        if (fill(c, want) != 0) return -1;
        if (memcmp(c->rbuf + c->rpos + want - 4, "\r\n\r\n", 4) == 0) end = want;
    }
    size_t hlen = (size_t) end < hsz ? (size_t) end : hsz - 1;
    memcpy(headers, c->rbuf + c->rpos, hlen);
    headers[hlen] = 0;
    c->rpos += end;
    int status = -1;
    if (sscanf(headers, "RTSP/1.0 %d", &status) != 1) return -1;
    char value[160];
    if (header_value(headers, "Session", value, sizeof value)) {
        value[strcspn(value, ";")] = 0;
        snprintf(c->session, sizeof c->session, "%s", value);
    }
    int clen = header_value(headers, "Content-Length", value, sizeof value) ? atoi(value) : 0;
    if (clen > 0) {
        if (clen > RTSP_READ_MAX - 1 || fill(c, clen) != 0) return -1;
        if (body) {
            *body = malloc((size_t) clen + 1);
            memcpy(*body, c->rbuf + c->rpos, (size_t) clen);
            (*body)[clen] = 0;
        }
        c->rpos += clen;
    }
    return status;
}

static int rtsp_request(rtsp_conn *c, const char *method, const char *url, const char *extra,
                        char *headers, size_t hsz, char **body) {
    if (rtsp_send(c, method, url, extra, NULL, NULL) != 0) return -1;
    return rtsp_response(c, headers, hsz, body);
}

/* ---- SDP ---- */

/* Drops every \r, so each SDP line ends in \n alone. */
static void strip_cr(char *s) {
    char *o = s;
    for (; *s; s++) if (*s != '\r') *o++ = *s;
    *o = 0;
}

/* Collects the m= sections with their a=control; returns the number found. */
static int sdp_tracks(const char *sdp, rtsp_track *tracks, int max) {
    int n = -1;
    for (const char *p = sdp; p && *p; ) {
        size_t len = strcspn(p, "\r\n");
        if (strncmp(p, "m=", 2) == 0) {
            if (n + 1 >= max) break;
            n++;
            sscanf(p + 2, "%15s", tracks[n].kind);
            tracks[n].control[0] = 0;
        } else if (n >= 0 && strncmp(p, "a=control:", 10) == 0) {
            size_t cl = len - 10 < sizeof tracks[n].control ? len - 10 : sizeof tracks[n].control - 1;
            memcpy(tracks[n].control, p + 10, cl);
            tracks[n].control[cl] = 0;
        }
        p += len;
        while (*p == '\r' || *p == '\n') p++;
    }
    return n + 1;
}

/* Absolute URL of a track control, relative ones joined to base. */
static void track_url(const char *base, const char *control, char *out, size_t outsz) {
    if (strncasecmp(control, "rtsp://", 7) == 0)
        snprintf(out, outsz, "%s", control);
    else if (control[0] == 0 || strcmp(control, "*") == 0)
        snprintf(out, outsz, "%s", base);
    else
        snprintf(out, outsz, "%s%s%s", base, base[strlen(base) - 1] == '/' ? "" : "/", control);
}

/* The fmtp/rtpmap/framesize value of an SDP attribute, e.g. "a=framesize:" */
static const char *sdp_attr(const char *sdp, const char *prefix) {
    for (const char *p = sdp; p && *p; ) {
        if (strncmp(p, prefix, strlen(prefix)) == 0) return p + strlen(prefix);
        p = strchr(p, '\n');
        if (p) p++;
    }
    return NULL;
}

/* ---- RTP ---- */

static void rtp_header(unsigned char *h, int pt, int marker, unsigned short seq, unsigned int ts, unsigned int ssrc) {
    h[0] = 0x80;
    h[1] = (unsigned char) ((marker ? 0x80 : 0) | (pt & 0x7f));
    h[2] = (unsigned char) (seq >> 8); h[3] = (unsigned char) seq;
    h[4] = (unsigned char) (ts >> 24); h[5] = (unsigned char) (ts >> 16);
    h[6] = (unsigned char) (ts >> 8); h[7] = (unsigned char) ts;
    h[8] = (unsigned char) (ssrc >> 24); h[9] = (unsigned char) (ssrc >> 16);
    h[10] = (unsigned char) (ssrc >> 8); h[11] = (unsigned char) ssrc;
}

/*
 * Builds one RTP packet into out (room for len + 16 bytes) and returns its size. Video (PT 97)
 * carries a NAL unit or FU-A fragment as is, marked when it ends an access unit (a whole NAL or
 * the last fragment) and key is set; audio (PT 96) gets the RFC 3640 AU header of one AAC frame.
 */
static size_t rtp_packet(unsigned char *out, int audio, const unsigned char *data, size_t len, int key,
                         unsigned short seq, unsigned int ts, unsigned int ssrc) {
    if (audio) {
        rtp_header(out, 96, key, seq, ts, ssrc);
        out[12] = 0; out[13] = 16;   /* AU-headers-length: 16 bits */
        out[14] = (unsigned char) (len >> 5); out[15] = (unsigned char) ((len & 0x1f) << 3);
        memcpy(out + 16, data, len);
        return len + 16;
    }
    int ends = len < 2 || (data[0] & 0x1f) != 28 || (data[1] & 0x40);
    rtp_header(out, 97, key && ends, seq, ts, ssrc);
    memcpy(out + 12, data, len);
    return len + 12;
}

/* The SDP announced when publishing: video track 0 (PT 97), AAC-LC 48 kHz stereo track 1 (PT 96). */
#define PUBLISH_SDP(name) \
    "v=0\r\n" \
    "o=- 0 0 IN IP4 0.0.0.0\r\n" \
    "s=" name "\r\n" \
    "t=0 0\r\n" \
    "m=video 0 RTP/AVP 97\r\n" \
    "a=rtpmap:97 H264/90000\r\n" \
    "a=fmtp:97 packetization-mode=1\r\n" \
    "a=control:trackID=0\r\n" \
    "m=audio 0 RTP/AVP 96\r\n" \
    "a=rtpmap:96 mpeg4-generic/48000/2\r\n" \
    "a=fmtp:96 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=1190;sizelength=13;indexlength=3;indexdeltalength=3\r\n" \
    "a=control:trackID=1\r\n"

/* A Java string's UTF-8 copy in out (empty for null). */
static char *string_of(JNIEnv *env, jstring s, char *out, size_t outsz) {
    out[0] = 0;
    if (s) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, outsz, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return out;
}
