/*
 * Stand-in for the native transcoder library that the transcoder part (016, class
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative) calls through JNI. The real library decodes,
 * scales and encodes video and audio; this machine has none, and every Java caller of those calls sits behind a
 * licence check that refuses, so this plain stand-in only keeps the same calls answering:
 * - createInstance and the calls that add an encoder or a rendition buffer hand back a new handle (1, 2, ...);
 * - every call returns 0; a decode reports its packet taken (flag 1) and no picture;
 * - the VOD call hands back the packets it is given, unchanged; no other call adds packets, log lines or frames.
 * Built by: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o lib-native/libtranscodernative.so
 * stubs/src/main/c/transcoder_native.c -lpthread
 */
#include <jni.h>

static jlong lastHandle = 0;

static void setValue(JNIEnv *env, jobject ref, jlong v)
{
	(*env)->SetLongField(env, ref, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ref), "value", "J"), v);
}

static jlong handOut(JNIEnv *env, jobject ref)
{
	setValue(env, ref, __sync_add_and_fetch(&lastHandle, 1));
	return 0;
}

#define FN(name) JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define OK(name, ...) FN(name)(JNIEnv *env, jobject self, __VA_ARGS__) { return 0; }
#define HANDLE(name, ...) FN(name)(JNIEnv *env, jobject self, __VA_ARGS__, jobject ref) { return handOut(env, ref); }

FN(nativeInitialize)(JNIEnv *env, jobject self)
{
	return 0;
}

FN(createInstance)(JNIEnv *env, jobject self)
{
	return __sync_add_and_fetch(&lastHandle, 1);
}

OK(destroyInstance, jlong trId)
OK(getLicenseChallenge, jlong trId, jobject challenge)
OK(setLicenseResponse, jlong trId, jlong response)
OK(getLogStatements, jlong trId, jobject statements)

FN(vodTranscodeFrames)(JNIEnv *env, jobject self, jlong trId, jobject vodSettings, jobjectArray packets, jobject resultPackets)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
	jsize i;
	for (i = 0; i < (*env)->GetArrayLength(env, packets); i++)
	{
		jobject packet = (*env)->GetObjectArrayElement(env, packets, i);
		(*env)->CallBooleanMethod(env, resultPackets, add, packet);
		(*env)->DeleteLocalRef(env, packet);
	}
	return 0;
}

/* video decode */
OK(videoDecoderCreate__JJJJ, jlong trId, jlong codec, jlong flags, jlong decodeFlags)
OK(videoDecoderCreate__JJJ, jlong trId, jlong codec, jlong format)
OK(videoDecoderBuffersCreate, jlong videoDecoderId, jlong maxDecodedFrames)
OK(videoDecoderBufferGetVideoFrame, jlong videoDecoderId, jlong videoDecoderBufferId, jobject videoFrame)
OK(videoDecoderBufferSetOverlayVideoFrame, jlong videoDecoderId, jlong videoDecoderBufferId, jobject videoFrame)
OK(videoDecoderSetGPUID, jlong videoDecoderId, jlong gpuID)
OK(videoDecoderSetParameterValues, jlong videoDecoderId, jobjectArray parameterValues)
OK(videoDecoderGetParameterValues, jlong videoDecoderId, jobjectArray parameterValues)
OK(videoDecoderInitialize, jlong videoDecoderId)
OK(videoDecoderDecodeCodecConfig, jlong videoDecoderId, jbyteArray buffer, jlong offset, jlong length)
OK(videoDecoderAddFrame, jlong videoDecoderId, jbyteArray buffer, jlong offset, jlong length, jlong duration, jlong flags)
OK(videoDecoderTransferFrame, jlong videoDecoderId, jlong videoDecoderBufferId, jlong index)

FN(videoDecoderDecode)(JNIEnv *env, jobject self, jlong videoDecoderId, jlong videoDecoderBufferId, jobject result)
{
	setValue(env, result, 1);
	return 0;
}

