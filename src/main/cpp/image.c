/*
 * native-lib, image part: the picture natives of cn.com.ralrizo.laser.helper.JniBmpHelper.
 *
 * Every step reads a whole BMP (1/4/8/16/24/32 bits, uncompressed or bit fields, bottom-up or
 * top-down; BmpUtils.saveBmp writes 24-bit bottom-up ones), works on it in memory and writes a
 * standard bottom-up BMP through a temporary file that is then renamed over the target, so the
 * source and the target may be the same file and a reader never sees half a file.
 * Gray steps write 8-bit gray-palette files, black-and-white steps write 1-bit files (index 0
 * black, 1 white). The int the callers pass is the picture's DPI (MyApplication.resolution): it
 * goes into the header as pixels per metre; a DPI <= 0 keeps the source's.
 * A missing or unreadable input, or a target that can't be written, gives false.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    int w, h;
    int bits;           /* depth of the file read */
    int gray_palette;   /* a palette file whose entries are all gray */
    long ppm;           /* horizontal pixels per metre, 0 when absent */
    unsigned char *rgb; /* w*h pixels, R G B, top row first */
} image;

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

static unsigned char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    unsigned char *buf = NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0 && *len < (1L << 30) && fseek(f, 0, SEEK_SET) == 0) {
        buf = malloc(*len);
        if (buf && fread(buf, 1, *len, f) != (size_t) *len) {
            free(buf);
            buf = NULL;
        }
    }
    fclose(f);
    return buf;
}

/* value of the bits under mask, scaled to 0..255 */
static int channel(uint32_t v, uint32_t mask) {
    if (!mask) return 255;
    int shift = 0, width = 0;
    while (!(mask >> shift & 1)) shift++;
    while (shift + width < 32 && (mask >> (shift + width) & 1)) width++;
    uint32_t max = width >= 32 ? 0xffffffffu : (1u << width) - 1;
    return (int) (((uint64_t) ((v & mask) >> shift) * 255 + max / 2) / max);
}

