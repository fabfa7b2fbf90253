/*
 * Stand-in for the native renderer: a plain software implementation of the
 * native methods of AndroidGraphics and AndroidApplication, drawing into the
 * target AndroidImage's pixels within the clip. Not the real renderer.
 * Library: librenderer.so (System.loadLibrary("renderer")). Needs no libm:
 * the few sines/cosines for fillArc are computed here.
 */
#include <jni.h>

#define PKG "com/opera/mini/android/"
#define GEN "com/opera/mini/generic/"

typedef long long ll;

static jclass gGraphicsCls, gAppCls;
static jfieldID fCx, fCy, fCw, fCh, fTarget, fPixels, fWidth, fHeight, fDoc;
static jmethodID mDrawChars, mSetHeaviness, mPaintDoc, mFillRect;
static ll textCount;

typedef struct { jintArray arr; jint *px; int w, h; } Img;   /* pixel buffer */
typedef struct { Img t; int x0, y0, x1, y1; } Surf;          /* target + clip */

static ll min_ll(ll a, ll b) { return a < b ? a : b; }
static ll max_ll(ll a, ll b) { return a > b ? a : b; }
static ll mod_ll(ll a, ll m) { ll r = a % m; return r < 0 ? r + m : r; }
static ll fdiv_ll(ll a, ll b)   /* floor division, b > 0 */
{
    ll q = a / b;
    return (a % b != 0 && a < 0) ? q - 1 : q;
}

/* ---- ID caching ------------------------------------------------------- */

static int init_graphics(JNIEnv *env, jclass cls)
{
    jclass img;
    jfieldID cx, cy, cw, ch, tg, px, w, h;
    jmethodID dc, sh;
    if (gGraphicsCls) return 1;
    if (!cls && !(cls = (*env)->FindClass(env, PKG "AndroidGraphics"))) return 0;
    if (!(img = (*env)->FindClass(env, PKG "AndroidImage"))) return 0;
    if (!(cx = (*env)->GetFieldID(env, cls, "cx", "I"))
        || !(cy = (*env)->GetFieldID(env, cls, "cy", "I"))
        || !(cw = (*env)->GetFieldID(env, cls, "cw", "I"))
        || !(ch = (*env)->GetFieldID(env, cls, "ch", "I"))
        || !(tg = (*env)->GetFieldID(env, cls, "target", "L" PKG "AndroidImage;"))
        || !(px = (*env)->GetFieldID(env, img, "pixels", "[I"))
        || !(w = (*env)->GetFieldID(env, img, "width", "I"))
        || !(h = (*env)->GetFieldID(env, img, "height", "I"))
        || !(dc = (*env)->GetMethodID(env, cls, "drawChars",
                                      "([CIIIIL" GEN "FontAdapter;I)V"))
        || !(sh = (*env)->GetStaticMethodID(env, cls, "setPageHeaviness", "()V")))
        return 0;
    fCx = cx; fCy = cy; fCw = cw; fCh = ch; fTarget = tg;
    fPixels = px; fWidth = w; fHeight = h;
    mDrawChars = dc; mSetHeaviness = sh;
    gGraphicsCls = (*env)->NewGlobalRef(env, cls);
    return gGraphicsCls != NULL;
}

static int init_app(JNIEnv *env, jclass cls)
{
    jclass ga;
    jfieldID doc;
    jmethodID pd, fr;
    if (gAppCls) return 1;
    if (!cls && !(cls = (*env)->FindClass(env, PKG "AndroidApplication"))) return 0;
    if (!(ga = (*env)->FindClass(env, GEN "GraphicsAdapter"))) return 0;
    if (!(doc = (*env)->GetFieldID(env, cls, "activeDocument", "Ljava/lang/Object;"))
        || !(pd = (*env)->GetStaticMethodID(env, cls, "paintOBMLDocument",
                  "(L" GEN "GraphicsAdapter;Ljava/lang/Object;III)Z"))
        || !(fr = (*env)->GetMethodID(env, ga, "fillRect", "(IIIII)V")))
        return 0;
    fDoc = doc; mPaintDoc = pd; mFillRect = fr;
    gAppCls = (*env)->NewGlobalRef(env, cls);
    return gAppCls != NULL;
}

/* ---- buffers ------------------------------------------------------------ */

