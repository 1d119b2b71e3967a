/*
 * Stand-in for the native transcoder library that the transcoder part (016, class
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative) calls through JNI. The real library decodes,
 * scales and encodes video and audio; this machine has none, so this plain stand-in keeps the same calls and
 * hands back handles, frames and flags in the form the Java callers wait for, without coding real video:
 * - a decoded picture is a black frame of the source size (read from the H.264 SPS) with the source overlays drawn on;
 * - scaling resamples it (nearest pixel) into each rendition size and draws the rendition overlays on;
 * - an encoded H.264 frame is the source frame's NAL units copied, after a new SPS/PPS of the rendition size on key
 *   frames; an encoded AAC frame is an ADTS header before the source frame's bytes copied; other codecs copy the bytes;
 * - grabbed frames are the pictures above, 4 bytes a pixel (B, G, R, x).
 * Built by: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o lib-native/libtranscodernative.so
 * stubs/src/main/c/transcoder_native.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SESSIONS 256
#define MAX_ITEMS 16
#define MAX_LAYERS 8
#define MAX_PENDING 64

typedef struct { unsigned char *data; int len; long long tc; int type; } Frame;
typedef struct { int w, h, stride; unsigned char *bgra; } Picture;
typedef struct { int set; int x, y, w, h; unsigned char *bgra; int iw, ih, stride; } Overlay;
typedef struct { int w, h; long long crop[4], src[4], pad[4], dst[4]; int hasCrop, hasSrc, hasPad, hasDst; Overlay layers[MAX_LAYERS]; } SizeDef;
typedef struct { Frame frame; Picture pics[MAX_ITEMS]; } EncoderSet;
typedef struct { int used, codec, w, h, key; Frame out[MAX_PENDING]; int outCount; } VideoEncoder;
typedef struct { int used, codec, rate, channels; } AudioEncoder;
typedef struct { int level; char text[200]; } LogLine;

typedef struct {
	int used;
	pthread_mutex_t lock;
	/* video decode */
	int vcodec, srcW, srcH;
	Frame pending[MAX_PENDING]; int pendingCount;
	Frame *decFrames; Picture *decPics; int decCount;
	Overlay decLayers[MAX_LAYERS];
	/* video scale and encode */
	SizeDef sizes[MAX_ITEMS]; int sizeCount;
	EncoderSet *sets; int setCount;
	VideoEncoder venc[MAX_ITEMS];
	/* audio */
	int acodec, arate, achannels, firstFrameDone;
	Frame *audioSlots; int audioSlotCount;
	AudioEncoder aenc[MAX_ITEMS];
	LogLine logs[32]; int logCount;
} Session;

static Session sessions[MAX_SESSIONS];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;
static LogLine globalLogs[32];
static int globalLogCount = 0;

static Session *get(jlong h)
{
	if (h < 1 || h > MAX_SESSIONS || !sessions[h - 1].used)
		return NULL;
	return &sessions[h - 1];
}

static void logLine(Session *s, int level, const char *text)
{
	LogLine *lines = s ? s->logs : globalLogs;
	int *count = s ? &s->logCount : &globalLogCount;
	if (*count < 32)
	{
		lines[*count].level = level;
		strncpy(lines[*count].text, text, sizeof(lines[*count].text) - 1);
		lines[*count].text[sizeof(lines[*count].text) - 1] = 0;
		(*count)++;
	}
}

static void freeFrame(Frame *f)
{
	free(f->data);
	memset(f, 0, sizeof(Frame));
}

static void copyFrame(Frame *to, const unsigned char *data, int len, long long tc, int type)
{
	freeFrame(to);
	to->data = malloc(len > 0 ? len : 1);
	if (len > 0)
		memcpy(to->data, data, len);
	to->len = len;
	to->tc = tc;
	to->type = type;
}

static void ensurePicture(Picture *p, int w, int h)
{
	if (p->bgra == NULL || p->w != w || p->h != h)
	{
		free(p->bgra);
		p->w = w;
		p->h = h;
		p->stride = w * 4;
		p->bgra = malloc((size_t)w * h * 4 + 4);
	}
}

static void blank(Picture *p)
{
	int i;
	for (i = 0; i < p->w * p->h; i++)
	{
		p->bgra[i * 4] = 0;
		p->bgra[i * 4 + 1] = 0;
		p->bgra[i * 4 + 2] = 0;
		p->bgra[i * 4 + 3] = 0xFF;
	}
}

/* nearest pixel resampling of the region (sx, sy, sw, sh) of src into (dx, dy, dw, dh) of dst */
static void resample(const Picture *src, int sx, int sy, int sw, int sh, Picture *dst, int dx, int dy, int dw, int dh)
{
	int x, y;
	if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
		return;
	for (y = 0; y < dh; y++)
	{
		int ty = dy + y, fy = sy + (int)((long long)y * sh / dh);
		if (ty < 0 || ty >= dst->h || fy < 0 || fy >= src->h)
			continue;
		for (x = 0; x < dw; x++)
		{
			int tx = dx + x, fx = sx + (int)((long long)x * sw / dw);
			if (tx < 0 || tx >= dst->w || fx < 0 || fx >= src->w)
				continue;
			memcpy(dst->bgra + ty * dst->stride + tx * 4, src->bgra + fy * src->stride + fx * 4, 4);
		}
	}
}

