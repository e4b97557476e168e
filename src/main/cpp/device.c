/*
 * native-lib, device part: the link to the laser engraver over TCP, the listeners the screens
 * register, and the engraving file (carve) with its upload and its time estimate.
 *
 * Link: one TCP connection to <ip>:DEV_PORT. Every frame, both ways, is
 *   u32 length | u16 code | body            (little endian; length counts code and body)
 * A request's code is the MAC_ONLINE_OPS op (or an UPLOAD_* code); the engraver answers with
 * records (STAT, POS, ...) and always ends with END (or ERROR). Request bodies:
 *   29, 30, 40: the 160-byte block of 20 int64 the screen packs;  108, 109: u8 first, u8 last;
 *   others: u8 index (byte 0 of the screen's buffer, read unsigned).
 * Callbacks run on the Java thread that asked, after the reply is read and every lock is free.
 * Without a link an operation makes no callback; an I/O error drops the link.
 * connect/disconnect are counted, so an older disconnect never closes a newer screen's link.
 *
 * Engraving file (carve_output.out, also the upload's data): a 64-byte header
 *   "LCV1", u16 w, u16 h (dots), f64 pitch mm, i32 speed mm/s, f64 power %, u8 coordinate type,
 *   u8 location type, u16 0, 4 x (i32 speed, f32 inter)
 * then w*h laser levels (0 off .. 255 full, 255 - gray), top row first. The picture keeps its
 * physical size (pixels at the file's DPI, 96 when it gives none) and is sampled every pitch mm.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define DEV_PORT 6600
#define CHUNK 4096

enum { REC_END = 0, REC_STAT = 1, REC_POS = 39, REC_KEYSPEED = 102, REC_MECH = 103, REC_NAME = 104,
       REC_COUNT = 108, REC_TIME = 109, REC_PREVIEW = 110, REC_SELECT = 112, REC_ERROR = 0xffff };
enum { OP_UPLOAD_BEGIN = 200, OP_UPLOAD_DATA = 201, OP_UPLOAD_END = 202 };
enum { L_ONLINE, L_CONNECT, L_STAT, L_DL, L_TIME, L_KINDS };

static pthread_mutex_t io_lock = PTHREAD_MUTEX_INITIALIZER;    /* the socket and its users */
static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER; /* listeners and settings */
static int sock = -1, users = 0;
static jobject listeners[L_KINDS];
static char file_name[64] = "", main_path[1024] = "";
static int file_sum = 0, speed = 400, coor_type = 1, location_type = 0;
static double power = 30;
static int inter_speed[4] = {300, 400, 500, 600};
static float inter_val[4] = {0, -0.02f, -0.05f, -0.1f};

static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }
static void put64(unsigned char *p, uint64_t v) { put32(p, (uint32_t) v); put32(p + 4, (uint32_t) (v >> 32)); }
static void putd(unsigned char *p, double d) { uint64_t v; memcpy(&v, &d, 8); put64(p, v); }
static void putf(unsigned char *p, float f) { uint32_t v; memcpy(&v, &f, 4); put32(p, v); }
static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static double rdd(const unsigned char *p) {
    uint64_t v = rd32(p) | (uint64_t) rd32(p + 4) << 32;
    double d;
    memcpy(&d, &v, 8);
    return d;
}

static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* mkdir -p of the directory that holds path */
static void make_parent(const char *path) {
    char *d = strdup(path);
    for (char *p = d + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(d, 0777);
        *p = '/';
    }
    free(d);
}

/* ---------- listeners ---------- */

static jboolean set_listener(JNIEnv *env, int kind, jobject obj) {
    pthread_mutex_lock(&state_lock);
    if (listeners[kind]) (*env)->DeleteGlobalRef(env, listeners[kind]);
    listeners[kind] = (*env)->NewGlobalRef(env, obj);
    pthread_mutex_unlock(&state_lock);
    return JNI_TRUE;
}

/* only the object that registered last may unregister */
static jboolean clear_listener(JNIEnv *env, int kind, jobject obj) {
    jboolean done = JNI_FALSE;
    pthread_mutex_lock(&state_lock);
    if (listeners[kind] && (*env)->IsSameObject(env, listeners[kind], obj)) {
        (*env)->DeleteGlobalRef(env, listeners[kind]);
        listeners[kind] = NULL;
        done = JNI_TRUE;
    }
    pthread_mutex_unlock(&state_lock);
    return done;
}

