/*
 * libkayak: the natives of com.pelratra.studio.gifmaker.encoder.GifEncoder.
 * Writes a GIF89a: every frame covers the whole screen and has its own 256-entry colour table
 * (median cut over a 5-5-5 histogram of sampled pixels) and LZW-compressed indexes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BINS 32768
#define BIN(r, g, b) (((r) << 10) | ((g) << 5) | (b))
#define TRANSPARENT_INDEX 255
#define HSIZE 5003
#define MIN_SAMPLES 16384

typedef struct {
	FILE *f;
	/* repeat: NETSCAPE2.0 loop count, -1 = no loop block; quality: sample step 1..30;
	 * transparent: alpha below 0x80 becomes TRANSPARENT_INDEX; started: header written. */
	int w, h, repeat, quality, transparent, started;
	uint32_t count[BINS];
	uint64_t sum[3][BINS];
	int16_t map[BINS];
	unsigned char pal[256][3];
	int npal;
	unsigned char *idx;
	int key[HSIZE], code[HSIZE];
} Encoder;

typedef struct { int lo[3], hi[3]; long n; } Box;

typedef struct {
	FILE *f;
	int bits, nacc, nblock;
	uint32_t acc;
	unsigned char block[255];
} Bits;

static void put16(FILE *f, int v) {
	fputc(v & 0xff, f);
	fputc((v >> 8) & 0xff, f);
}

/* Shrinks the box to the bins it holds; n = their pixel count. */
static void fit(const Encoder *e, Box *b) {
	int p[3], lo[3] = {31, 31, 31}, hi[3] = {0, 0, 0}, k;
	b->n = 0;
	for (p[0] = b->lo[0]; p[0] <= b->hi[0]; p[0]++)
		for (p[1] = b->lo[1]; p[1] <= b->hi[1]; p[1]++)
			for (p[2] = b->lo[2]; p[2] <= b->hi[2]; p[2]++) {
				uint32_t c = e->count[BIN(p[0], p[1], p[2])];
				if (!c)
					continue;
				b->n += c;
				for (k = 0; k < 3; k++) {
					if (p[k] < lo[k]) lo[k] = p[k];
					if (p[k] > hi[k]) hi[k] = p[k];
				}
			}
	if (b->n)
		for (k = 0; k < 3; k++) {
			b->lo[k] = lo[k];
			b->hi[k] = hi[k];
		}
}

static int longest(const Box *b) {
	int ax = 0, k;
	for (k = 1; k < 3; k++)
		if (b->hi[k] - b->lo[k] > b->hi[ax] - b->lo[ax])
			ax = k;
	return ax;
}

/* Cuts the box at the median of its longest axis; the upper part goes to nb. */
static void split(const Encoder *e, Box *b, Box *nb) {
	long plane[32] = {0}, acc = 0;
	int p[3], ax = longest(b), cut;
	for (p[0] = b->lo[0]; p[0] <= b->hi[0]; p[0]++)
		for (p[1] = b->lo[1]; p[1] <= b->hi[1]; p[1]++)
			for (p[2] = b->lo[2]; p[2] <= b->hi[2]; p[2]++)
				plane[p[ax]] += e->count[BIN(p[0], p[1], p[2])];
	for (cut = b->lo[ax]; cut < b->hi[ax] - 1; cut++) {
		acc += plane[cut];
		if (2 * acc >= b->n)
			break;
	}
	*nb = *b;
	b->hi[ax] = cut;
	nb->lo[ax] = cut + 1;
	fit(e, b);
	fit(e, nb);
}