/* draws the overlay layers (BGRA, blended by their alpha) on the picture */
static void drawOverlays(Picture *p, Overlay *layers)
{
	int i, x, y, c;
	for (i = 0; i < MAX_LAYERS; i++)
	{
		Overlay *o = &layers[i];
		int w = o->w > 0 ? o->w : o->iw, h = o->h > 0 ? o->h : o->ih;
		if (!o->set || o->bgra == NULL || o->iw <= 0 || o->ih <= 0)
			continue;
		for (y = 0; y < h; y++)
		{
			int ty = o->y + y;
			if (ty < 0 || ty >= p->h)
				continue;
			for (x = 0; x < w; x++)
			{
				int tx = o->x + x;
				const unsigned char *s = o->bgra + (y * o->ih / h) * o->stride + (x * o->iw / w) * 4;
				unsigned char *d = p->bgra + ty * p->stride + tx * 4;
				if (tx < 0 || tx >= p->w)
					continue;
				for (c = 0; c < 3; c++)
					d[c] = (unsigned char)((s[c] * s[3] + d[c] * (255 - s[3])) / 255);
			}
		}
	}
}

/* H.264 bit reading and writing (exp-Golomb) */
typedef struct { const unsigned char *b; int len, pos; } BitReader;

static int readBit(BitReader *r)
{
	int v;
	if (r->pos >= r->len * 8)
		return 0;
	v = (r->b[r->pos >> 3] >> (7 - (r->pos & 7))) & 1;
	r->pos++;
	return v;
}

static int readBits(BitReader *r, int n)
{
	int v = 0;
	while (n-- > 0)
		v = (v << 1) | readBit(r);
	return v;
}

static int readUE(BitReader *r)
{
	int zeros = 0;
	while (readBit(r) == 0 && zeros < 32)
		zeros++;
	return (1 << zeros) - 1 + readBits(r, zeros);
}

static int readSE(BitReader *r)
{
	int v = readUE(r);
	return (v & 1) ? (v + 1) / 2 : -(v / 2);
}

/* the picture size an SPS (NAL header included) gives; 0 when it cannot be read */
static int spsSize(const unsigned char *nal, int len, int *w, int *h)
{
	unsigned char rbsp[512];
	int i, n = 0, zeros = 0, profile, chroma = 1, frameMbsOnly, cropX = 2, cropY, wMbs, hMaps, poc;
	BitReader r;
	for (i = 1; i < len && n < (int)sizeof(rbsp); i++)
	{
		if (zeros >= 2 && nal[i] == 3)
		{
			zeros = 0;
			continue;
		}
		zeros = nal[i] == 0 ? zeros + 1 : 0;
		rbsp[n++] = nal[i];
	}
	r.b = rbsp;
	r.len = n;
	r.pos = 0;
	profile = readBits(&r, 8);
	readBits(&r, 16);
	readUE(&r);
	if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86
			|| profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
	{
		chroma = readUE(&r);
		if (chroma == 3)
			readBit(&r);
		readUE(&r);
		readUE(&r);
		readBit(&r);
		if (readBit(&r))
		{
			for (i = 0; i < (chroma == 3 ? 12 : 8); i++)
			{
				if (readBit(&r))
				{
					int j, last = 8, next = 8, size = i < 6 ? 16 : 64;
					for (j = 0; j < size; j++)
					{
						if (next != 0)
							next = (last + readSE(&r) + 256) % 256;
						last = next == 0 ? last : next;
					}
				}
			}
		}
	}
	readUE(&r);
	poc = readUE(&r);
	if (poc == 0)
		readUE(&r);
	else if (poc == 1)
	{
		int cycle;
		readBit(&r);
		readSE(&r);
		readSE(&r);
		cycle = readUE(&r);
		for (i = 0; i < cycle; i++)
			readSE(&r);
	}
	readUE(&r);
	readBit(&r);
	wMbs = readUE(&r) + 1;
	hMaps = readUE(&r) + 1;
	frameMbsOnly = readBit(&r);
	if (!frameMbsOnly)
		readBit(&r);
	readBit(&r);
	*w = wMbs * 16;
	*h = (2 - frameMbsOnly) * hMaps * 16;
	if (chroma == 0 || chroma == 3)
		cropX = 1;
	cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
	if (chroma == 0)
		cropY = 2 - frameMbsOnly;
	if (readBit(&r))
	{
		int l = readUE(&r), rt = readUE(&r), t = readUE(&r), b = readUE(&r);
		*w -= cropX * (l + rt);
		*h -= cropY * (t + b);
	}
	return *w > 0 && *h > 0;
}

typedef struct { unsigned char b[64]; int pos; } BitWriter;

static void writeBit(BitWriter *wr, int v)
{
	if (v)
		wr->b[wr->pos >> 3] |= 0x80 >> (wr->pos & 7);
	wr->pos++;
}

static void writeBits(BitWriter *wr, int v, int n)
{
	while (n-- > 0)
		writeBit(wr, (v >> n) & 1);
}

static void writeUE(BitWriter *wr, int v)
{
	int bits = 0, t = v + 1;
	while (t > 1)
	{
		bits++;
		t >>= 1;
	}
	writeBits(wr, 0, bits);
	writeBits(wr, v + 1, bits + 1);
}

/* a NAL unit (header byte, then the bits with emulation prevention and stop bit) after a 4-byte length */
static int writeNAL(unsigned char *out, int header, BitWriter *wr)
{
	int i, n = 5, zeros = 0, bytes;
	writeBit(wr, 1);
	bytes = (wr->pos + 7) / 8;
	out[4] = (unsigned char)header;
	for (i = 0; i < bytes; i++)
	{
		if (zeros >= 2 && wr->b[i] <= 3)
		{
			out[n++] = 3;
			zeros = 0;
		}
		zeros = wr->b[i] == 0 ? zeros + 1 : 0;
		out[n++] = wr->b[i];
	}
	out[0] = 0;
	out[1] = 0;
	out[2] = (unsigned char)((n - 4) >> 8);
	out[3] = (unsigned char)(n - 4);
	return n;
}