/* Calls a void method of the listener of that kind, found through the object's own class.
 * Returns 0 when a Java exception is pending (the caller stops and lets it propagate). */
static int call(JNIEnv *env, int kind, const char *name, const char *sig, ...) {
    pthread_mutex_lock(&state_lock);
    jobject obj = listeners[kind] ? (*env)->NewLocalRef(env, listeners[kind]) : NULL;
    pthread_mutex_unlock(&state_lock);
    if (!obj) return 1;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (!m) {
        (*env)->ExceptionClear(env);
    } else {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, obj, m, ap);
        va_end(ap);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, obj);
    return !(*env)->ExceptionCheck(env);
}

/* ---------- the link ---------- */

typedef struct { int code; uint32_t len; unsigned char *body; } record;
typedef struct { int n, cap; record *r; } reply;

static void drop_link(void) {
    if (sock >= 0) close(sock);
    sock = -1;
}

static int send_all(const unsigned char *p, size_t n) {
    while (n > 0) {
        ssize_t k = send(sock, p, n, MSG_NOSIGNAL);
        if (k <= 0) return 0;
        p += k;
        n -= k;
    }
    return 1;
}

static int recv_all(unsigned char *p, size_t n) {
    while (n > 0) {
        ssize_t k = recv(sock, p, n, 0);
        if (k <= 0) return 0;
        p += k;
        n -= k;
    }
    return 1;
}

static void free_reply(reply *r) {
    for (int i = 0; i < r->n; i++) free(r->r[i].body);
    free(r->r);
    r->n = r->cap = 0;
    r->r = NULL;
}

/* Sends one request and reads records up to END or ERROR. Returns 1 for END, 0 for ERROR,
 * -1 without a link or on an I/O error (which drops the link). */
static int transact(int code, const unsigned char *body, size_t len, reply *out) {
    *out = (reply) {0, 0, NULL};
    int result = -1;
    pthread_mutex_lock(&io_lock);
    if (sock < 0) goto done;
    unsigned char head[6];
    put32(head, (uint32_t) len + 2);
    put16(head + 4, code);
    if (!send_all(head, 6) || (len && !send_all(body, len))) goto fail;
    for (;;) {
        if (!recv_all(head, 6)) goto fail;
        uint32_t n = rd32(head) - 2;
        int rc = rd16(head + 4);
        if (rd32(head) < 2 || n > (64u << 20)) goto fail;
        unsigned char *b = malloc(n ? n : 1);
        if (!b || !recv_all(b, n)) { free(b); goto fail; }
        if (rc == REC_END || rc == REC_ERROR) {
            free(b);
            result = rc == REC_END;
            goto done;
        }
        if (out->n == out->cap) {
            record *g = realloc(out->r, (out->cap * 2 + 16) * sizeof *g);
            if (!g) { free(b); goto fail; }
            out->r = g;
            out->cap = out->cap * 2 + 16;
        }
        out->r[out->n++] = (record) {rc, n, b};
    }
fail:
    drop_link();
    free_reply(out);
done:
    pthread_mutex_unlock(&io_lock);
    return result;
}