/* Builds the colour table of one frame from every quality-th pixel (1 = all). */
static void quantise(Encoder *e, const jint *px, long n) {
	Box box[256];
	int nbox = 1, maxc = e->transparent ? 255 : 256, i, k, p[3];
	long s, samples, step = e->quality < 1 ? 1 : e->quality > 30 ? 30 : e->quality;

	memset(e->count, 0, sizeof e->count);
	memset(e->sum, 0, sizeof e->sum);
	memset(e->map, -1, sizeof e->map);
	/* Small frames are sampled whole. 16777259 is a prime, so s * it mod n visits distinct
	 * pixels spread over the frame. */
	samples = (n + step - 1) / step;
	if (samples < MIN_SAMPLES)
		samples = n < MIN_SAMPLES ? n : MIN_SAMPLES;
	for (s = 0; s < samples; s++) {
		uint32_t c = (uint32_t) px[(long) (s * 16777259LL % n)];
		int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff, bin = BIN(r >> 3, g >> 3, b >> 3);
		if (e->transparent && (c >> 24) < 0x80)
			continue;
		e->count[bin]++;
		e->sum[0][bin] += r;
		e->sum[1][bin] += g;
		e->sum[2][bin] += b;
	}
	for (k = 0; k < 3; k++) {
		box[0].lo[k] = 0;
		box[0].hi[k] = 31;
	}
	fit(e, &box[0]);
	while (box[0].n && nbox < maxc) {
		long best = 0;
		int bi = -1;
		for (i = 0; i < nbox; i++) {
			int ax = longest(&box[i]);
			long score = box[i].n * (box[i].hi[ax] - box[i].lo[ax]);
			if (score > best) {
				best = score;
				bi = i;
			}
		}
		if (bi < 0)
			break;
		split(e, &box[bi], &box[nbox++]);
	}
	memset(e->pal, 0, sizeof e->pal);
	for (i = 0; i < nbox; i++) {
		uint64_t t[3] = {0, 0, 0}, c = 0;
		for (p[0] = box[i].lo[0]; p[0] <= box[i].hi[0]; p[0]++)
			for (p[1] = box[i].lo[1]; p[1] <= box[i].hi[1]; p[1]++)
				for (p[2] = box[i].lo[2]; p[2] <= box[i].hi[2]; p[2]++) {
					int bin = BIN(p[0], p[1], p[2]);
					c += e->count[bin];
					for (k = 0; k < 3; k++)
						t[k] += e->sum[k][bin];
				}
		for (k = 0; k < 3; k++)
			e->pal[i][k] = c ? (unsigned char) ((t[k] + c / 2) / c) : 0;
	}
	e->npal = nbox;
}

/* Palette index of an opaque colour: the nearest entry, cached per histogram bin. */
static int lookup(Encoder *e, uint32_t c) {
	int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff, bin = BIN(r >> 3, g >> 3, b >> 3), i;
	if (e->map[bin] < 0) {
		long best = -1;
		for (i = 0; i < e->npal; i++) {
			long dr = r - e->pal[i][0], dg = g - e->pal[i][1], db = b - e->pal[i][2];
			long d = dr * dr + dg * dg + db * db;
			if (best < 0 || d < best) {
				best = d;
				e->map[bin] = (int16_t) i;
			}
		}
	}
	return e->map[bin];
}

static void put_code(Bits *out, int code) {
	out->acc |= (uint32_t) code << out->nacc;
	out->nacc += out->bits;
	while (out->nacc >= 8) {
		out->block[out->nblock++] = out->acc & 0xff;
		out->acc >>= 8;
		out->nacc -= 8;
		if (out->nblock == 255) {
			fputc(255, out->f);
			fwrite(out->block, 1, 255, out->f);
			out->nblock = 0;
		}
	}
}

/* LZW with 8-bit roots (clear 256, end 257), codes of 9..12 bits, in data sub-blocks. */
static void lzw(Encoder *e, long n) {
	const unsigned char *px = e->idx;
	int *key = e->key, *code = e->code;
	FILE *f = e->f;
	Bits out = {f, 9, 0, 0, 0, {0}};
	int next = 258, prefix = px[0];
	long i;

	memset(key, -1, sizeof e->key);
	fputc(8, f);
	put_code(&out, 256);
	for (i = 1; i < n; i++) {
		int c = px[i], k = (c << 12) | prefix, h = (c << 4) ^ prefix, disp = h ? HSIZE - h : 1;
		while (key[h] >= 0 && key[h] != k)
			if ((h -= disp) < 0)
				h += HSIZE;
		if (key[h] == k) {
			prefix = code[h];
			continue;
		}
		put_code(&out, prefix);
		if (next >= (1 << out.bits) && out.bits < 12)
			out.bits++;
		if (next < 4096) {
			key[h] = k;
			code[h] = next++;
		} else {
			put_code(&out, 256);
			memset(key, -1, sizeof e->key);
			next = 258;
			out.bits = 9;
		}
		prefix = c;
	}
	put_code(&out, prefix);
	if (next >= (1 << out.bits) && out.bits < 12)
		out.bits++;
	put_code(&out, 257);
	if (out.nacc > 0)
		out.block[out.nblock++] = out.acc & 0xff;
	if (out.nblock > 0) {
		fputc(out.nblock, f);
		fwrite(out.block, 1, out.nblock, f);
	}
	fputc(0, f);
}