/* Reads a BMP file; with pixels 0 only the header is checked. Returns 1 on success. */
static int load(const char *path, image *im, int pixels) {
    long len;
    memset(im, 0, sizeof *im);
    unsigned char *b = read_file(path, &len);
    if (!b) return 0;
    int ok = 0;
    if (len < 26 || b[0] != 'B' || b[1] != 'M') goto out;
    uint32_t off = rd32(b + 10), hsize = rd32(b + 14), comp = 0, used = 0;
    int32_t w, h;
    int pal_entry = 4;
    uint32_t masks[3] = {0, 0, 0};
    if (hsize == 12) {
        w = rd16(b + 18);
        h = (int16_t) rd16(b + 20);
        im->bits = rd16(b + 24);
        pal_entry = 3;
    } else if (hsize >= 40 && len >= 14 + 40) {
        w = (int32_t) rd32(b + 18);
        h = (int32_t) rd32(b + 22);
        im->bits = rd16(b + 28);
        comp = rd32(b + 30);
        im->ppm = (int32_t) rd32(b + 38);
        used = rd32(b + 46);
    } else goto out;
    if (im->ppm < 0) im->ppm = 0;
    int bits = im->bits, topdown = h < 0;
    if (topdown) h = -h;
    if (w <= 0 || h <= 0 || w > 65535 || h > 65535 || (int64_t) w * h > (1 << 27)) goto out;
    if (bits == 16 || bits == 32) {
        if (comp == 3 || comp == 6) {
            uint64_t mo = 14 + (uint64_t) (hsize >= 52 ? 40 : hsize);
            if (mo + 12 > (uint64_t) len) goto out;
            for (int i = 0; i < 3; i++) masks[i] = rd32(b + mo + 4 * i);
        } else if (comp == 0) {
            if (bits == 16) { masks[0] = 0x7c00; masks[1] = 0x3e0; masks[2] = 0x1f; }
            else { masks[0] = 0xff0000; masks[1] = 0xff00; masks[2] = 0xff; }
        } else goto out;
    } else if (comp != 0 || (bits != 1 && bits != 4 && bits != 8 && bits != 24)) goto out;
    unsigned char pal[256][3];
    memset(pal, 0, sizeof pal);
    if (bits <= 8) {
        uint32_t n = used && used < (1u << bits) ? used : 1u << bits;
        uint64_t po = 14 + (uint64_t) hsize;
        if (po + n * pal_entry > (uint64_t) len) goto out;
        im->gray_palette = 1;
        for (uint32_t i = 0; i < n; i++) {
            const unsigned char *e = b + po + i * pal_entry;
            pal[i][0] = e[2]; pal[i][1] = e[1]; pal[i][2] = e[0];
            if (e[0] != e[1] || e[1] != e[2]) im->gray_palette = 0;
        }
    }
    uint64_t stride = ((uint64_t) w * bits + 31) / 32 * 4;
    if (off > (uint64_t) len || stride * h > (uint64_t) len - off) goto out;
    im->w = w;
    im->h = h;
    ok = 1;
    if (!pixels) goto out;
    im->rgb = malloc((size_t) w * h * 3);
    if (!im->rgb) { ok = 0; goto out; }
    for (int y = 0; y < h; y++) {
        const unsigned char *row = b + off + stride * (topdown ? y : h - 1 - y);
        unsigned char *o = im->rgb + (size_t) y * w * 3;
        for (int x = 0; x < w; x++, o += 3) {
            if (bits <= 8) {
                int i = bits == 8 ? row[x] : bits == 4 ? row[x / 2] >> (x % 2 ? 0 : 4) & 15
                                                       : row[x / 8] >> (7 - x % 8) & 1;
                memcpy(o, pal[i], 3);
            } else if (bits == 24) {
                o[0] = row[x * 3 + 2]; o[1] = row[x * 3 + 1]; o[2] = row[x * 3];
            } else {
                uint32_t v = bits == 16 ? rd16(row + x * 2) : rd32(row + x * 4);
                for (int c = 0; c < 3; c++) o[c] = (unsigned char) channel(v, masks[c]);
            }
        }
    }
out:
    free(b);
    return ok;
}

static int luma(const unsigned char *p) { return (299 * p[0] + 587 * p[1] + 114 * p[2] + 500) / 1000; }

/* one luma byte per pixel, top row first */
static unsigned char *gray_of(const image *im) {
    size_t n = (size_t) im->w * im->h;
    unsigned char *g = malloc(n ? n : 1);
    if (g) for (size_t i = 0; i < n; i++) g[i] = (unsigned char) luma(im->rgb + i * 3);
    return g;
}

static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

/*
 * Writes px (one gray byte per pixel for bits 1 and 8, where 1 bit keeps >= 128 as white;
 * R G B for 24) as a bottom-up BMP, through a temporary file renamed over dst.
 */