static int open_link(const char *ip) {
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(DEV_PORT)};
    if (inet_pton(AF_INET, ip, &a.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int err = 0;
    socklen_t el = sizeof err;
    if (connect(fd, (struct sockaddr *) &a, sizeof a) < 0) {
        struct pollfd p = {fd, POLLOUT, 0};
        if (errno != EINPROGRESS || poll(&p, 1, 3000) != 1 ||
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) < 0 || err) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    struct timeval tv = {5, 0};
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd;
}

/* ---------- pictures ---------- */

/* Reads a BMP (1/4/8/16/24/32 bits, uncompressed or bit fields) as gray, top row first. */
static unsigned char *read_gray(const char *path, int *w, int *h, long *ppm) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = len > 54 ? malloc(len) : NULL, *g = NULL;
    if (!b || fread(b, 1, len, f) != (size_t) len) goto out;
    uint32_t off = rd32(b + 10), hs = rd32(b + 14), comp = rd32(b + 30);
    int bits = rd16(b + 28);
    int32_t ww = (int32_t) rd32(b + 18), hh = (int32_t) rd32(b + 22);
    if (b[0] != 'B' || b[1] != 'M' || hs < 40 || ww <= 0 || hh == 0 || (comp != 0 && comp != 3)) goto out;
    int top_down = hh < 0;
    if (top_down) hh = -hh;
    uint32_t mask[3] = {0xff0000, 0xff00, 0xff};
    if (bits == 16) mask[0] = 0x7c00, mask[1] = 0x3e0, mask[2] = 0x1f;
    if (comp == 3) for (int i = 0; i < 3; i++) mask[i] = rd32(b + 54 + 4 * i); /* after or inside the header */
    size_t stride = ((size_t) ww * bits + 31) / 32 * 4;
    if (off + stride * hh > (size_t) len || (bits != 1 && bits != 4 && bits != 8 && bits != 16 && bits != 24 && bits != 32)) goto out;
    const unsigned char *pal = b + 14 + hs;
    g = malloc((size_t) ww * hh);
    for (int y = 0; y < hh; y++) {
        const unsigned char *row = b + off + stride * (top_down ? y : hh - 1 - y);
        for (int x = 0; x < ww; x++) {
            int r, gg, bl;
            if (bits <= 8) {
                int idx = bits == 8 ? row[x] : bits == 4 ? row[x / 2] >> (x % 2 ? 0 : 4) & 15 : row[x / 8] >> (7 - x % 8) & 1;
                const unsigned char *c = pal + 4 * idx;
                r = gg = bl = 0;
                if (c + 3 <= b + len) r = c[2], gg = c[1], bl = c[0];
            } else if (bits == 24) {
                r = row[3 * x + 2], gg = row[3 * x + 1], bl = row[3 * x];
            } else {
                uint32_t v = bits == 16 ? rd16(row + 2 * x) : rd32(row + 4 * x);
                int c[3];
                for (int i = 0; i < 3; i++) {
                    uint32_t m = mask[i];
                    int sh = 0;
                    while (m && !(m >> sh & 1)) sh++;
                    uint32_t max = m ? m >> sh : 1;
                    c[i] = m ? (int) ((uint64_t) ((v & m) >> sh) * 255 / max) : 255;
                }
                r = c[0], gg = c[1], bl = c[2];
            }
            g[(size_t) y * ww + x] = (299 * r + 587 * gg + 114 * bl + 500) / 1000;
        }
    }
    *w = ww;
    *h = hh;
    *ppm = (int32_t) rd32(b + 38);
out:
    free(b);
    fclose(f);
    return g;
}

/* 24-bit bottom-up BMP of a gray picture */
static int write_gray_bmp(const char *path, int w, int h, const unsigned char *g) {
    size_t stride = ((size_t) w * 3 + 3) / 4 * 4, size = 54 + stride * h;
    unsigned char *b = calloc(1, size);
    if (!b) return 0;
    b[0] = 'B', b[1] = 'M';
    put32(b + 2, size), put32(b + 10, 54), put32(b + 14, 40), put32(b + 18, w), put32(b + 22, h);
    put16(b + 26, 1), put16(b + 28, 24), put32(b + 34, stride * h), put32(b + 38, 3780), put32(b + 42, 3780);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            memset(b + 54 + stride * (h - 1 - y) + 3 * x, g[(size_t) y * w + x], 3);
    make_parent(path);
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(b, 1, size, f) == size;
    if (f) ok = !fclose(f) && ok;
    free(b);
    return ok;
}

/* The engraving file of a picture sampled every pitch mm (pitch <= 0: one dot per pixel),
 * with the settings the screens set. Returns its bytes (64-byte header + levels) or NULL. */
