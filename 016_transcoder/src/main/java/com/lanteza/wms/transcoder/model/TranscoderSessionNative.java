/*
 * Loads the transcoder's native libraries once, when the class is first initialized, and declares
 * the JNI entry points into them. The static block reads a list file from the bootstrap's native
 * library directory and passes each listed library to System.load. It then calls nativeInitialize
 * once on a throwaway instance. The native methods fall into groups for session instances,
 * licensing, VOD transcoding, video and audio decoders, video and audio encoders, and log
 * retrieval. Every group passes long handles from one call to the next, and each method returns a
 * long whose meaning the native side defines.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Holds only constants, the one-time loader state and native declarations, so an instance carries
 * no Java-side state of its own.
 */
public class TranscoderSessionNative {
	public final static long AAC_SAMPLEBUFFER_SIZE = 1024;
	/**
	 * Derived from the AAC size, so it is always twice that value: 2 * 1024 = 2048.
	 */
	public final static long MP3_SAMPLEBUFFER_SIZE = 2 * AAC_SAMPLEBUFFER_SIZE;

	public final static long CODEC_IMPL_DEFAULT = 0;

	/**
	 * The DECODERESULT values are distinct single bits, so one result can carry several at once
	 * and each is tested with a bitwise AND; for example FRAMEDONE | FRAMEVALID = 0x5.
	 */
	public final static long DECODERESULT_FRAMEDONE = 0x0000000000000001;
	public final static long DECODERESULT_FRAMEREADY = 0x0000000000000002;
	public final static long DECODERESULT_FRAMEVALID = 0x0000000000000004;
	public final static long DECODERESULT_FRAMESKIP = 0x0000000000000008;
	public final static long DECODERESULT_FRAMEERROR = 0x0000000000000010;
	public final static long DECODERESULT_SEQHEADER = 0x0000000000000020;
	public final static long DECODERESULT_ERROR = 0x0000000000000040;

	/**
	 * The H264 values run consecutively from 0 to 26, and LAST_H264_TYPE (27) sits one past the
	 * final entry, so it can serve as an exclusive upper bound.
	 */
	public final static long H264_BASELINE = 0;
	public final static long H264_CIF = 1;
	public final static long H264_MAIN = 2;
	public final static long H264_SVCD = 3;
	public final static long H264_D1 = 4;
	public final static long H264_HIGH = 5;
	public final static long H264_DVD = 6;
	public final static long H264_HD_DVD = 7;
	public final static long H264_BD = 8;
	public final static long H264_BD_HDMV = 9;
	public final static long H264_PSP = 10;
	public final static long H264_HDTV_720p = 11;
	public final static long H264_HDTV_1080i = 12;
	public final static long H264_iPOD = 13;
	public final static long H264_AVCHD = 14;
	public final static long H264_iPOD_640x480 = 15;
	public final static long H264_1SEG = 16;
	public final static long H264_INTRA_HIGH_10 = 17;
	public final static long H264_INTRA_CLASS_50 = 18;
	public final static long H264_INTRA_CLASS_100 = 19;
	public final static long H264_PSP_480x270 = 20;
	public final static long H264_PSP_640x480 = 21;
	public final static long H264_DIVX = 22;
	public final static long H264_FLASH_LOWRES = 23;
	public final static long H264_FLASH_HIGHRES = 24;
	public final static long H264_3GP = 25;
	public final static long H264_SILVERLIGHT = 26;
	public final static long H264_LAST_H264_TYPE = 27;

	/**
	 * Lies well outside the consecutive 0 to 27 range, so a check against LAST_H264_TYPE would
	 * exclude it.
	 */
	public final static long H264_HD_DVD_BD_MV = 64;

	/**
	 * Guards the loader so that the native libraries and nativeInitialize are attempted at most
	 * once per loaded class.
	 */
	private static boolean needsLoad = true;
	/**
	 * Monitor shared by every thread that reaches the static block, making the needsLoad check and
	 * the load a single atomic step.
	 */
	private static Object lock = new Object();