/* Reads an AndroidImage's fields (no lock yet). 0 if nothing to use. */
static int get_img(JNIEnv *env, jobject o, Img *im)
{
    jsize len;
    if (!o) return 0;
    im->arr = (jintArray)(*env)->GetObjectField(env, o, fPixels);
    im->w = (*env)->GetIntField(env, o, fWidth);
    im->h = (*env)->GetIntField(env, o, fHeight);
    im->px = NULL;
    if (!im->arr || im->w <= 0 || im->h <= 0) return 0;
    len = (*env)->GetArrayLength(env, im->arr);
    if ((ll)im->w * im->h > len) im->h = len / im->w;   /* never overrun */
    return im->h > 0;
}

/* Reads target and clip of an AndroidGraphics. 0 if nothing can be drawn. */
static int begin(JNIEnv *env, jobject self, Surf *s)
{
    int cx, cy, cw, ch;
    if (!init_graphics(env, NULL)) return 0;
    if (!get_img(env, (*env)->GetObjectField(env, self, fTarget), &s->t)) return 0;
    cx = (*env)->GetIntField(env, self, fCx);
    cy = (*env)->GetIntField(env, self, fCy);
    cw = (*env)->GetIntField(env, self, fCw);
    ch = (*env)->GetIntField(env, self, fCh);
    if (cw <= 0 || ch <= 0) return 0;
    s->x0 = (int)max_ll(cx, 0);
    s->y0 = (int)max_ll(cy, 0);
    s->x1 = (int)min_ll((ll)cx + cw, s->t.w);
    s->y1 = (int)min_ll((ll)cy + ch, s->t.h);
    return s->x0 < s->x1 && s->y0 < s->y1;
}

static int lock(JNIEnv *env, Img *im)
{
    im->px = (jint *)(*env)->GetPrimitiveArrayCritical(env, im->arr, NULL);
    return im->px != NULL;
}

static void unlock(JNIEnv *env, Img *im, jint mode)
{
    (*env)->ReleasePrimitiveArrayCritical(env, im->arr, im->px, mode);
}

/* ---- pixel primitives --------------------------------------------------- */

/* Writes ARGB c at (x,y) (already clipped): alpha 0 skips, 255 copies,
   otherwise out = (src*a + dst*(255-a))/255 per channel, alpha 0xFF. */
static void plot(Surf *s, ll x, ll y, unsigned c)
{
    unsigned a = c >> 24, d, r = 0xFF000000u, sh;
    jint *p;
    if (!a) return;
    p = &s->t.px[y * s->t.w + x];
    if (a == 255) { *p = (jint)c; return; }
    d = (unsigned)*p;
    for (sh = 0; sh < 24; sh += 8)
        r |= ((((c >> sh) & 255) * a + ((d >> sh) & 255) * (255 - a)) / 255) << sh;
    *p = (jint)r;
}

static int in_clip(Surf *s, ll x, ll y)
{
    return x >= s->x0 && x < s->x1 && y >= s->y0 && y < s->y1;
}

static void fill(Surf *s, ll x, ll y, ll w, ll h, unsigned c)
{
    ll x0 = max_ll(x, s->x0), y0 = max_ll(y, s->y0);
    ll x1 = min_ll(x + w, s->x1), y1 = min_ll(y + h, s->y1), i, j;
    if (w <= 0 || h <= 0) return;
    for (j = y0; j < y1; j++)
        for (i = x0; i < x1; i++) plot(s, i, j, c);
}

#define OPAQUE(rgb) (0xFF000000u | ((unsigned)(rgb) & 0xFFFFFFu))
#define SURFACE Surf s; if (!begin(env, self, &s) || !lock(env, &s.t)) return
#define DONE unlock(env, &s.t, 0)
#define GFX(name) JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidGraphics_##name

/* ---- AndroidGraphics: shapes -------------------------------------------- */

GFX(nativeStaticInit)(JNIEnv *env, jclass cls) { init_graphics(env, cls); }
GFX(nativeResetPageHeaviness)(JNIEnv *env, jclass cls) { textCount = 0; }

GFX(clearFontData)(JNIEnv *env, jclass cls) { }
GFX(slimOutFontData)(JNIEnv *env, jclass cls) { }