static unsigned char *carve(const char *src, double pitch, size_t *size) {
    int w, h;
    long ppm;
    unsigned char *g = read_gray(src, &w, &h, &ppm);
    if (!g) return NULL;
    long dpi = (long) (ppm * 0.0254 + 0.5);
    double mm_per_px = 25.4 / (dpi > 1 ? dpi : 96);
    if (pitch <= 0) pitch = mm_per_px;
    int nw = (int) (w * mm_per_px / pitch + 0.5), nh = (int) (h * mm_per_px / pitch + 0.5);
    nw = nw < 1 ? 1 : nw > 65535 ? 65535 : nw;
    nh = nh < 1 ? 1 : nh > 65535 ? 65535 : nh;
    *size = 64 + (size_t) nw * nh;
    unsigned char *c = calloc(1, *size);
    if (c) {
        memcpy(c, "LCV1", 4);
        put16(c + 4, nw), put16(c + 6, nh), putd(c + 8, pitch);
        pthread_mutex_lock(&state_lock);
        put32(c + 16, speed), putd(c + 20, power), c[28] = coor_type, c[29] = location_type;
        for (int i = 0; i < 4; i++) put32(c + 32 + 8 * i, inter_speed[i]), putf(c + 36 + 8 * i, inter_val[i]);
        pthread_mutex_unlock(&state_lock);
        for (int y = 0; y < nh; y++)
            for (int x = 0; x < nw; x++)
                c[64 + (size_t) y * nw + x] = 255 - g[(size_t) ((y + 0.5) * h / nh) * w + (size_t) ((x + 0.5) * w / nw)];
    }
    free(g);
    return c;
}

static int write_file(const char *path, const unsigned char *b, size_t n) {
    make_parent(path);
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(b, 1, n, f) == n;
    if (f) ok = !fclose(f) && ok;
    return ok;
}

/* ---------- time estimate ----------
 * The machine's parameters count motor pulses: speed_rate is pulses per mm, the minimum
 * speeds pulses/s, the accelerations pulses/s^2, the acc_accelerations (jerk) pulses/s^3.
 * A scan line runs from its first to its last lit dot: it speeds up from the axis' minimum
 * speed to the job speed with jerk-limited (S-curve) ramps and slows down the same way; a
 * line too short for the full speed peaks lower. The head steps in Y between scanned lines
 * at min_acc. Machine type 0 scans both ways; other types scan one way and run each line back.
 * The stand-in engraver times a job with the same model. */
typedef struct { double vx0, vy0, ax, ay, jx, jy, amin; int type; } mech;

/* time and distance to speed up by dv from v0 */
static double ramp_time(double dv, double a, double j) {
    if (dv <= 0) return 0;
    if (j <= 0) return dv / a;
    return dv <= a * a / j ? 2 * sqrt(dv / j) : dv / a + a / j;
}

static double move_time(double len, double v0, double v, double a, double j) {
    if (len <= 0) return 0;
    if (a <= 0 || v <= v0) return len / v;
    double t = ramp_time(v - v0, a, j), d = (v0 + v) * t;  /* both ramps */
    if (d <= len) return 2 * t + (len - d) / v;
    double lo = v0, hi = v;
    for (int i = 0; i < 50; i++) {
        double m = (lo + hi) / 2;
        if ((v0 + m) * ramp_time(m - v0, a, j) < len) lo = m; else hi = m;
    }
    return 2 * ramp_time(lo - v0, a, j);
}

static double raster_time(const unsigned char *lv, int w, int h, double pitch, double v, const mech *m) {
    double t = 0;
    int last = -1;
    for (int y = 0; y < h; y++) {
        const unsigned char *row = lv + (size_t) y * w;
        int a = 0, b = w - 1;
        while (a < w && !row[a]) a++;
        if (a == w) continue;
        while (!row[b]) b--;
        double len = (b - a + 1) * pitch, line = move_time(len, m->vx0, v, m->ax, m->jx);
        t += m->type ? 2 * line : line;
        if (last >= 0) t += move_time((y - last) * pitch, m->vy0, v, m->amin, 0);
        last = y;
    }
    return t;
}

/* ---------- JNI: JniBmpHelper ---------- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_com_ralrizo_laser_helper_JniBmpHelper_##name

FN(jboolean, nativeInitEnv)(JNIEnv *env, jobject o) { return JNI_TRUE; }

FN(jboolean, nativeDestroyEnv)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&io_lock);
    drop_link();
    users = 0;
    pthread_mutex_unlock(&io_lock);
    return JNI_TRUE;
}

FN(jboolean, nativeConnect)(JNIEnv *env, jobject o, jstring ip) {
    char *s = cstr(env, ip);
    int fd = s ? open_link(s) : -1;
    free(s);
    pthread_mutex_lock(&io_lock);
    drop_link();
    if (fd >= 0) {
        sock = fd;
        users++;
    } else {
        users = 0; /* no link, so no one uses it */
    }
    pthread_mutex_unlock(&io_lock);
    return fd >= 0;
}