	static {
		synchronized(lock) {
			// Only load the resources once
			if(needsLoad) {
				// The flag is cleared before any loading starts, so a failed or partial load is
				// not retried later.
				needsLoad = false;

				BufferedReader in = null;
				// Every library path and log message is built from this directory, so the list
				// file and relative library names resolve against it.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				try {
					// Instruction file listing the native libraries to load
					File libLoadInfo = new File(nativeLibPath + FileChunk.getChars(22 - 6, ""));
					// When the list file is absent, only a warning with the directory is logged,
					// no library is loaded, and execution still falls through to nativeInitialize.
					if (libLoadInfo.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.getChars(125 - 122, "") + nativeLibPath + FileChunk.getChars(-42 - 63, ""));
						
						String strLine = "";
						in = new BufferedReader(new FileReader(libLoadInfo));
						while ((strLine = in.readLine()) != null) {
							// Trimming lets lines padded with spaces or tabs still match the
							// prefix and blank-line tests below.
							strLine = strLine.trim();
							if (strLine.startsWith("") || strLine.length() == 0)
								continue;

							String libName = strLine;
							// System.load needs a full path, so a name that fails this prefix test
							// is joined onto nativeLibPath before loading.
							if (!libName.startsWith("")) {
								libName = nativeLibPath + "" + libName;
							}
							
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.getChars(742 / 112, "") + libName);

							// Each library is loaded in its own try, so an Exception from one
							// entry is logged with the raw line and the loop moves on to the next
							// one.
							try {
								System.load(libName);
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.insert("", 965 / 172) + nativeLibPath + "" + strLine);
							}
						}
					} else {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.insert("", 6 + 105) + nativeLibPath);
					}

				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("", 13 * 39) + nativeLibPath);
				}
				// Runs after both the normal and the failing path, because the reader may have
				// been opened before an exception ended the loop.
				try {
					if (in != null) {
						in.close();
						in = null;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(5 * 63, "") + e.toString());
				}

				// An instance exists only so that the instance-level nativeInitialize can be
				// called; both the object and the returned long are discarded.
				TranscoderSessionNative transcoder = new TranscoderSessionNative();
				transcoder.nativeInitialize();
			}
		}
	}
	
	public native long nativeInitialize();

	/**
	 * Handles returned by the native side are passed back as the trId argument of the
	 * session-level calls below; destroyInstance takes that same kind of id.
	 */
	public native long createInstance();

	public native long destroyInstance(long trId);


	/**
	 * The challenge is returned through a by-reference holder, separate from the returned long,
	 * and setLicenseResponse hands the response back for the same trId.
	 */
	public native long getLicenseChallenge(long trId, TranscoderLongByReference challenge);

	public native long setLicenseResponse(long trId, long response);

	
	/**
	 * Converts a batch of input packets in one call and appends the produced packets to the
	 * caller's list.
	 */
	public native long vodTranscodeFrames(long trId, TranscoderNativeVODTranscoderSettings vodSettings, TranscoderPacket[] packets, List<TranscoderPacket> resultPackets);
	
	/**
	 * There are two overloads, one taking codec flags and decode flags and one taking a format;
	 * both are keyed on the session id.
	 */
	public native long videoDecoderCreate(long trId, long codec, long flags, long decodeFlags);
	public native long videoDecoderCreate(long trId, long codec, long format);
	public native long videoDecoderBuffersCreate(long videoDecoderId, long maxDecodedFrames);
	public native long videoDecoderBufferGetVideoFrame(long videoDecoderId, long videoDecoderBufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long videoDecoderId, long videoDecoderBufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long videoDecoderId, long gpuID);
	public native long videoDecoderSetParameterValues(long videoDecoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long videoDecoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long videoDecoderId);
	public native long videoDecoderDecodeCodecConfig(long videoDecoderId, byte[] buffer, long offset, long length);
	public native long videoDecoderAddFrame(long videoDecoderId, byte[] buffer, long offset, long length, long duration, long flags);
	/**
	 * The decode outcome is returned through the holder, where it can be tested against the
	 * DECODERESULT bits above.
	 */
	public native long videoDecoderDecode(long videoDecoderId, long videoDecoderBufferId, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long videoDecoderId, long videoDecoderBufferId, long index);

	public native long videoEncoderBufferSetsCreate(long vencID, long bufferCount);
	/**
	 * There are two overloads that differ only in whether a resizer type is supplied; the new
	 * buffer's id is returned in vbufID.
	 */
	public native long videoEncoderBufferAdd(long vencID, long vencBufferSetID, long encoderType, long resizerType, long scalerType, TranscoderLongByReference vbufID);
	public native long videoEncoderBufferAdd(long vencID, long vencBufferSetID, long encoderType, long scalerType, TranscoderLongByReference vbufID);
	public native long videoEncoderBufferGetVideoFrame(long vencID, long vencBufferSetID, long vencBufferID, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long vencID, long vencBufferSetID, long vencBufferID, TranscoderNativeVideoFrame videoFrame);
	/**
	 * The crop, source, padding and destination rectangles are each passed as a long array and
	 * applied to a whole buffer set.
	 */
	public native long videoEncoderBufferSetCrop(long vencID, long vencBufferSetID, long[] vencBufferCrop);
	public native long videoEncoderBufferSetSourceRect(long vencID, long vencBufferSetID, long[] vencBufferSourceRect);
	public native long videoEncoderBufferSetPadding(long vencID, long vencBufferSetID, long[] vencBufferPadding);
	public native long videoEncoderBufferSetDestinationRect(long vencID, long vencBufferSetID, long[] vencBufferDestRect);
	/**
	 * Registers an encoder on the session and returns its id through vencID; most later encoder
	 * calls are keyed on that id together with a buffer set id.
	 */
	public native long videoEncoderAdd(long trId, long vencCodecType, long vencType, TranscoderLongByReference vencID);
	public native long videoEncoderSetDefaults(long vencID, long hardwareEncodeCodecType, long width, long height);
	public native long videoEncoderSetBitrate(long vencID, long vencBufferSetID, long videoBitRate);
	public native long videoEncoderSetFrameSize(long vencID, long vencBufferSetID, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long vencID, long vencBufferSetID, long videoCodecKeyFrameDistance);
	public native long videoEncoderSetFrameRate(long vencID, long vencBufferSetID, double videoFrameRate);
	public native long videoEncoderSetGPUID(long vencID, long vencBufferSetID, long codecImpl);
	public native long videoEncoderGetParameterValues(long vencID, long vencBufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long vencID, long vencBufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long vencID, long vencBufferSetID);
	public native long videoEncoderAddFrame(long vencID, long vencBufferSetID, long vencBufferID, long duration, long flags);
	/**
	 * Encoded output is appended to the caller's list rather than returned.
	 */
	public native long videoEncoderGetEncodedFrames(long vencID, long vencBufferSetID, List<TranscoderPacket> videoPackets);

	/**
	 * The overload without maxSampleBufferSize leaves that size to the native side; the
	 * SAMPLEBUFFER constants above are candidate values.
	 */
	public native long audioDecoderCreate(long trId, long codecType, long decodeType, long maxSampleBufferSize);
	public native long audioDecoderCreate(long trId, long codecType, long decodeType);
	public native long audioDecoderSetParameterValues(long audioDecoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long audioDecoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long audioDecoderId);
	public native long audioDecoderDecodeCodecConfig(long audioDecoderId, byte[] buffer, long offset, long length);
	/**
	 * The first-frame query and decodeFirstFrame allow the first frame to be handled apart from
	 * decodeFrame, and resetDecodedFrameState is the matching reset.
	 */
	public native long audioDecoderIsFirstFrameDecoded(long audioDecoderId);
	public native long audioDecoderDecodeFirstFrame(long audioDecoderId, byte[] buffer, long offset, long length);
	public native long audioDecoderDecodeFrame(long audioDecoderId, byte[] buffer, long offset, long length, long duration, long flags);
	public native long audioDecoderResetDecodedFrameState(long audioDecoderId);
	public native long audioDecoderGetSampleRate(long audioDecoderId, TranscoderLongByReference sampleRate);      
	public native long audioDecoderGetChannels(long audioDecoderId, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long audioDecoderId, long maxDecodedSamples);
	public native long audioDecoderBuffersAllocate(long audioDecoderId, long bufferCount, long format, long channelFormat);

	/**
	 * The encoder id is returned through encoderID, and bufferSetCount sets how many buffer sets
	 * the later per-set calls can address.
	 */
	public native long audioEncoderAdd(long trId, long encoderType, long bufferSetCount, TranscoderLongByReference encoderID);
	public native long audioEncoderSetSampleRate(long audioEncoderId, long audioEncoderBufferSetID, long sampleRate);
	public native long audioEncoderSetChannels(long audioEncoderId, long audioEncoderBufferSetID, long channels);
	public native long audioEncoderSetQuality(long audioEncoderId, long audioEncoderBufferSetID, double quality);
	public native long audioEncoderSetBitrate(long audioEncoderId, long audioEncoderBufferSetID, long bitrate);
	public native long audioEncoderSetParameterValues(long audioEncoderId, long audioEncoderBufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long audioEncoderId, long audioEncoderBufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long audioEncoderId, long audioEncoderBufferSetID);
	public native long audioEncoderGetHeaders(long audioEncoderId, long audioEncoderBufferSetID, List<TranscoderPacket> config);
	/**
	 * Each added sample buffer may yield encoded frames, which are appended to the caller's list.
	 */
	public native long audioEncoderAddSampleBuffer(long audioEncoderId, long audioEncoderBufferSetID, long audioEncoderBufferID, List<TranscoderPacket> encodedAudioFrames);

	/**
	 * Appends the session's native log entries to the supplied list.
	 */
	public native long getLogStatements(long trId, List<TranscoderLogStatement> statements);
}