/* baseline SPS and PPS for a picture of w x h, each after a 4-byte length; returns the byte count */
static int writeParameterSets(unsigned char *out, int w, int h)
{
	BitWriter sps, pps;
	int mbw = (w + 15) / 16, mbh = (h + 15) / 16, n;
	memset(&sps, 0, sizeof(sps));
	memset(&pps, 0, sizeof(pps));
	writeBits(&sps, 66, 8);
	writeBits(&sps, 0xC0, 8);
	writeBits(&sps, 30, 8);
	writeUE(&sps, 0);
	writeUE(&sps, 0);
	writeUE(&sps, 2);
	writeUE(&sps, 1);
	writeBit(&sps, 0);
	writeUE(&sps, mbw - 1);
	writeUE(&sps, mbh - 1);
	writeBit(&sps, 1);
	writeBit(&sps, 1);
	if (mbw * 16 != w || mbh * 16 != h)
	{
		writeBit(&sps, 1);
		writeUE(&sps, 0);
		writeUE(&sps, (mbw * 16 - w) / 2);
		writeUE(&sps, 0);
		writeUE(&sps, (mbh * 16 - h) / 2);
	}
	else
		writeBit(&sps, 0);
	writeBit(&sps, 0);
	n = writeNAL(out, 0x67, &sps);
	writeUE(&pps, 0);
	writeUE(&pps, 0);
	writeBit(&pps, 0);
	writeBit(&pps, 0);
	writeUE(&pps, 0);
	writeUE(&pps, 0);
	writeUE(&pps, 0);
	writeBit(&pps, 0);
	writeBits(&pps, 0, 2);
	writeUE(&pps, 0);
	writeUE(&pps, 0);
	writeUE(&pps, 0);
	writeBit(&pps, 1);
	writeBit(&pps, 0);
	writeBit(&pps, 0);
	return n + writeNAL(out + n, 0x68, &pps);
}

/* an H.264 frame of the rendition: SPS/PPS first on a key frame, then the source NAL units but its own parameter sets */
static int encodeH264(unsigned char *out, int w, int h, int key, const unsigned char *src, int len)
{
	int n = key ? writeParameterSets(out, w, h) : 0, pos = 0;
	while (pos + 4 <= len)
	{
		int size = (src[pos] << 24) | (src[pos + 1] << 16) | (src[pos + 2] << 8) | src[pos + 3];
		if (size <= 0 || pos + 4 + size > len)
			break;
		if ((src[pos + 4] & 0x1F) != 7 && (src[pos + 4] & 0x1F) != 8)
		{
			memcpy(out + n, src + pos, 4 + size);
			n += 4 + size;
		}
		pos += 4 + size;
	}
	return n;
}

/* JNI helpers */
static void setLong(JNIEnv *env, jobject obj, const char *field, jlong v)
{
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"), v);
}

static void setInt(JNIEnv *env, jobject obj, const char *field, jint v)
{
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), v);
}

static jint getInt(JNIEnv *env, jobject obj, const char *field)
{
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"));
}

static void listAdd(JNIEnv *env, jobject list, jobject item)
{
	jclass listClass = (*env)->FindClass(env, "java/util/List");
	(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), item);
}

/* a TranscoderPacket {buffer, offset 0, len, timecode, frameType} added to the list */
static void addPacket(JNIEnv *env, jobject list, const unsigned char *data, int len, jlong tc, int type)
{
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	jobject p = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jbyteArray buf = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)data);
	(*env)->SetObjectField(env, p, (*env)->GetFieldID(env, cls, "buffer", "[B"), buf);
	setLong(env, p, "len", len);
	setLong(env, p, "timecode", tc);
	setInt(env, p, "frameType", type);
	listAdd(env, list, p);
}

/* copies a Java overlay frame (BGRA bytes, size, stride, destination) into a layer; null clears it */
static void setOverlay(JNIEnv *env, Overlay *o, jobject frame)
{
	jbyteArray bytes;
	jclass cls;
	int len;
	free(o->bgra);
	memset(o, 0, sizeof(Overlay));
	if (frame == NULL)
		return;
	cls = (*env)->GetObjectClass(env, frame);
	bytes = (jbyteArray)(*env)->GetObjectField(env, frame, (*env)->GetFieldID(env, cls, "bytes", "[B"));
	if (bytes == NULL)
		return;
	o->iw = getInt(env, frame, "width");
	o->ih = getInt(env, frame, "height");
	o->stride = getInt(env, frame, "stride");
	if (o->stride <= 0)
		o->stride = o->iw * 4;
	o->x = getInt(env, frame, "dstX");
	o->y = getInt(env, frame, "dstY");
	o->w = getInt(env, frame, "dstWidth");
	o->h = getInt(env, frame, "dstHeight");
	len = (*env)->GetArrayLength(env, bytes) - getInt(env, frame, "frameStartOffset");
	if (len < o->stride * o->ih)
		return;
	o->bgra = malloc(len);
	(*env)->GetByteArrayRegion(env, bytes, getInt(env, frame, "frameStartOffset"), len, (jbyte *)o->bgra);
	o->set = 1;
}

/* fills a Java video frame with the picture, resampled when the frame asks for another size */
static void getPicture(JNIEnv *env, Picture *p, jlong tc, jobject frame)
{
	Picture out;
	jbyteArray bytes;
	int w = getInt(env, frame, "width"), h = getInt(env, frame, "height");
	if (p->bgra == NULL)
		return;
	if (w <= 0 || h <= 0)
	{
		w = p->w;
		h = p->h;
	}
	memset(&out, 0, sizeof(out));
	ensurePicture(&out, w, h);
	resample(p, 0, 0, p->w, p->h, &out, 0, 0, w, h);
	bytes = (*env)->NewByteArray(env, w * h * 4);
	(*env)->SetByteArrayRegion(env, bytes, 0, w * h * 4, (const jbyte *)out.bgra);
	free(out.bgra);
	(*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), "bytes", "[B"), bytes);
	setInt(env, frame, "width", w);
	setInt(env, frame, "height", h);
	setInt(env, frame, "stride", w * 4);
	setLong(env, frame, "fourcc", 0x41524742L);
	setLong(env, frame, "timecode", tc);
}