FN(jboolean, nativeDisconnect)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&io_lock);
    if (users > 0) users--;
    if (users == 0) drop_link();
    pthread_mutex_unlock(&io_lock);
    return JNI_TRUE;
}

/* trans and needrd are not used: every op is answered, and answers come through callbacks */
FN(void, nativeOnlineOperate)(JNIEnv *env, jobject o, jbyte trans, jlong op, jbyteArray buf, jlong needrd) {
    unsigned char p[160] = {0};
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (n > 0) (*env)->GetByteArrayRegion(env, buf, 0, n < 160 ? n : 160, (jbyte *) p);
    size_t len = 1;
    if (op == 29 || op == 30 || op == 40) {
        len = 160;
    } else if (op == 108 || op == 109) {
        pthread_mutex_lock(&state_lock);
        int last = file_sum - 1;
        pthread_mutex_unlock(&state_lock);
        p[1] = last > p[0] ? (last > 255 ? 255 : last) : p[0];
        len = 2;
    }
    reply r;
    if (transact((int) op, p, len, &r) < 0) return;
    int go = 1;
    for (int i = 0; go && i < r.n; i++) {
        const unsigned char *b = r.r[i].body;
        uint32_t bl = r.r[i].len;
        switch (r.r[i].code) {
            case REC_STAT:
                if (bl < 8) break;
                go = call(env, L_CONNECT, "isConnected", "(I)V", 0) &&
                     call(env, L_STAT, "getMacStatFromNative", "(I)V", (jint) rd32(b)) &&
                     call(env, L_ONLINE, "macParamGetFileNOCb", "(I)V", (jint) rd32(b + 4));
                break;
            case REC_POS:
                if (bl < 32) break;
                go = call(env, L_ONLINE, "macParamGetX", "(D)V", rdd(b)) &&
                     call(env, L_ONLINE, "macParamGetY", "(D)V", rdd(b + 8)) &&
                     call(env, L_ONLINE, "macParamGetZ", "(D)V", rdd(b + 16)) &&
                     call(env, L_ONLINE, "macParamGetU", "(D)V", rdd(b + 24));
                break;
            case REC_KEYSPEED:
                if (bl < 24) break;
                go = call(env, L_ONLINE, "macParamGetKeySpeedXY", "(D)V", rdd(b)) &&
                     call(env, L_ONLINE, "macParamGetKeySpeedZ", "(D)V", rdd(b + 8)) &&
                     call(env, L_ONLINE, "macParamGetKeySpeedU", "(D)V", rdd(b + 16));
                break;
            case REC_MECH:
                if (bl < 68) break;
                go = call(env, L_TIME, "macGetXMinSpeed", "(D)V", rdd(b)) &&
                     call(env, L_TIME, "macGetYMinSpeed", "(D)V", rdd(b + 8)) &&
                     call(env, L_TIME, "macGetSpeedRate", "(D)V", rdd(b + 16)) &&
                     call(env, L_TIME, "macGetXAcceleration", "(D)V", rdd(b + 24)) &&
                     call(env, L_TIME, "macGetYAcceleration", "(D)V", rdd(b + 32)) &&
                     call(env, L_TIME, "macGetMinAcc", "(D)V", rdd(b + 40)) &&
                     call(env, L_TIME, "macGetXAccAcceleration", "(D)V", rdd(b + 48)) &&
                     call(env, L_TIME, "macGetYAccAcceleration", "(D)V", rdd(b + 56)) &&
                     call(env, L_TIME, "macGetMachineType", "(I)V", (jint) rd32(b + 64));
                break;
            case REC_NAME: {
                if (bl < 6 || 6 + rd16(b + 4) > bl) break;
                char name[256];
                unsigned k = rd16(b + 4) < 255 ? rd16(b + 4) : 255;
                memcpy(name, b + 6, k);
                name[k] = 0;
                jstring s = (*env)->NewStringUTF(env, name);
                go = s && call(env, L_ONLINE, "macParamFilenameCb", "(Ljava/lang/String;I)V", s, (jint) rd32(b));
                if (s) (*env)->DeleteLocalRef(env, s);
                break;
            }
            case REC_COUNT:
            case REC_TIME:
                if (bl < 8) break;
                go = r.r[i].code == REC_COUNT
                     ? call(env, L_ONLINE, "macParamWorkNumCb", "(II)V", (jint) rd32(b + 4), (jint) rd32(b))
                     : call(env, L_ONLINE, "macParamFileTimeCb", "(II)V", (jint) rd32(b + 4), (jint) rd32(b));
                break;
            case REC_PREVIEW: {
                if (bl < 8 || 8 + (size_t) rd16(b + 4) * rd16(b + 6) > bl) break;
                char path[1024];
                pthread_mutex_lock(&state_lock);
                strcpy(path, main_path);
                pthread_mutex_unlock(&state_lock);
                if (!path[0] || !write_gray_bmp(path, rd16(b + 4), rd16(b + 6), b + 8)) break;
                jstring s = (*env)->NewStringUTF(env, path);
                go = s && call(env, L_ONLINE, "macParamPreviewImageCb", "(Ljava/lang/String;I)V", s, (jint) rd32(b));
                if (s) (*env)->DeleteLocalRef(env, s);
                break;
            }
            case REC_SELECT:
                if (bl >= 4) go = call(env, L_ONLINE, "macParamFileSelectNumberCb", "(I)V", (jint) rd32(b));
                break;
        }
    }
    free_reply(&r);
}