static int save(const char *dst, int w, int h, int bits, const unsigned char *px, long ppm) {
    int colors = bits == 24 ? 0 : 1 << bits;
    uint32_t stride = ((uint32_t) w * bits + 31) / 32 * 4, off = 14 + 40 + colors * 4;
    uint32_t size = stride * (uint32_t) h;
    unsigned char *buf = calloc(1, off + size);
    if (!buf) return 0;
    buf[0] = 'B'; buf[1] = 'M';
    put32(buf + 2, off + size);
    put32(buf + 10, off);
    put32(buf + 14, 40);
    put32(buf + 18, w);
    put32(buf + 22, h);
    put16(buf + 26, 1);
    put16(buf + 28, bits);
    put32(buf + 34, size);
    put32(buf + 38, ppm);
    put32(buf + 42, ppm);
    put32(buf + 46, colors);
    for (int i = 0; i < colors; i++) {
        int v = colors == 2 ? i * 255 : i;
        memset(buf + 54 + i * 4, v, 3);
    }
    for (int y = 0; y < h; y++) {
        unsigned char *row = buf + off + (size_t) stride * (h - 1 - y);
        for (int x = 0; x < w; x++) {
            const unsigned char *p = px + ((size_t) y * w + x) * (bits == 24 ? 3 : 1);
            if (bits == 24) { row[x * 3] = p[2]; row[x * 3 + 1] = p[1]; row[x * 3 + 2] = p[0]; }
            else if (bits == 8) row[x] = *p;
            else if (*p >= 128) row[x / 8] |= 0x80 >> (x % 8);
        }
    }
    size_t n = strlen(dst);
    char *tmp = malloc(n + 8);
    int ok = 0;
    if (tmp) {
        memcpy(tmp, dst, n);
        memcpy(tmp + n, ".XXXXXX", 8);
        int fd = mkstemp(tmp);
        if (fd >= 0) {
            fchmod(fd, 0644);
            FILE *f = fdopen(fd, "wb");
            if (!f) close(fd);
            ok = f && fwrite(buf, 1, off + size, f) == off + size;
            if (f && fclose(f) != 0) ok = 0;
            if (ok && rename(tmp, dst) != 0) ok = 0;
            if (!ok) unlink(tmp);
        }
        free(tmp);
    }
    free(buf);
    return ok;
}

static long ppm_of(int dpi, long fallback) { return dpi > 0 ? (long) (dpi * 1000 / 25.4 + 0.5) : fallback; }

static long dpi_of(long ppm) { return (long) (ppm * 0.0254 + 0.5); }

static unsigned char clamp255(double v) { return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) (v + 0.5); }

enum op { GRAY, REVERSE, BW, BRIGHT, CONTRAST };

/* The pixel steps: luma, then op on each pixel; 8-bit output (1-bit for BW). */
static int point_op(const char *src, const char *dst, enum op op, double v, int dpi) {
    image im;
    if (!load(src, &im, 1)) return 0;
    unsigned char *g = gray_of(&im);
    int ok = 0;
    if (g) {
        for (size_t i = 0; i < (size_t) im.w * im.h; i++) {
            int p = g[i];
            if (op == REVERSE) g[i] = 255 - p;
            else if (op == BW) g[i] = p < 128 ? 0 : 255; /* Photoshop's threshold, level 128 */
            else if (op == BRIGHT) g[i] = clamp255(p + v * 255);
            else if (op == CONTRAST) g[i] = clamp255((p - 128) * (1 + v) + 128);
        }
        ok = save(dst, im.w, im.h, op == BW ? 1 : 8, g, ppm_of(dpi, im.ppm));
        free(g);
    }
    free(im.rgb);
    return ok;
}

/*
 * Halftone screen: round dots on a grid turned by angle degrees, growing with darkness. The grid
 * pitch is pitch_mm (0.2 from the modes screen) at the given DPI, but never under 4 pixels, so
 * each dot has at least 17 sizes. A pixel's rank in its cell is the share of the cell where the
 * spot function (cos u + cos v) / 2 is lower; it turns black when the darkness passes it, so a
 * gray level blackens the same share of each cell as its darkness.
 */
enum { CELL = 256, BINS = 1024 };
static double rank[BINS + 1]; /* share of a cell whose spot value falls below each bin */
static pthread_once_t rank_once = PTHREAD_ONCE_INIT;

static void rank_spots(void) {
    static int count[BINS + 1];
    for (int i = 0; i < CELL; i++)
        for (int j = 0; j < CELL; j++)
            count[(int) ((cos(2 * M_PI * (i + 0.5) / CELL) + cos(2 * M_PI * (j + 0.5) / CELL) + 2) / 4 * BINS)]++;
    for (int k = 0, sum = 0; k <= BINS; sum += count[k++]) rank[k] = (double) sum / (CELL * CELL);
}