#define FN(name) JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define LOCKED(h) Session *s = get(h); if (s == NULL) return -1; pthread_mutex_lock(&s->lock);
#define UNLOCK(v) pthread_mutex_unlock(&s->lock); return v;

FN(nativeInitialize)(JNIEnv *env, jobject self)
{
	return 0;
}

FN(createInstance)(JNIEnv *env, jobject self)
{
	int i;
	pthread_mutex_lock(&tableLock);
	for (i = 0; i < MAX_SESSIONS; i++)
	{
		if (!sessions[i].used)
		{
			memset(&sessions[i], 0, sizeof(Session));
			pthread_mutex_init(&sessions[i].lock, NULL);
			sessions[i].used = 1;
			logLine(&sessions[i], 1, "transcoder stand-in: session created");
			pthread_mutex_unlock(&tableLock);
			return i + 1;
		}
	}
	pthread_mutex_unlock(&tableLock);
	return 0;
}

FN(destroyInstance)(JNIEnv *env, jobject self, jlong h)
{
	int i, j;
	LOCKED(h)
	for (i = 0; i < MAX_PENDING; i++)
		freeFrame(&s->pending[i]);
	for (i = 0; i < s->decCount; i++)
	{
		freeFrame(&s->decFrames[i]);
		free(s->decPics[i].bgra);
	}
	for (i = 0; i < s->setCount; i++)
	{
		freeFrame(&s->sets[i].frame);
		for (j = 0; j < MAX_ITEMS; j++)
			free(s->sets[i].pics[j].bgra);
	}
	for (i = 0; i < MAX_ITEMS; i++)
	{
		for (j = 0; j < MAX_PENDING; j++)
			freeFrame(&s->venc[i].out[j]);
		for (j = 0; j < MAX_LAYERS; j++)
			free(s->sizes[i].layers[j].bgra);
	}
	for (i = 0; i < MAX_LAYERS; i++)
		free(s->decLayers[i].bgra);
	for (i = 0; i < s->audioSlotCount; i++)
		freeFrame(&s->audioSlots[i]);
	free(s->decFrames);
	free(s->decPics);
	free(s->sets);
	free(s->audioSlots);
	pthread_mutex_unlock(&s->lock);
	pthread_mutex_destroy(&s->lock);
	pthread_mutex_lock(&tableLock);
	s->used = 0;
	pthread_mutex_unlock(&tableLock);
	return 0;
}

FN(getLicenseChallenge)(JNIEnv *env, jobject self, jlong h, jobject challenge)
{
	setLong(env, challenge, "value", 0x0123456789ABCDEFLL ^ h);
	return 0;
}

FN(setLicenseResponse)(JNIEnv *env, jobject self, jlong h, jlong response)
{
	return 0;
}

FN(getLogStatements)(JNIEnv *env, jobject self, jlong h, jobject list)
{
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	Session *s = get(h);
	LogLine *lines;
	int *count, i;
	if (s)
		pthread_mutex_lock(&s->lock);
	else
		pthread_mutex_lock(&tableLock);
	lines = s ? s->logs : globalLogs;
	count = s ? &s->logCount : &globalLogCount;
	for (i = 0; i < *count; i++)
	{
		jobject stmt = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
		setInt(env, stmt, "level", lines[i].level);
		setInt(env, stmt, "contextType", -1);
		(*env)->SetObjectField(env, stmt, (*env)->GetFieldID(env, cls, "statement", "Ljava/lang/String;"), (*env)->NewStringUTF(env, lines[i].text));
		listAdd(env, list, stmt);
	}
	*count = 0;
	if (s)
		pthread_mutex_unlock(&s->lock);
	else
		pthread_mutex_unlock(&tableLock);
	return 0;
}

/* video decode */
static jlong videoDecoderCreate(jlong h, jlong codec)
{
	LOCKED(h)
	s->vcodec = (int)codec;
	logLine(s, 1, "transcoder stand-in: video decoder created");
	UNLOCK(0)
}

FN(videoDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong impl, jlong fourcc)
{
	return videoDecoderCreate(h, codec);
}

FN(videoDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong format)
{
	return videoDecoderCreate(h, codec);
}

FN(videoDecoderSetGPUID)(JNIEnv *env, jobject self, jlong h, jlong gpu)
{
	return get(h) ? 0 : -1;
}