FN(void, nativeSetupCoorType)(JNIEnv *env, jobject o, jchar c) { coor_type = c & 0xff; }
FN(void, nativeSetupLocationType)(JNIEnv *env, jobject o, jchar c) { location_type = c & 0xff; }
FN(void, nativeSetupSpeed)(JNIEnv *env, jobject o, jint v) { speed = v; }
FN(void, nativeSetupPower)(JNIEnv *env, jobject o, jdouble v) { power = v; }

FN(void, nativeSetupSpeedInter)(JNIEnv *env, jobject o, jint s1, jfloat i1, jint s2, jfloat i2,
                                jint s3, jfloat i3, jint s4, jfloat i4) {
    pthread_mutex_lock(&state_lock);
    inter_speed[0] = s1, inter_speed[1] = s2, inter_speed[2] = s3, inter_speed[3] = s4;
    inter_val[0] = i1, inter_val[1] = i2, inter_val[2] = i3, inter_val[3] = i4;
    pthread_mutex_unlock(&state_lock);
}

FN(void, nativeSetFileName)(JNIEnv *env, jobject o, jstring name) {
    char *s = cstr(env, name);
    pthread_mutex_lock(&state_lock);
    snprintf(file_name, sizeof file_name, "%s", s ? s : "");
    pthread_mutex_unlock(&state_lock);
    free(s);
}

FN(jstring, nativeGetFileName)(JNIEnv *env, jobject o) {
    char s[64];
    pthread_mutex_lock(&state_lock);
    strcpy(s, file_name);
    pthread_mutex_unlock(&state_lock);
    return (*env)->NewStringUTF(env, s);
}

FN(void, nativeSetMainPathstr)(JNIEnv *env, jobject o, jstring path) {
    char *s = cstr(env, path);
    if (!s) return;
    make_parent(s);
    pthread_mutex_lock(&state_lock);
    snprintf(main_path, sizeof main_path, "%s", s);
    pthread_mutex_unlock(&state_lock);
    free(s);
}

/* the rows the app knows: 108/109 answer from the asked row up to the last of them */
FN(void, nativesetCurrentFileSum)(JNIEnv *env, jobject o, jint num, jboolean first) { file_sum = num; }

static int upload_step(JNIEnv *env, int code, const unsigned char *b, size_t n) {
    reply r;
    int ok = transact(code, b, n, &r) == 1;
    free_reply(&r);
    return ok;
}

/* Carves the picture into target and sends it to the engraver as the work file named by
 * nativeSetFileName (8 characters), reporting progress 0..100 to the registered screen. */