GFX(drawLine)(JNIEnv *env, jobject self, jint x1, jint y1, jint x2, jint y2, jint rgb)
{
    ll x = x1, y = y1, dx = x2 > x1 ? (ll)x2 - x1 : (ll)x1 - x2;
    ll dy = -(y2 > y1 ? (ll)y2 - y1 : (ll)y1 - y2), err = dx + dy, e2;
    int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, was_in = 0;
    SURFACE;
    if (x1 == x2 || y1 == y2)   /* axis-aligned: a one-pixel-wide fill */
        fill(&s, min_ll(x1, x2), min_ll(y1, y2), dx + 1, 1 - dy, OPAQUE(rgb));
    else if (max_ll(x1, x2) >= s.x0 && min_ll(x1, x2) < s.x1
             && max_ll(y1, y2) >= s.y0 && min_ll(y1, y2) < s.y1) {
        for (;;) {   /* Bresenham, both end points included */
            if (in_clip(&s, x, y)) { plot(&s, x, y, OPAQUE(rgb)); was_in = 1; }
            else if (was_in) break;   /* left the (convex) clip for good */
            if (x == x2 && y == y2) break;
            e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }
    DONE;
}

GFX(drawRect)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint rgb)
{
    SURFACE;
    if (w >= 0 && h >= 0) {   /* covers x..x+w, y..y+h inclusive */
        fill(&s, x, y, (ll)w + 1, 1, OPAQUE(rgb));
        fill(&s, x, (ll)y + h, (ll)w + 1, 1, OPAQUE(rgb));
        fill(&s, x, y, 1, (ll)h + 1, OPAQUE(rgb));
        fill(&s, (ll)x + w, y, 1, (ll)h + 1, OPAQUE(rgb));
    }
    DONE;
}

GFX(fillRect)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint rgb)
{
    SURFACE;
    fill(&s, x, y, w, h, OPAQUE(rgb));
    DONE;
}

GFX(fillRectAlpha)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint argb)
{
    SURFACE;
    fill(&s, x, y, w, h, (unsigned)argb);
    DONE;
}

GFX(fillRectGradient)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h,
                       jint rgb1, jint rgb2)
{
    ll j, n = (ll)h - 1;
    unsigned sh, c, a, b;
    SURFACE;
    for (j = max_ll(y, s.y0); w > 0 && j < min_ll((ll)y + h, s.y1); j++) {
        for (c = 0xFF000000u, sh = 0; sh < 24; sh += 8) {
            a = ((unsigned)rgb1 >> sh) & 255; b = ((unsigned)rgb2 >> sh) & 255;
            c |= (unsigned)(a + (n > 0 ? ((ll)b - a) * (j - y) / n : 0)) << sh;
        }
        fill(&s, x, j, w, 1, c);
    }
    DONE;
}

/* cos/sin of an integer angle in degrees, exact at multiples of 90. */
static void sincos_deg(ll deg, double *c, double *s)
{
    int d = (int)mod_ll(deg, 360), q = d / 90;
    double x = (d % 90) * 3.14159265358979323846 / 180, x2 = x * x, sn, cs;
    sn = x * (1 - x2 / 6 * (1 - x2 / 20 * (1 - x2 / 42 * (1 - x2 / 72
             * (1 - x2 / 110 * (1 - x2 / 156))))));
    cs = 1 - x2 / 2 * (1 - x2 / 12 * (1 - x2 / 30 * (1 - x2 / 56
             * (1 - x2 / 90 * (1 - x2 / 132)))));
    switch (q) {
    case 0: *c = cs; *s = sn; break;
    case 1: *c = -sn; *s = cs; break;
    case 2: *c = -cs; *s = -sn; break;
    default: *c = sn; *s = -cs; break;
    }
}

GFX(fillArc)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint startAngle, jint arcAngle,
              jint rgb)
{
    ll start = startAngle, span = arcAngle, i, j;
    double c0, s0, c1, s1, u, v, a, b;
    int full;
    if (span < 0) { start += span; span = -span; }
    full = span >= 360;
    sincos_deg(start, &c0, &s0);
    sincos_deg(start + span, &c1, &s1);
    SURFACE;
    for (j = max_ll(y, s.y0); w > 0 && span > 0 && j < min_ll((ll)y + h, s.y1); j++)
        for (i = max_ll(x, s.x0); i < min_ll((ll)x + w, s.x1); i++) {
            /* pixel centre in unit-circle coordinates, y up */
            u = (double)(2 * i + 1 - (2 * (ll)x + w)) / w;
            v = -(double)(2 * j + 1 - (2 * (ll)y + h)) / h;
            if (u * u + v * v > 1) continue;
            if (!full) {
                a = c0 * v - s0 * u;   /* cross(start, p) */
                b = u * s1 - v * c1;   /* cross(p, end) */
                if (span <= 180 ? (a < 0 || b < 0) : (a < 0 && b < 0)) continue;
            }
            plot(&s, i, j, OPAQUE(rgb));
        }
    DONE;
}