FN(videoDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong h, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(videoDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong h, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(videoDecoderInitialize)(JNIEnv *env, jobject self, jlong h)
{
	return get(h) ? 0 : -1;
}

FN(videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong h, jlong count)
{
	LOCKED(h)
	if (count > s->decCount)
	{
		s->decFrames = realloc(s->decFrames, count * sizeof(Frame));
		s->decPics = realloc(s->decPics, count * sizeof(Picture));
		memset(s->decFrames + s->decCount, 0, (count - s->decCount) * sizeof(Frame));
		memset(s->decPics + s->decCount, 0, (count - s->decCount) * sizeof(Picture));
		s->decCount = (int)count;
	}
	UNLOCK(0)
}

/* the source size from the H.264 decoder configuration record (avcC); other codecs keep a default size */
FN(videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer, jlong offset, jlong length)
{
	jbyte *b;
	int w = 0, ht = 0;
	LOCKED(h)
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (s->vcodec == 7)
	{
		const unsigned char *c = (const unsigned char *)b + offset;
		int spsLen = length >= 8 ? (c[6] << 8) | c[7] : 0;
		if (length < 8 || c[0] != 1 || (c[5] & 0x1F) < 1 || 8 + spsLen > length || !spsSize(c + 8, spsLen, &w, &ht))
		{
			(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
			UNLOCK(1)
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	s->srcW = w > 0 ? w : 320;
	s->srcH = ht > 0 ? ht : 240;
	UNLOCK(0)
}

FN(videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer, jlong offset, jlong length, jlong pts, jlong frameType)
{
	jbyte *b;
	LOCKED(h)
	if (s->pendingCount >= MAX_PENDING)
	{
		UNLOCK(1)
	}
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	copyFrame(&s->pending[s->pendingCount++], (const unsigned char *)b + offset, (int)length, pts, (int)frameType);
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	UNLOCK(0)
}

/* each added frame comes out at once: flags 1 (input done) | 2 | 4 (picture ready and valid) | 8 (key frame) */
FN(videoDecoderDecode)(JNIEnv *env, jobject self, jlong h, jlong slot, jobject result)
{
	jlong flags = 1;
	LOCKED(h)
	if (s->pendingCount > 0 && slot >= 0 && slot < s->decCount)
	{
		Frame f = s->pending[0];
		memmove(s->pending, s->pending + 1, (s->pendingCount - 1) * sizeof(Frame));
		memset(&s->pending[--s->pendingCount], 0, sizeof(Frame));
		freeFrame(&s->decFrames[slot]);
		s->decFrames[slot] = f;
		ensurePicture(&s->decPics[slot], s->srcW > 0 ? s->srcW : 320, s->srcH > 0 ? s->srcH : 240);
		blank(&s->decPics[slot]);
		drawOverlays(&s->decPics[slot], s->decLayers);
		flags = 1 | 2 | 4 | (f.type == 1 ? 8 : 0);
	}
	pthread_mutex_unlock(&s->lock);
	setLong(env, result, "value", flags);
	return 0;
}

FN(videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong h, jlong slot, jobject frame)
{
	LOCKED(h)
	if (slot >= 0 && slot < s->decCount)
		getPicture(env, &s->decPics[slot], s->decFrames[slot].tc, frame);
	UNLOCK(0)
}

FN(videoDecoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong h, jlong layer, jobject frame)
{
	LOCKED(h)
	if (layer < 0 || layer >= MAX_LAYERS)
	{
		UNLOCK(1)
	}
	setOverlay(env, &s->decLayers[layer], frame);
	UNLOCK(0)
}

/* the decoded picture scaled into every rendition size of encoder buffer set encodeSlot, with its overlays */
FN(videoDecoderTransferFrame)(JNIEnv *env, jobject self, jlong h, jlong decodeSlot, jlong encodeSlot)
{
	int i;
	LOCKED(h)
	if (decodeSlot < 0 || decodeSlot >= s->decCount || encodeSlot < 0 || encodeSlot >= s->setCount || s->decPics[decodeSlot].bgra == NULL)
	{
		UNLOCK(1)
	}
	{
		Picture *src = &s->decPics[decodeSlot];
		EncoderSet *set = &s->sets[encodeSlot];
		copyFrame(&set->frame, s->decFrames[decodeSlot].data, s->decFrames[decodeSlot].len, s->decFrames[decodeSlot].tc, s->decFrames[decodeSlot].type);
		for (i = 0; i < s->sizeCount; i++)
		{
			SizeDef *d = &s->sizes[i];
			int sx = 0, sy = 0, sw = src->w, sh = src->h, dx = 0, dy = 0, dw = d->w, dh = d->h;
			if (d->hasCrop)
			{
				sx = (int)d->crop[0];
				sw = src->w - (int)(d->crop[0] + d->crop[1]);
				sy = (int)d->crop[2];
				sh = src->h - (int)(d->crop[2] + d->crop[3]);
			}
			else if (d->hasSrc)
			{
				sx = (int)d->src[0];
				sy = (int)d->src[1];
				sw = (int)d->src[2];
				sh = (int)d->src[3];
			}
			if (d->hasDst)
			{
				dx = (int)d->dst[0];
				dy = (int)d->dst[1];
				dw = (int)d->dst[2];
				dh = (int)d->dst[3];
			}
			if (d->hasPad)
			{
				dx += (int)d->pad[0];
				dw -= (int)(d->pad[0] + d->pad[1]);
				dy += (int)d->pad[2];
				dh -= (int)(d->pad[2] + d->pad[3]);
			}
			ensurePicture(&set->pics[i], d->w, d->h);
			blank(&set->pics[i]);
			resample(src, sx, sy, sw, sh, &set->pics[i], dx, dy, dw, dh);
			drawOverlays(&set->pics[i], d->layers);
		}
	}
	UNLOCK(0)
}

/* video scale buffers */
FN(videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong h, jlong count)
{
	LOCKED(h)
	if (count > s->setCount)
	{
		s->sets = realloc(s->sets, count * sizeof(EncoderSet));
		memset(s->sets + s->setCount, 0, (count - s->setCount) * sizeof(EncoderSet));
		s->setCount = (int)count;
	}
	UNLOCK(0)
}

static jlong bufferAdd(JNIEnv *env, jlong h, jlong width, jlong height, jobject index)
{
	LOCKED(h)
	if (s->sizeCount >= MAX_ITEMS || width <= 0 || height <= 0)
	{
		UNLOCK(1)
	}
	s->sizes[s->sizeCount].w = (int)width;
	s->sizes[s->sizeCount].h = (int)height;
	setLong(env, index, "value", s->sizeCount++);
	UNLOCK(0)
}

FN(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong h, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject index)
{
	return bufferAdd(env, h, width, height, index);
}

FN(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong h, jlong width, jlong height, jlong fitMode, jobject index)
{
	return bufferAdd(env, h, width, height, index);
}

FN(videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong h, jlong encodeSlot, jlong sizeIndex, jobject frame)
{
	LOCKED(h)
	if (encodeSlot >= 0 && encodeSlot < s->setCount && sizeIndex >= 0 && sizeIndex < s->sizeCount)
		getPicture(env, &s->sets[encodeSlot].pics[sizeIndex], s->sets[encodeSlot].frame.tc, frame);
	UNLOCK(0)
}

FN(videoEncoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong h, jlong sizeIndex, jlong layer, jobject frame)
{
	LOCKED(h)
	if (sizeIndex < 0 || sizeIndex >= s->sizeCount || layer < 0 || layer >= MAX_LAYERS)
	{
		UNLOCK(1)
	}
	setOverlay(env, &s->sizes[sizeIndex].layers[layer], frame);
	UNLOCK(0)
}

/* a rectangle of a rendition size (4 numbers, or null to clear) */
static jlong setRect(JNIEnv *env, jlong h, jlong sizeIndex, jlongArray rect, int which)
{
	long long *to;
	int *has;
	LOCKED(h)
	if (sizeIndex < 0 || sizeIndex >= s->sizeCount)
	{
		UNLOCK(1)
	}
	to = which == 0 ? s->sizes[sizeIndex].crop : which == 1 ? s->sizes[sizeIndex].src : which == 2 ? s->sizes[sizeIndex].pad : s->sizes[sizeIndex].dst;
	has = which == 0 ? &s->sizes[sizeIndex].hasCrop : which == 1 ? &s->sizes[sizeIndex].hasSrc : which == 2 ? &s->sizes[sizeIndex].hasPad : &s->sizes[sizeIndex].hasDst;
	*has = rect != NULL && (*env)->GetArrayLength(env, rect) >= 4;
	if (*has)
		(*env)->GetLongArrayRegion(env, rect, 0, 4, (jlong *)to);
	UNLOCK(0)
}

FN(videoEncoderBufferSetCrop)(JNIEnv *env, jobject self, jlong h, jlong sizeIndex, jlongArray rect)
{
	return setRect(env, h, sizeIndex, rect, 0);
}

FN(videoEncoderBufferSetSourceRect)(JNIEnv *env, jobject self, jlong h, jlong sizeIndex, jlongArray rect)
{
	return setRect(env, h, sizeIndex, rect, 1);
}

FN(videoEncoderBufferSetPadding)(JNIEnv *env, jobject self, jlong h, jlong sizeIndex, jlongArray rect)
{
	return setRect(env, h, sizeIndex, rect, 2);
}

FN(videoEncoderBufferSetDestinationRect)(JNIEnv *env, jobject self, jlong h, jlong sizeIndex, jlongArray rect)
{
	return setRect(env, h, sizeIndex, rect, 3);
}

/* video encode */
FN(videoEncoderAdd)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong impl, jobject encoder)
{
	int i;
	LOCKED(h)
	if (codec != 7 && codec != 8)
	{
		UNLOCK(1)
	}
	for (i = 0; i < MAX_ITEMS; i++)
	{
		if (!s->venc[i].used)
		{
			memset(&s->venc[i], 0, sizeof(VideoEncoder));
			s->venc[i].used = 1;
			s->venc[i].codec = (int)codec;
			setLong(env, encoder, "value", i + 1);
			logLine(s, 1, "transcoder stand-in: video encoder added");
			UNLOCK(0)
		}
	}
	UNLOCK(1)
}

#define VENC(e) if (e < 1 || e > MAX_ITEMS || !s->venc[e - 1].used) { UNLOCK(1) } VideoEncoder *v = &s->venc[e - 1];

FN(videoEncoderSetDefaults)(JNIEnv *env, jobject self, jlong h, jlong e, jlong profile, jlong flags)
{
	LOCKED(h)
	VENC(e)
	(void)v;
	UNLOCK(0)
}

FN(videoEncoderSetBitrate)(JNIEnv *env, jobject self, jlong h, jlong e, jlong bitrate)
{
	LOCKED(h)
	VENC(e)
	(void)v;
	UNLOCK(0)
}

FN(videoEncoderSetFrameSize)(JNIEnv *env, jobject self, jlong h, jlong e, jlong width, jlong height)
{
	LOCKED(h)
	VENC(e)
	v->w = (int)width;
	v->h = (int)height;
	UNLOCK(0)
}

FN(videoEncoderSetKeyFrameFollow)(JNIEnv *env, jobject self, jlong h, jlong e, jlong follow)
{
	LOCKED(h)
	VENC(e)
	(void)v;
	UNLOCK(0)
}

FN(videoEncoderSetFrameRate)(JNIEnv *env, jobject self, jlong h, jlong e, jdouble rate)
{
	LOCKED(h)
	VENC(e)
	(void)v;
	UNLOCK(0)
}

FN(videoEncoderSetGPUID)(JNIEnv *env, jobject self, jlong h, jlong e, jlong gpu)
{
	LOCKED(h)
	VENC(e)
	(void)v;
	UNLOCK(0)
}

FN(videoEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong h, jlong e, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(videoEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong h, jlong e, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(videoEncoderInitialize)(JNIEnv *env, jobject self, jlong h, jlong e)
{
	LOCKED(h)
	VENC(e)
	UNLOCK(v->w > 0 && v->h > 0 ? 0 : 1)
}

/* flags: 0 follow the source's key frames, 1 force a key frame, 2 force no key frame */
FN(videoEncoderAddFrame)(JNIEnv *env, jobject self, jlong h, jlong e, jlong encodeSlot, jlong sizeIndex, jlong flags)
{
	LOCKED(h)
	VENC(e)
	if (encodeSlot < 0 || encodeSlot >= s->setCount || s->sets[encodeSlot].frame.data == NULL || v->outCount >= MAX_PENDING)
	{
		UNLOCK(1)
	}
	{
		Frame *in = &s->sets[encodeSlot].frame;
		int key = flags == 1 || (flags == 0 && in->type == 1);
		unsigned char *out = malloc(in->len + 256);
		int len = v->codec == 7 ? encodeH264(out, v->w, v->h, key, in->data, in->len) : in->len;
		if (v->codec != 7)
			memcpy(out, in->data, in->len);
		copyFrame(&v->out[v->outCount++], out, len, in->tc, key ? 1 : 2);
		free(out);
	}
	UNLOCK(0)
}

FN(videoEncoderGetEncodedFrames)(JNIEnv *env, jobject self, jlong h, jlong e, jobject list)
{
	int i;
	LOCKED(h)
	VENC(e)
	for (i = 0; i < v->outCount; i++)
	{
		addPacket(env, list, v->out[i].data, v->out[i].len, v->out[i].tc, v->out[i].type);
		freeFrame(&v->out[i]);
	}
	v->outCount = 0;
	UNLOCK(0)
}

/* audio decode */
static const int AAC_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static jlong audioDecoderCreate(jlong h, jlong codec)
{
	LOCKED(h)
	s->acodec = (int)codec;
	s->firstFrameDone = 0;
	logLine(s, 1, "transcoder stand-in: audio decoder created");
	UNLOCK(0)
}

FN(audioDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong impl)
{
	return audioDecoderCreate(h, codec);
}

FN(audioDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong impl, jlong maxSamples)
{
	return audioDecoderCreate(h, codec);
}

FN(audioDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong h, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(audioDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong h, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(audioDecoderInitialize)(JNIEnv *env, jobject self, jlong h)
{
	return get(h) ? 0 : -1;
}

/* the AAC AudioSpecificConfig gives the sample rate and channels */
FN(audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer, jlong offset, jlong length)
{
	jbyte *b;
	LOCKED(h)
	if (length < 2)
	{
		UNLOCK(1)
	}
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	{
		const unsigned char *c = (const unsigned char *)b + offset;
		int index = ((c[0] & 0x07) << 1) | (c[1] >> 7);
		s->arate = index < 13 ? AAC_RATES[index] : 44100;
		s->achannels = (c[1] >> 3) & 0x0F;
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	UNLOCK(0)
}

FN(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong h)
{
	Session *s = get(h);
	return s && s->firstFrameDone ? 1 : 0;
}

/* the first frame sets the format: AAC from its config, MP3 from its header, PCM from the 9-byte block (1, rate, channels) */
FN(audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer, jlong offset, jlong length)
{
	static const int MP3_RATES[3][3] = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}};
	jbyte *b;
	LOCKED(h)
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	{
		const unsigned char *c = (const unsigned char *)b + offset;
		if ((s->acodec == 7 || s->acodec == 8) && length >= 9 && c[0] == 1)
		{
			s->arate = (c[1] << 24) | (c[2] << 16) | (c[3] << 8) | c[4];
			s->achannels = (c[5] << 24) | (c[6] << 16) | (c[7] << 8) | c[8];
		}
		else if (s->acodec == 2 && length >= 4 && c[0] == 0xFF && (c[1] & 0xE0) == 0xE0)
		{
			int version = (c[1] >> 3) & 3, index = (c[2] >> 2) & 3;
			s->arate = index == 3 ? 0 : version == 3 ? (index == 0 ? 44100 : index == 1 ? 48000 : 32000) : MP3_RATES[version][index];
			s->achannels = (c[3] >> 6) == 3 ? 1 : 2;
		}
		else if (s->acodec == 11)
		{
			s->arate = 16000;
			s->achannels = 1;
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	s->firstFrameDone = s->arate > 0 && s->achannels > 0;
	UNLOCK(s->firstFrameDone ? 0 : 1)
}

FN(audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer, jlong offset, jlong length, jlong timecode, jlong slot)
{
	jbyte *b;
	LOCKED(h)
	if (slot < 0)
	{
		UNLOCK(1)
	}
	if (slot >= s->audioSlotCount)
	{
		s->audioSlots = realloc(s->audioSlots, (slot + 1) * sizeof(Frame));
		memset(s->audioSlots + s->audioSlotCount, 0, (slot + 1 - s->audioSlotCount) * sizeof(Frame));
		s->audioSlotCount = (int)slot + 1;
	}
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	copyFrame(&s->audioSlots[slot], (const unsigned char *)b + offset, (int)length, timecode, 1);
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	UNLOCK(0)
}

FN(audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong h)
{
	return get(h) ? 0 : -1;
}

FN(audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong h, jobject rate)
{
	LOCKED(h)
	pthread_mutex_unlock(&s->lock);
	setLong(env, rate, "value", s->arate);
	return 0;
}

FN(audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong h, jobject channels)
{
	LOCKED(h)
	pthread_mutex_unlock(&s->lock);
	setLong(env, channels, "value", s->achannels);
	return 0;
}

FN(audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong h, jlong count)
{
	LOCKED(h)
	if (count > s->audioSlotCount)
	{
		s->audioSlots = realloc(s->audioSlots, count * sizeof(Frame));
		memset(s->audioSlots + s->audioSlotCount, 0, (count - s->audioSlotCount) * sizeof(Frame));
		s->audioSlotCount = (int)count;
	}
	UNLOCK(0)
}

FN(audioDecoderBuffersAllocate)(JNIEnv *env, jobject self, jlong h, jlong samples, jlong channels, jlong rate)
{
	return get(h) && samples > 0 ? 0 : -1;
}

/* audio encode */
FN(audioEncoderAdd)(JNIEnv *env, jobject self, jlong h, jlong codec, jlong sets, jobject encoder)
{
	int i;
	LOCKED(h)
	if (codec != 10 && codec != 9)
	{
		UNLOCK(1)
	}
	for (i = 0; i < MAX_ITEMS; i++)
	{
		if (!s->aenc[i].used)
		{
			memset(&s->aenc[i], 0, sizeof(AudioEncoder));
			s->aenc[i].used = 1;
			s->aenc[i].codec = (int)codec;
			setLong(env, encoder, "value", i + 1);
			UNLOCK(0)
		}
	}
	UNLOCK(1)
}

#define AENC(e) if (e < 1 || e > MAX_ITEMS || !s->aenc[e - 1].used) { UNLOCK(1) } AudioEncoder *a = &s->aenc[e - 1];

FN(audioEncoderSetSampleRate)(JNIEnv *env, jobject self, jlong h, jlong e, jlong rate)
{
	LOCKED(h)
	AENC(e)
	a->rate = (int)rate;
	UNLOCK(0)
}

FN(audioEncoderSetChannels)(JNIEnv *env, jobject self, jlong h, jlong e, jlong channels)
{
	LOCKED(h)
	AENC(e)
	a->channels = (int)channels;
	UNLOCK(0)
}

FN(audioEncoderSetQuality)(JNIEnv *env, jobject self, jlong h, jlong e, jdouble quality)
{
	LOCKED(h)
	AENC(e)
	(void)a;
	UNLOCK(0)
}

FN(audioEncoderSetBitrate)(JNIEnv *env, jobject self, jlong h, jlong e, jlong bitrate)
{
	LOCKED(h)
	AENC(e)
	(void)a;
	UNLOCK(0)
}

FN(audioEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong h, jlong e, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(audioEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong h, jlong e, jobjectArray values)
{
	return get(h) ? 0 : -1;
}

FN(audioEncoderInitialize)(JNIEnv *env, jobject self, jlong h, jlong e)
{
	LOCKED(h)
	AENC(e)
	UNLOCK(a->rate > 0 && a->channels > 0 ? 0 : 1)
}

/* Vorbis: the identification, comment and setup headers (blank setup); AAC has none */
FN(audioEncoderGetHeaders)(JNIEnv *env, jobject self, jlong h, jlong e, jobject list)
{
	unsigned char id[30] = {1, 'v', 'o', 'r', 'b', 'i', 's'}, comment[16] = {3, 'v', 'o', 'r', 'b', 'i', 's'}, setup[8] = {5, 'v', 'o', 'r', 'b', 'i', 's'};
	LOCKED(h)
	AENC(e)
	if (a->codec == 9)
	{
		id[11] = (unsigned char)a->channels;
		id[12] = (unsigned char)a->rate;
		id[13] = (unsigned char)(a->rate >> 8);
		id[14] = (unsigned char)(a->rate >> 16);
		id[28] = 0xB8;
		id[29] = 1;
		comment[15] = 1;
		addPacket(env, list, id, sizeof(id), 0, 1);
		addPacket(env, list, comment, sizeof(comment), 0, 1);
		addPacket(env, list, setup, sizeof(setup), 0, 1);
	}
	UNLOCK(0)
}

/* one encoded frame per decoded one: AAC gets an ADTS header before the source bytes; timecode in samples */
FN(audioEncoderAddSampleBuffer)(JNIEnv *env, jobject self, jlong h, jlong e, jlong slot, jobject list)
{
	LOCKED(h)
	AENC(e)
	if (slot < 0 || slot >= s->audioSlotCount || s->audioSlots[slot].data == NULL)
	{
		UNLOCK(1)
	}
	{
		Frame *in = &s->audioSlots[slot];
		jlong samples = in->tc * a->rate / 1000;
		if (a->codec == 10)
		{
			int i, index = 4, len = in->len + 7;
			unsigned char *out = malloc(len);
			for (i = 0; i < 13; i++)
			{
				if (AAC_RATES[i] == a->rate)
					index = i;
			}
			out[0] = 0xFF;
			out[1] = 0xF1;
			out[2] = (unsigned char)((1 << 6) | (index << 2) | ((a->channels >> 2) & 1));
			out[3] = (unsigned char)(((a->channels & 3) << 6) | ((len >> 11) & 3));
			out[4] = (unsigned char)(len >> 3);
			out[5] = (unsigned char)(((len & 7) << 5) | 0x1F);
			out[6] = 0xFC;
			memcpy(out + 7, in->data, in->len);
			addPacket(env, list, out, len, samples, 1);
			free(out);
		}
		else
			addPacket(env, list, in->data, in->len, samples, 1);
	}
	UNLOCK(0)
}

/* VOD: one output per input frame, each 5 reserved bytes then the H.264 frame of the settings' size (SPS/PPS first on
   the first frame and on key frames) */
FN(vodTranscodeFrames)(JNIEnv *env, jobject self, jlong h, jobject settings, jobjectArray packets, jobject list)
{
	int i, n, w, ht;
	LOCKED(h)
	pthread_mutex_unlock(&s->lock);
	w = getInt(env, settings, "videoWidth");
	ht = getInt(env, settings, "videoHeight");
	n = packets == NULL ? 0 : (*env)->GetArrayLength(env, packets);
	for (i = 0; i < n; i++)
	{
		jobject p = (*env)->GetObjectArrayElement(env, packets, i);
		jclass cls = (*env)->GetObjectClass(env, p);
		jbyteArray buf = (jbyteArray)(*env)->GetObjectField(env, p, (*env)->GetFieldID(env, cls, "buffer", "[B"));
		int off = getInt(env, p, "offset"), type = getInt(env, p, "frameType");
		jlong len = (*env)->GetLongField(env, p, (*env)->GetFieldID(env, cls, "len", "J"));
		jlong tc = (*env)->GetLongField(env, p, (*env)->GetFieldID(env, cls, "timecode", "J"));
		int size = (int)len;
		unsigned char *out = malloc(size + 256 + 5);
		jbyte *b;
		if (buf == NULL || size < 0)
		{
			free(out);
			continue;
		}
		b = (*env)->GetByteArrayElements(env, buf, NULL);
		memset(out, 0, 5);
		size = encodeH264(out + 5, w, ht, i == 0 || type == 1, (const unsigned char *)b + off, size);
		(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
		addPacket(env, list, out, size + 5, tc, i == 0 || type == 1 ? 1 : 2);
		free(out);
	}
	return 0;
}
