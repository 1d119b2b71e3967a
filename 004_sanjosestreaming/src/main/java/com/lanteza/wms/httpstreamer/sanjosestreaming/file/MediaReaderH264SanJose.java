/*
 * Indexes an H.264 file into fragments, then later reads one fragment's samples into a chunk as
 * RTMP-framed packets. indexFile stores metadata, bitrate and picture details on the stream item.
 * It then cuts the play range into fragments on video key frames, or into fixed time slices when
 * there are none. fillChunk seeks the cursor to a fragment's first samples, builds packets until
 * the fragment ends, optionally transcodes them and appends them to the chunk. Both methods hold
 * lock because they move the same cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	@Override
	public void open(String fileName, String mediaName)
	{
		setCursorType(0);
		super.open(fileName, mediaName);
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		HTTPStreamerSanJoseIndex index = indexItem.getIndex();
		index.init();
		long chunkMillis = index.chunkDurationTarget;

		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);
				indexItem.setDuration(duration);
				indexItem.setMimeType("video/mp4");
				// Bits per second from bytes and ms: 1,000,000 bytes over 8000 ms gives 1,000,000
				// * 8 * 1000 / 8000 = 1,000,000. The guard keeps a zero duration from being used
				// as a divisor.
				if (length > 0 && duration > 0)
					indexItem.setCalculatedBitrate(length * 8 * 1000 / duration);

				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
				QTAtomstbl stblVideo = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
				if (stblVideo != null)
				{
					indexItem.setWidth(stblVideo.getFrameWidth());
					indexItem.setHeight(stblVideo.getFrameHeight());
					indexItem.setDisplayWidth(stblVideo.getDisplayWidth());
					indexItem.setDisplayHeight(stblVideo.getDisplayHeight());
					AVCCData avcc = stblVideo.getAVCCData();
					if (avcc != null)
					{
						indexItem.setAvcLevel(avcc.getAvcLevel());
						indexItem.setAvcProfile(avcc.getAvcProfile());
					}
				}

				// Play range in ms. A negative play start counts as 0, and a positive play
				// duration shortens the end but never past the file duration.
				long startMS = Math.max(0, indexItem.getPlayStart());
				long endMS = duration;
				if (indexItem.getPlayDuration() > 0)
					endMS = Math.min(duration, startMS + indexItem.getPlayDuration());

				int indexNumber = 0;
				int keyCount = cursor.getVideoKeyFrameCount();
				if (keyCount > 0)
				{
					// fragments from key frame to key frame, at least chunkMillis long
					long fragStartMS = -1;
					long fragStartSample = -1;
					for (int i = 0; i < keyCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						long sampleMS = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sample));
						if (sampleMS >= endMS)
							break;
						// Each key frame at or before startMS moves the fragment start, so the
						// first fragment begins on the last key frame that is not after the play
						// start. Take key frames at 0, 2000, 4000 and 6000 ms, a chunkMillis of
						// 4000 and a range of 0 to 10000. Fragment 1 covers 0 to 4000; 6000 is too
						// close to 4000, so the tail below makes fragment 2 cover 4000 to 10000.
						if (fragStartSample < 0 || sampleMS <= startMS)
						{
							fragStartMS = sampleMS;
							fragStartSample = sample;
						}
						else if (sampleMS - fragStartMS >= chunkMillis)
						{
							indexItem.addIndexItem(newItem(++indexNumber, fragStartMS, sampleMS, fragStartSample, sample));
							fragStartMS = sampleMS;
							fragStartSample = sample;
						}
					}
					// The last fragment runs to endMS. Its last sample is -2 when the range stops
					// before the file end and -1 otherwise, and fillChunk stops by time on either
					// negative value.
					if (fragStartSample >= 0 && endMS > fragStartMS)
						indexItem.addIndexItem(newItem(++indexNumber, fragStartMS, endMS, fragStartSample, endMS < duration ? -2 : -1));
				}
				else
				{
					// With no key frames, the range is sliced by time with sample -1; for example,
					// 0 to 10000 ms with 4000 ms chunks gives 0-4000, 4000-8000 and 8000-10000.
					for (long ms = startMS; ms < endMS; ms += chunkMillis)
						indexItem.addIndexItem(newItem(++indexNumber, ms, Math.min(ms + chunkMillis, endMS), -1, -1));
				}

				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.indexFile: " + e.toString());
			}
		}
	}

	private final HTTPStreamerSanJoseIndexItemH264 newItem(int number, long startMS, long stopMS, long startSample, long lastSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(number);
		item.setStartTimecode(startMS);
		item.setStopTimecode(stopMS);
		item.setStartVideoSample(startSample);
		item.setLastVideoSample(lastSample);
		return item;
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startMS = indexItem.getStartTimecode();
				long stopMS = indexItem.getStopTimecode();
				// The item must be an HTTPStreamerSanJoseIndexItemH264; any other type throws here
				// and is only logged.
				long startSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				long lastSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();

				chunk.setStartTimecode(startMS);
				chunk.setDuration(stopMS - startMS);
				chunk.setStreamMode(startSample >= 0 ? LiveStreamPacketizerSanJose.STREAMMODE_TS : (audioCodec == 2 ? LiveStreamPacketizerSanJose.STREAMMODE_MP3 : LiveStreamPacketizerSanJose.STREAMMODE_AAC));

				// position the cursor at the fragment's first video sample and the audio sample of its time
				long aSample = cursor.containsAudio() ? cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMS)) : -1;
				setStreamPosition(new H264StreamPosition(aSample, startSample, -1));
				cursor.resetVideoAtEnd();
				cursor.resetAudioAtEnd();

				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				long lastDescAudio = -1;
				long lastDescVideo = -1;
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					// Video stops at the next fragment's first key frame, which is exclusive. When
					// lastSample is negative, and always for audio, a sample at or past stopMS
					// ends the loop.
					if (type == 9 && lastSample >= 0 && cursor.getSample() >= lastSample)
						break;
					if ((lastSample < 0 || type != 9) && timecode >= stopMS)
						break;

					long sampleDesc = cursor.getSampleDesc();
					// Header bytes ahead of the sample data: 5 for video (first byte, 1, then a
					// 3-byte composition offset), 2 for audio codec 10, and 1 otherwise.
					int headerSize = 1;
					if (type == 9)
					{
						headerSize = 5;
						// A config packet goes out before the first sample and again whenever the
						// sample description changes. Its second byte is 0, while media samples
						// are marked with 1.
						if (lastDescVideo != sampleDesc)
						{
							byte[] config = getVideoCodecConfig(sampleDesc);
							if (config != null)
								packets.add(configPacket(9, timecode, new byte[] {0x17, 0, 0, 0, 0}, config));
							lastDescVideo = sampleDesc;
						}
					}
					else if (type == 8 && audioCodec == 10)
					{
						headerSize = 2;
						if (lastDescAudio != sampleDesc)
						{
							byte[] config = getAudioCodecConfig(sampleDesc);
							if (config != null)
								packets.add(configPacket(8, timecode, new byte[] {(byte)audioType, 0}, config));
							lastDescAudio = sampleDesc;
						}
					}

					int size = (int)cursor.getSize();
					if (size > 0 && (type == 8 || type == 9))
					{
						AMFPacket packet = new AMFPacket(type, 0, size + headerSize);
						packet.setAbsTimecode(timecode);
						byte[] data = packet.getData();
						data[0] = getFirstByte(cursor);
						if (headerSize > 1)
							data[1] = 1;
						if (type == 9)
						{
							int cts = cursor.getCTTSMillis();
							// Composition offset in ms, written big-endian over three bytes; for
							// example, 40 gives 0x00, 0x00, 0x28.
							data[2] = (byte)(cts >> 16);
							data[3] = (byte)(cts >> 8);
							data[4] = (byte)cts;
						}
						int read;
						// Locking the stream keeps each seek paired with its read.
						synchronized (videoFileStream)
						{
							videoFileStream.seek(cursor.getFileLoc());
							read = videoFileStream.read(data, headerSize, size);
						}
						// A short read drops the sample instead of emitting a truncated packet.
						if (read == size)
							packets.add(packet);
					}
					cursor.moveNextSample();
				}

				// a media list rendition with transcoder settings: its video is re-encoded (destination = its bitrate)
				TranscoderVODSession transcoderSession = streamItem.getIndex().getTranscoderSession();
				if (transcoderSession != null)
					transcoderSession.transcode(streamItem.getBitrate() + "", packets);

				// Each packet is framed by an RTMP header and footer, and only its data size
				// counts toward the chunk's payload.
				for (AMFPacket packet : packets)
				{
					int size = packet.getSize();
					chunk.addRTMPHeader(packet.getType(), size, packet.getAbsTimecode());
					chunk.addBlock(packet.getData(), 0, size);
					chunk.addRTMPFooter(size);
					chunk.incDataSize(size);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error("MediaReaderH264SanJose.fillChunk: " + e.toString());
			}
		}
	}

	private static AMFPacket configPacket(int type, long timecode, byte[] header, byte[] config)
	{
		AMFPacket packet = new AMFPacket(type, 0, header.length + config.length);
		packet.setAbsTimecode(timecode);
		byte[] data = packet.getData();
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(config, 0, data, header.length, config.length);
		return packet;
	}
}