/* ---- AndroidGraphics: images -------------------------------------------- */

enum { COPY, TILE, SCALE };

/* Draws the source region (sx,sy,sw,sh) (clamped to the image) into the
   destination rectangle (dx,dy,dw,dh): COPY draws the region once (dw/dh
   ignored), TILE repeats it, SCALE stretches it (nearest neighbour);
   ox/oy shift the sampling origin as described in the spec. */
static void image_op(JNIEnv *env, jobject self, jobject image, ll dx, ll dy, ll dw,
                     ll dh, ll sx, ll sy, ll sw, ll sh, int mode, ll ox, ll oy)
{
    Surf s;
    Img im;
    ll i, j, row, col, x0, x1, sx1, sy1;
    if (!begin(env, self, &s) || !get_img(env, image, &im)) return;
    sx1 = min_ll(sx + sw, im.w); sy1 = min_ll(sy + sh, im.h);
    sx = max_ll(sx, 0); sy = max_ll(sy, 0);
    if ((sw = sx1 - sx) <= 0 || (sh = sy1 - sy) <= 0) return;
    if (mode == COPY) { dw = sw; dh = sh; }
    if (dw <= 0 || dh <= 0) return;
    if (!lock(env, &s.t)) return;
    if (!lock(env, &im)) { unlock(env, &s.t, 0); return; }
    x0 = max_ll(dx, s.x0); x1 = min_ll(dx + dw, s.x1);
    for (j = max_ll(dy, s.y0); j < min_ll(dy + dh, s.y1); j++) {
        row = sy + (mode == SCALE ? mod_ll(fdiv_ll((j - dy + oy) * sh, dh), sh)
                                  : mod_ll(j - dy + oy, sh));
        for (i = x0; i < x1; i++) {
            col = sx + (mode == SCALE ? mod_ll(fdiv_ll((i - dx + ox) * sw, dw), sw)
                                      : mod_ll(i - dx + ox, sw));
            plot(&s, i, j, (unsigned)im.px[row * im.w + col]);
        }
    }
    unlock(env, &im, JNI_ABORT);
    unlock(env, &s.t, 0);
}

GFX(drawImage)(JNIEnv *env, jobject self, jobject image, jint x, jint y)
{
    image_op(env, self, image, x, y, 0, 0, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, COPY, 0, 0);
}

GFX(drawImageTiled)(JNIEnv *env, jobject self, jobject image, jint x, jint y, jint w, jint h,
    jint offsetX, jint offsetY)
{
    image_op(env, self, image, x, y, w, h, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, TILE,
             offsetX, offsetY);
}

GFX(drawImageTiledScaled)(JNIEnv *env, jobject self, jobject image, jint x, jint y, jint w,
    jint h, jint offsetX, jint offsetY, jint scaleNum, jint scaleDenom, jint imgW)
{
    image_op(env, self, image, x, y, w, h, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, SCALE,
             offsetX, offsetY);
}

GFX(drawRegion)(JNIEnv *env, jobject self, jobject image, jint x, jint y, jint w, jint h,
                 jint trans)
{
    image_op(env, self, image, x, y, 0, 0, 0, 0, w, h, COPY, 0, 0);
}

GFX(drawImageRegionTiled)(JNIEnv *env, jobject self, jobject image, jint srcX, jint srcY,
    jint srcW, jint srcH, jint scrW, jint srcH1, jint destX, jint destY)
{
    image_op(env, self, image, destX, destY, scrW, srcH1, srcX, srcY, srcW, srcH, TILE, 0, 0);
}

GFX(drawImageRegionTiledScaled)(JNIEnv *env, jobject self, jobject image, jint srcX, jint srcY,
    jint srcW, jint srcH, jint scrW, jint srcH1, jint destX, jint destY, jint scrW1, jint srcH2,
    jint imgW)
{
    image_op(env, self, image, destX, destY, scrW, srcH1, srcX, srcY, srcW, srcH, SCALE, 0, 0);
}