static int dots(const char *src, const char *dst, int angle, double pitch_mm, int dpi) {
    image im;
    if (!load(src, &im, 1)) return 0;
    unsigned char *g = gray_of(&im);
    int ok = 0;
    if (g) {
        double d = dpi > 0 ? dpi : im.ppm > 0 ? dpi_of(im.ppm) : 96;
        double pitch = pitch_mm > 0 ? pitch_mm * d / 25.4 : 0;
        if (!(pitch >= 4)) pitch = 4;
        pthread_once(&rank_once, rank_spots);
        double a = angle * M_PI / 180, ca = cos(a) * 2 * M_PI / pitch, sa = sin(a) * 2 * M_PI / pitch;
        for (int y = 0; y < im.h; y++)
            for (int x = 0; x < im.w; x++) {
                double s = (cos(x * ca + y * sa) + cos(y * ca - x * sa) + 2) / 4;
                int t = (int) (255 * rank[(int) (s * BINS)] + 0.5);
                if (t < 1) t = 1;
                unsigned char *p = g + (size_t) y * im.w + x;
                *p = *p < t ? 0 : 255;
            }
        ok = save(dst, im.w, im.h, 1, g, ppm_of(dpi, im.ppm));
        free(g);
    }
    free(im.rgb);
    return ok;
}

/* Floyd-Steinberg error diffusion of the luma to black and white. */
static int dither(const char *src, const char *dst, int dpi) {
    image im;
    if (!load(src, &im, 1)) return 0;
    unsigned char *g = gray_of(&im);
    int *err = calloc(2 * (size_t) (im.w + 2), sizeof(int));
    int ok = 0;
    if (g && err) {
        for (int y = 0; y < im.h; y++) {
            int *cur = err + (y % 2) * (im.w + 2) + 1, *next = err + (1 - y % 2) * (im.w + 2) + 1;
            memset(next - 1, 0, (im.w + 2) * sizeof(int));
            for (int x = 0; x < im.w; x++) {
                unsigned char *p = g + (size_t) y * im.w + x;
                int v = *p + cur[x] / 16, out = v < 128 ? 0 : 255, e = v - out;
                *p = (unsigned char) out;
                cur[x + 1] += e * 7;
                next[x - 1] += e * 3;
                next[x] += e * 5;
                next[x + 1] += e;
            }
        }
        ok = save(dst, im.w, im.h, 1, g, ppm_of(dpi, im.ppm));
    }
    free(g);
    free(err);
    free(im.rgb);
    return ok;
}

/* Linear resampling of c-channel rows along one axis (n -> m values, step apart), widening the
 * filter when shrinking so every source pixel counts. */
static void resample_line(const float *in, int n, float *out, int m, int c, size_t step) {
    double f = (double) m / n, s = f < 1 ? 1 / f : 1;
    for (int i = 0; i < m; i++) {
        double center = (i + 0.5) / f - 0.5, sum[3] = {0, 0, 0}, wsum = 0;
        for (int j = (int) ceil(center - s); j <= (int) floor(center + s); j++) {
            double wt = 1 - fabs(j - center) / s;
            if (wt <= 0) continue;
            int k = j < 0 ? 0 : j >= n ? n - 1 : j;
            for (int ch = 0; ch < c; ch++) sum[ch] += wt * in[k * step + ch];
            wsum += wt;
        }
        for (int ch = 0; ch < c; ch++) out[i * step + ch] = (float) (sum[ch] / wsum);
    }
}

/*
 * Scales the picture in path by factor, in place, keeping its depth (1-bit files by nearest
 * pixel, so they stay black and white; gray-palette files as 8-bit gray; others as 24-bit) and
 * its DPI, so its size in mm scales by factor. dpi is the DPI used when the file has none.
 */