FN(jboolean, nativeGrayBmpToCarve)(JNIEnv *env, jobject o, jstring src, jstring dst, jdouble pitch) {
    char *s = cstr(env, src), *d = cstr(env, dst);
    size_t n = 0;
    unsigned char *c = s ? carve(s, pitch, &n) : NULL;
    int ok = c && d && write_file(d, c, n);
    free(s);
    free(d);
    if (ok && (ok = call(env, L_DL, "sendDlProgress", "(I)V", 0))) {
        unsigned char head[12];
        pthread_mutex_lock(&state_lock);
        size_t k = strlen(file_name) < 8 ? strlen(file_name) : 8;
        memset(head, '0', 8);  /* a shorter name is padded on the left with zeros */
        memcpy(head + 8 - k, file_name, k);
        pthread_mutex_unlock(&state_lock);
        put32(head + 8, n);
        ok = upload_step(env, OP_UPLOAD_BEGIN, head, 12);
        for (size_t at = 0; ok && at < n; at += CHUNK) {
            size_t k = n - at < CHUNK ? n - at : CHUNK;
            ok = upload_step(env, OP_UPLOAD_DATA, c + at, k) &&
                 call(env, L_DL, "sendDlProgress", "(I)V", (jint) ((at + k) * 99 / n));
        }
        ok = ok && upload_step(env, OP_UPLOAD_END, NULL, 0) && call(env, L_DL, "sendDlProgress", "(I)V", 100);
    }
    free(c);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static double field(JNIEnv *env, jobject info, jclass cls, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, cls, name, "D");
    if (!f) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetDoubleField(env, info, f);
}

/* Seconds the engraver takes for the picture at the given pitch in mm, at the speed set by
 * nativeSetupSpeed; the engraving file goes to drvPath. 0 when the picture can't be read. */
FN(jlong, nativeGetTime)(JNIEnv *env, jobject o, jstring bmp, jstring drv, jobject info, jdouble pitch) {
    char *s = cstr(env, bmp), *d = cstr(env, drv);
    size_t n = 0;
    unsigned char *c = s ? carve(s, pitch, &n) : NULL;
    jlong secs = 0;
    if (c && info) {
        if (d) write_file(d, c, n);
        jclass cls = (*env)->GetObjectClass(env, info);
        double rate = field(env, info, cls, "m_speed_rate");
        if (rate <= 0) rate = 1;
        mech m = {field(env, info, cls, "m_x_min_speed") / rate, field(env, info, cls, "m_y_min_speed") / rate,
                  field(env, info, cls, "m_x_acceleration") / rate, field(env, info, cls, "m_y_acceleration") / rate,
                  field(env, info, cls, "m_x_acc_acceleration") / rate, field(env, info, cls, "m_y_acc_acceleration") / rate,
                  field(env, info, cls, "m_min_acc") / rate, 0};
        jfieldID tf = (*env)->GetFieldID(env, cls, "m_machine_type", "I");
        if (tf) m.type = (*env)->GetIntField(env, info, tf); else (*env)->ExceptionClear(env);
        double v = speed > 0 ? speed : 1;
        secs = (jlong) ceil(raster_time(c + 64, rd16(c + 4), rd16(c + 6), rdd(c + 8), v, &m));
    }
    free(c);
    free(s);
    free(d);
    return secs;
}

/* ---------- JNI: the screens' listeners ---------- */

#define LISTENER(cls, name, kind)                                                                     \
    JNIEXPORT jboolean JNICALL Java_cn_com_ralrizo_laser_##cls##_native##name##Register(JNIEnv *e, jobject o) { \
        return set_listener(e, kind, o);                                                              \
    }                                                                                                 \
    JNIEXPORT jboolean JNICALL Java_cn_com_ralrizo_laser_##cls##_native##name##Unregister(JNIEnv *e, jobject o) { \
        return clear_listener(e, kind, o);                                                            \
    }

LISTENER(ui_handle_HandleActivity, OnlineOperateListener, L_ONLINE)
LISTENER(ui_handle_HandleActivity, ConnectOperateListener, L_CONNECT)
LISTENER(ui_handle_HandleActivity, GetMacStatListener, L_STAT)
LISTENER(ui_handle_FileNameActivity, OnlineOperateListener, L_ONLINE)
LISTENER(ui_handle_FileNameActivity, ConnectOperateListener, L_CONNECT)
LISTENER(ui_wifi_WifiFragment, ConnectOperateListener, L_CONNECT)
LISTENER(ui_album_OutputFileActivity, DlProgressCb, L_DL)
LISTENER(ui_album_OutputFileActivity, ConnectOperateListener, L_CONNECT)
LISTENER(ui_album_OutputFileSetupActivity, GetTimeParamListener, L_TIME)
LISTENER(ui_album_OutputFileSetupActivity, ConnectOperateListener, L_CONNECT)