/* video scale and encode */
OK(videoEncoderBufferSetsCreate, jlong vencID, jlong bufferCount)
HANDLE(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2, jlong vencID, jlong vencBufferSetID, jlong encoderType, jlong resizerType, jlong scalerType)
HANDLE(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2, jlong vencID, jlong vencBufferSetID, jlong encoderType, jlong scalerType)
OK(videoEncoderBufferGetVideoFrame, jlong vencID, jlong vencBufferSetID, jlong vencBufferID, jobject videoFrame)
OK(videoEncoderBufferSetOverlayVideoFrame, jlong vencID, jlong vencBufferSetID, jlong vencBufferID, jobject videoFrame)
OK(videoEncoderBufferSetCrop, jlong vencID, jlong vencBufferSetID, jlongArray vencBufferCrop)
OK(videoEncoderBufferSetSourceRect, jlong vencID, jlong vencBufferSetID, jlongArray vencBufferSourceRect)
OK(videoEncoderBufferSetPadding, jlong vencID, jlong vencBufferSetID, jlongArray vencBufferPadding)
OK(videoEncoderBufferSetDestinationRect, jlong vencID, jlong vencBufferSetID, jlongArray vencBufferDestRect)
HANDLE(videoEncoderAdd, jlong trId, jlong vencCodecType, jlong vencType)
OK(videoEncoderSetDefaults, jlong vencID, jlong hardwareEncodeCodecType, jlong width, jlong height)
OK(videoEncoderSetBitrate, jlong vencID, jlong vencBufferSetID, jlong videoBitRate)
OK(videoEncoderSetFrameSize, jlong vencID, jlong vencBufferSetID, jlong width, jlong height)
OK(videoEncoderSetKeyFrameFollow, jlong vencID, jlong vencBufferSetID, jlong videoCodecKeyFrameDistance)
OK(videoEncoderSetFrameRate, jlong vencID, jlong vencBufferSetID, jdouble videoFrameRate)
OK(videoEncoderSetGPUID, jlong vencID, jlong vencBufferSetID, jlong codecImpl)
OK(videoEncoderGetParameterValues, jlong vencID, jlong vencBufferSetID, jobjectArray parameterValues)
OK(videoEncoderSetParameterValues, jlong vencID, jlong vencBufferSetID, jobjectArray parameterValues)
OK(videoEncoderInitialize, jlong vencID, jlong vencBufferSetID)
OK(videoEncoderAddFrame, jlong vencID, jlong vencBufferSetID, jlong vencBufferID, jlong duration, jlong flags)
OK(videoEncoderGetEncodedFrames, jlong vencID, jlong vencBufferSetID, jobject videoPackets)

/* audio decode */
OK(audioDecoderCreate__JJJJ, jlong trId, jlong codecType, jlong decodeType, jlong maxSampleBufferSize)
OK(audioDecoderCreate__JJJ, jlong trId, jlong codecType, jlong decodeType)
OK(audioDecoderSetParameterValues, jlong audioDecoderId, jobjectArray parameterValues)
OK(audioDecoderGetParameterValues, jlong audioDecoderId, jobjectArray parameterValues)
OK(audioDecoderInitialize, jlong audioDecoderId)
OK(audioDecoderDecodeCodecConfig, jlong audioDecoderId, jbyteArray buffer, jlong offset, jlong length)
OK(audioDecoderIsFirstFrameDecoded, jlong audioDecoderId)
OK(audioDecoderDecodeFirstFrame, jlong audioDecoderId, jbyteArray buffer, jlong offset, jlong length)
OK(audioDecoderDecodeFrame, jlong audioDecoderId, jbyteArray buffer, jlong offset, jlong length, jlong duration, jlong flags)
OK(audioDecoderResetDecodedFrameState, jlong audioDecoderId)
OK(audioDecoderGetSampleRate, jlong audioDecoderId, jobject sampleRate)
OK(audioDecoderGetChannels, jlong audioDecoderId, jobject channels)
OK(audioDecoderBuffersCreate, jlong audioDecoderId, jlong maxDecodedSamples)
OK(audioDecoderBuffersAllocate, jlong audioDecoderId, jlong bufferCount, jlong format, jlong channelFormat)

/* audio encode */
HANDLE(audioEncoderAdd, jlong trId, jlong encoderType, jlong bufferSetCount)
OK(audioEncoderSetSampleRate, jlong audioEncoderId, jlong audioEncoderBufferSetID, jlong sampleRate)
OK(audioEncoderSetChannels, jlong audioEncoderId, jlong audioEncoderBufferSetID, jlong channels)
OK(audioEncoderSetQuality, jlong audioEncoderId, jlong audioEncoderBufferSetID, jdouble quality)
OK(audioEncoderSetBitrate, jlong audioEncoderId, jlong audioEncoderBufferSetID, jlong bitrate)
OK(audioEncoderSetParameterValues, jlong audioEncoderId, jlong audioEncoderBufferSetID, jobjectArray parameterValues)
OK(audioEncoderGetParameterValues, jlong audioEncoderId, jlong audioEncoderBufferSetID, jobjectArray parameterValues)
OK(audioEncoderInitialize, jlong audioEncoderId, jlong audioEncoderBufferSetID)
OK(audioEncoderGetHeaders, jlong audioEncoderId, jlong audioEncoderBufferSetID, jobject config)
OK(audioEncoderAddSampleBuffer, jlong audioEncoderId, jlong audioEncoderBufferSetID, jlong audioEncoderBufferID, jobject encodedAudioFrames)