GFX(drawRGB)(JNIEnv *env, jobject self, jintArray data, jint offset, jint scan, jint x, jint y,
    jint width, jint height, jboolean alpha)
{
    Surf s;
    jint *src;
    jsize len;
    ll i, j, k;
    if (!data || width <= 0 || height <= 0 || !begin(env, self, &s)) return;
    len = (*env)->GetArrayLength(env, data);
    if (!lock(env, &s.t)) return;
    if (!(src = (jint *)(*env)->GetPrimitiveArrayCritical(env, data, NULL))) {
        unlock(env, &s.t, 0);
        return;
    }
    for (j = max_ll(y, s.y0); j < min_ll((ll)y + height, s.y1); j++)
        for (i = max_ll(x, s.x0); i < min_ll((ll)x + width, s.x1); i++) {
            k = offset + (j - y) * scan + (i - x);
            if (k >= 0 && k < len)
                plot(&s, i, j, alpha ? (unsigned)src[k] : OPAQUE(src[k]));
        }
    (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
    unlock(env, &s.t, 0);
}

/* ---- AndroidGraphics: text ---------------------------------------------- */

static void count_chars(JNIEnv *env, int n)
{
    ll before = textCount;
    textCount += n;
    if (before <= 2000 && textCount > 2000 && init_graphics(env, NULL))
        (*env)->CallStaticVoidMethod(env, gGraphicsCls, mSetHeaviness);
}

/* Plain glyph boxes: 6x10 at (x + 8k, y) for every non-space character. */
static void boxes(JNIEnv *env, jobject self, const jchar *c, int n, jint x, jint y, jint rgb)
{
    int k;
    SURFACE;
    for (k = 0; k < n; k++)
        if (c[k] != ' ') fill(&s, x + 8LL * k, y, 6, 10, OPAQUE(rgb));
    DONE;
}

GFX(nativeDrawString)(JNIEnv *env, jobject self, jstring str, jint x, jint y, jobject font,
                       jint rgb)
{
    const jchar *c;
    jsize n;
    if (!str || !(c = (*env)->GetStringChars(env, str, NULL))) return;
    n = (*env)->GetStringLength(env, str);
    boxes(env, self, c, n, x, y, rgb);
    (*env)->ReleaseStringChars(env, str, c);
    if (!(*env)->ExceptionCheck(env)) count_chars(env, n);
}

GFX(nativeDrawChars)(JNIEnv *env, jobject self, jcharArray data, jint offset, jint length,
    jint x, jint y, jobject font, jint rgb)
{
    jchar *c;
    if (!data || offset < 0 || length <= 0
        || offset > (*env)->GetArrayLength(env, data) - length
        || !(c = (*env)->GetCharArrayElements(env, data, NULL))) return;
    boxes(env, self, c + offset, length, x, y, rgb);
    (*env)->ReleaseCharArrayElements(env, data, c, JNI_ABORT);
    if (!(*env)->ExceptionCheck(env)) count_chars(env, length);
}

GFX(drawChars2)(JNIEnv *env, jobject self, jcharArray data, jint offset, jint len,
    jint x, jint y, jint rgb, jobject font, jint boldRgb, jint normalRgb, jint ulineRgb)
{
    if (!init_graphics(env, NULL)) return;
    (*env)->CallVoidMethod(env, self, mDrawChars, data, offset, len, x, y, font, rgb);
    if (!(*env)->ExceptionCheck(env) && len > 0) count_chars(env, len);
}

/* ---- AndroidApplication ------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_com_opera_mini_android_AndroidApplication_nativeStaticInit(
    JNIEnv *env, jclass cls)
{
    return init_app(env, cls) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidApplication_nativeInit(
    JNIEnv *env, jobject self, jstring path) { }

JNIEXPORT void JNICALL Java_com_opera_mini_android_AndroidApplication_nativePaint(
    JNIEnv *env, jobject self, jobject vm, jobject g, jint transparency,
    jint clipX, jint clipY, jint clipW, jint clipH)
{
    jobject doc, t;
    jint paintW = clipX + clipW;
    if (!init_app(env, NULL)) return;
    doc = (*env)->GetObjectField(env, self, fDoc);
    if (!doc) {   /* no document: white background through the graphics */
        if (g) (*env)->CallVoidMethod(env, g, mFillRect, clipX, clipY, clipW, clipH, 0xFFFFFF);
        return;
    }
    if (g && init_graphics(env, NULL) && (*env)->IsInstanceOf(env, g, gGraphicsCls)
        && (t = (*env)->GetObjectField(env, g, fTarget)) != NULL)
        paintW = (*env)->GetIntField(env, t, fWidth);
    if ((*env)->ExceptionCheck(env)) return;
    /* Any exception thrown stays pending and propagates to the Java caller. */
    (*env)->CallStaticBooleanMethod(env, gAppCls, mPaintDoc, g, doc, 0, 0, paintW);
}