static int resample(const char *path, double factor, int dpi) {
    image im;
    if (!(factor > 0) || !load(path, &im, 1)) return 0;
    double nw = floor(im.w * factor + 0.5), nh = floor(im.h * factor + 0.5);
    if (nw < 1) nw = 1;
    if (nh < 1) nh = 1;
    int ok = 0, W = (int) nw, H = (int) nh;
    long ppm = im.ppm > 0 ? im.ppm : ppm_of(dpi, 0);
    if (nw > 65535 || nh > 65535 || nw * nh > (1 << 27)) goto out;
    if (im.bits == 1 && im.gray_palette) {
        unsigned char *g = malloc((size_t) W * H);
        if (!g) goto out;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int sx = (int) ((x + 0.5) * im.w / W), sy = (int) ((y + 0.5) * im.h / H);
                g[(size_t) y * W + x] = (unsigned char) luma(im.rgb + ((size_t) sy * im.w + sx) * 3);
            }
        ok = save(path, W, H, 1, g, ppm);
        free(g);
        goto out;
    }
    int c = im.gray_palette ? 1 : 3;
    float *a = malloc(sizeof(float) * im.w * im.h * c), *b = malloc(sizeof(float) * W * im.h * c);
    float *r = malloc(sizeof(float) * W * H * c);
    unsigned char *o = malloc((size_t) W * H * c);
    if (a && b && r && o) {
        for (size_t i = 0; i < (size_t) im.w * im.h; i++)
            for (int ch = 0; ch < c; ch++) a[i * c + ch] = im.rgb[i * 3 + ch];
        for (int y = 0; y < im.h; y++)
            resample_line(a + (size_t) y * im.w * c, im.w, b + (size_t) y * W * c, W, c, c);
        for (int x = 0; x < W; x++)
            for (int ch = 0; ch < c; ch++)
                resample_line(b + x * c + ch, im.h, r + x * c + ch, H, 1, (size_t) W * c);
        for (size_t i = 0; i < (size_t) W * H * c; i++) o[i] = clamp255(r[i]);
        ok = save(path, W, H, c == 1 ? 8 : 24, o, ppm);
    }
    free(a); free(b); free(r); free(o);
out:
    free(im.rgb);
    return ok;
}

/* size in mm along x (or y) at the file's DPI; 96 DPI when the file gives none; 0 on a bad file */
static double dimension(const char *path, int y) {
    image im;
    if (!load(path, &im, 0)) return 0;
    long dpi = dpi_of(im.ppm);
    return (y ? im.h : im.w) * 25.4 / (dpi > 1 ? dpi : 96);
}

static int is_bw(const char *path) {
    image im;
    if (!load(path, &im, 1)) return 0;
    int bw = 1;
    for (size_t i = 0; bw && i < (size_t) im.w * im.h; i++) {
        const unsigned char *p = im.rgb + i * 3;
        bw = (p[0] == 0 || p[0] == 255) && p[1] == p[0] && p[2] == p[0];
    }
    free(im.rgb);
    return bw;
}

/* The JFIF density of a JPEG in DPI (units 1: per inch, 2: per cm); 0 when it has none. */
static int jpg_dpi(const char *path) {
    long len;
    unsigned char *b = read_file(path, &len);
    int dpi = 0;
    if (b && len > 4 && b[0] == 0xff && b[1] == 0xd8) {
        long i = 2;
        while (i + 4 <= len && b[i] == 0xff && b[i + 1] != 0xda) {
            long seg = b[i + 2] << 8 | b[i + 3];
            if (b[i + 1] == 0xe0 && seg >= 14 && i + 2 + seg <= len && memcmp(b + i + 4, "JFIF", 5) == 0) {
                int units = b[i + 11], x = b[i + 12] << 8 | b[i + 13];
                dpi = units == 1 ? x : units == 2 ? (int) (x * 2.54 + 0.5) : 0;
                break;
            }
            i += 2 + seg;
        }
    }
    free(b);
    return dpi;
}