/* Header, logical screen (no global table) and, for repeat >= 0, the NETSCAPE2.0 loop count. */
static void start(Encoder *e) {
	fwrite("GIF89a", 1, 6, e->f);
	put16(e->f, e->w);
	put16(e->f, e->h);
	fputc(0, e->f);
	fputc(0, e->f);
	fputc(0, e->f);
	if (e->repeat >= 0) {
		fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01", 1, 16, e->f);
		put16(e->f, e->repeat);
		fputc(0, e->f);
	}
	e->started = 1;
}

JNIEXPORT void JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_init(JNIEnv *env, jclass cls, jobject context) {
	/* Nothing global to set up. */
}

JNIEXPORT jlong JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeInit(JNIEnv *env, jobject self, jobject context, jint width, jint height, jstring name) {
	const char *path;
	Encoder *e;
	FILE *f;

	if (name == NULL || width <= 0 || height <= 0 || width > 65535 || height > 65535)
		return 0;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	if (path == NULL)
		return 0;
	f = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (f == NULL)
		return 0;
	e = calloc(1, sizeof *e);
	if (e != NULL)
		e->idx = malloc((size_t) width * height);
	if (e == NULL || e->idx == NULL) {
		free(e);
		fclose(f);
		return 0;
	}
	e->f = f;
	e->w = width;
	e->h = height;
	e->repeat = -1;
	e->quality = 10;
	return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetRepeat(JNIEnv *env, jobject self, jlong id, jint repeat) {
	if (id)
		((Encoder *) (intptr_t) id)->repeat = repeat;
}

JNIEXPORT void JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetQuality(JNIEnv *env, jobject self, jlong id, jint quality) {
	if (id)
		((Encoder *) (intptr_t) id)->quality = quality;
}

/* -1: all pixels opaque; any other value: pixels with alpha below 0x80 become transparent. */
JNIEXPORT void JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetTransparent(JNIEnv *env, jobject self, jlong id, jint color) {
	if (id)
		((Encoder *) (intptr_t) id)->transparent = color != -1;
}

JNIEXPORT jboolean JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeAddFrame(JNIEnv *env, jobject self, jlong id, jintArray pix, jint duration) {
	Encoder *e = (Encoder *) (intptr_t) id;
	long n, i;
	jint *px;
	int delay = duration < 0 ? 0 : (duration + 5) / 10;

	if (e == NULL || pix == NULL)
		return JNI_FALSE;
	n = (long) e->w * e->h;
	if ((*env)->GetArrayLength(env, pix) != n)
		return JNI_FALSE;
	px = (*env)->GetIntArrayElements(env, pix, NULL);
	if (px == NULL)
		return JNI_FALSE;
	quantise(e, px, n);
	for (i = 0; i < n; i++)
		e->idx[i] = e->transparent && ((uint32_t) px[i] >> 24) < 0x80 ? TRANSPARENT_INDEX : lookup(e, (uint32_t) px[i]);
	(*env)->ReleaseIntArrayElements(env, pix, px, JNI_ABORT);

	if (!e->started)
		start(e);
	/* Graphic control: delay in hundredths; with transparency, restore to background. */
	fwrite("\x21\xf9\x04", 1, 3, e->f);
	fputc(e->transparent ? (2 << 2) | 1 : 0, e->f);
	put16(e->f, delay > 65535 ? 65535 : delay);
	fputc(e->transparent ? TRANSPARENT_INDEX : 0, e->f);
	fputc(0, e->f);
	/* Image descriptor with a local table of 256 entries. */
	fputc(0x2c, e->f);
	put16(e->f, 0);
	put16(e->f, 0);
	put16(e->f, e->w);
	put16(e->f, e->h);
	fputc(0x87, e->f);
	fwrite(e->pal, 1, sizeof e->pal, e->f);
	lzw(e, n);
	return ferror(e->f) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeClose(JNIEnv *env, jobject self, jlong id) {
	Encoder *e = (Encoder *) (intptr_t) id;
	if (e == NULL)
		return;
	if (!e->started)
		start(e);
	fputc(0x3b, e->f);
	fclose(e->f);
	free(e->idx);
	free(e);
}
