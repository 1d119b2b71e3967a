/*
 * Video decode session that adds a second ring to the base's decoder ring. The new ring has
 * encoderTotalFrames scaled-frame buffer sets, 2 by default, counted by encoderSentFrames (taken)
 * and encoderCurrentFrame (freed). Decoded frames queue for the scaler, and scaling waits until a
 * frame is queued and a buffer set is free. When the last encoder finishes a frame,
 * markEncoderFrameDone frees one buffer set rather than a decoder slot. The session also keeps
 * codec info, the decoder's size, frame rate and configuration, key-frame flags, the distinct
 * output frame sizes, and the encode sessions by name. Most of this is read and written under the
 * shared lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideo extends TranscoderSessionDecodeBase
{
	private boolean packetInProcess = false;
	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private List<TranscoderVideoFrameSizeHolder> frameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	protected void freeEncoderFrame()
	{
		// Frees one encoder buffer set. It runs from markEncoderFrameDone, which already holds the
		// lock.
		encoderCurrentFrame++;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet marked in process counts as waiting work even when the queue is empty, as
			// long as a decoder slot is free.
			return getDecoderNextFrame() >= 0 && (packetInProcess || packets.size() > 0);
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Decoded frames stay queued while every encoder buffer set is in use.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	// the next free encoder buffer set (a running count), -1 while every set is in use
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 2, sent 5, current 3, so two sets are in use and the result is -1.
			// Once an encoder finishes a frame, current is 4 and 5 is returned. Reading the value
			// does not take the set, so incEncoderSentFrames must follow.
			return encoderSentFrames - encoderCurrentFrame < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	// the decoded configuration of the source codec (H.264, MPEG-2 or MPEG-4)
	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	// one buffer per distinct frame size: destinations of equal size share it
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Adding a size equal to one already held does nothing, so each distinct size appears
			// once and equal destinations end up with the same holder.
			if (getEncoderFrameSize(frameSize) == null)
				frameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : frameSizes)
			{
				TranscoderVideoFrameSize other = holder.getVideoFrameSize();
				// Two sizes match when they are the same object, or when they agree on width,
				// height, fit mode, fourcc, crop and source rectangle. Arrays.equals treats two
				// null arrays as equal. frameSize must be non-null when the list is not empty. The
				// search is linear in the number of distinct sizes.
				if (other == frameSize || (other.getWidth() == frameSize.getWidth() && other.getHeight() == frameSize.getHeight()
						&& other.getFitMode() == frameSize.getFitMode() && other.getFourcc() == frameSize.getFourcc()
						&& java.util.Arrays.equals(other.getCrop(), frameSize.getCrop()) && java.util.Arrays.equals(other.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// The list is copied under the lock, so a caller can iterate it while sizes are being
			// added. The holders themselves are shared, not copied.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(frameSizes);
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			// A name already present is replaced by the new session, and LinkedHashMap keeps the
			// name at its original position.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public Collection<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// The copy is a snapshot of the sessions taken under the lock. The session objects
			// themselves are shared.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	// hooks around each frame's decode and scale; nothing here watches them
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