/* --- JNI --- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_com_ralrizo_laser_helper_JniBmpHelper_##name

/* UTF-8 copy of a Java string, or NULL for a null one */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jboolean run_point(JNIEnv *env, jstring s, jstring d, enum op op, double v, int dpi) {
    char *src = cstr(env, s), *dst = cstr(env, d);
    int ok = src && dst && point_op(src, dst, op, v, dpi);
    free(src);
    free(dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, nativeGrayProcessBitmapFile)(JNIEnv *env, jobject o, jstring s, jstring d, jint dpi) {
    return run_point(env, s, d, GRAY, 0, dpi);
}

FN(jboolean, nativeReserveProgressBitmapFile)(JNIEnv *env, jobject o, jstring s, jstring d, jint dpi) {
    return run_point(env, s, d, REVERSE, 0, dpi);
}

/* the int the callers pass is the DPI (BmpModel), so the threshold is Photoshop's default 128 */
FN(jboolean, nativeBwProcessBitmapFile)(JNIEnv *env, jobject o, jstring s, jstring d, jint dpi) {
    return run_point(env, s, d, BW, 0, dpi);
}

/* brightness in -1..1, 0 leaves the gray as it is, 1 makes it white */
FN(jboolean, nativeGrayBrightProcessBitmapFile)(JNIEnv *env, jobject o, jstring s, jstring d, jdouble v, jint dpi) {
    return run_point(env, s, d, BRIGHT, v, dpi);
}

/* contrast in -1..1: the distance from mid-gray is multiplied by 1 + contrast */
FN(jboolean, nativeGrayContrastProcessBitmapFile)(JNIEnv *env, jobject o, jstring s, jstring d, jdouble v, jint dpi) {
    return run_point(env, s, d, CONTRAST, v, dpi);
}

/* BmpModel passes angle 45, pitch 0.2 mm, then the DPI and a flag that the luma screen needs not */
FN(jboolean, nativeGrayBmpToDots)(JNIEnv *env, jobject o, jstring s, jint angle, jdouble pitch, jstring d, jint dpi, jint flag) {
    char *src = cstr(env, s), *dst = cstr(env, d);
    int ok = src && dst && dots(src, dst, angle, pitch, dpi);
    free(src);
    free(dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* BmpModel passes the DPI, then a flag that the luma dither needs not */
FN(jboolean, nativeGrayBmpToDiffDither)(JNIEnv *env, jobject o, jstring s, jstring d, jint dpi, jint flag) {
    char *src = cstr(env, s), *dst = cstr(env, d);
    int ok = src && dst && dither(src, dst, dpi);
    free(src);
    free(dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, nativeResolutionBitmapFile)(JNIEnv *env, jobject o, jstring s, jfloat factor, jint dpi) {
    char *src = cstr(env, s);
    int ok = src && resample(src, factor, dpi);
    free(src);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jdouble, nativeGetXDimension)(JNIEnv *env, jobject o, jstring s) {
    char *src = cstr(env, s);
    double mm = src ? dimension(src, 0) : 0;
    free(src);
    return mm;
}

FN(jdouble, nativeGetYDimension)(JNIEnv *env, jobject o, jstring s) {
    char *src = cstr(env, s);
    double mm = src ? dimension(src, 1) : 0;
    free(src);
    return mm;
}

/* true for a BMP whose every pixel is pure black or pure white */
FN(jboolean, isBmpBW)(JNIEnv *env, jobject o, jstring s) {
    char *src = cstr(env, s);
    int bw = src && is_bw(src);
    free(src);
    return bw ? JNI_TRUE : JNI_FALSE;
}

/* the header's horizontal density in DPI, 0 when absent or the file is no BMP */
FN(jlong, getBmpResolution)(JNIEnv *env, jobject o, jstring s) {
    char *src = cstr(env, s);
    image im;
    long dpi = src && load(src, &im, 0) ? dpi_of(im.ppm) : 0;
    free(src);
    return dpi;
}

FN(jint, getJpgResolution)(JNIEnv *env, jobject o, jstring s) {
    char *src = cstr(env, s);
    int dpi = src ? jpg_dpi(src) : 0;
    free(src);
    return dpi;
}
