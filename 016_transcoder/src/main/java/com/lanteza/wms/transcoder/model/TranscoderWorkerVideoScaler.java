/*
 * Moves each decoded video frame from its slot in the native decoder buffer into a slot of the
 * native encoder buffer, then hands the frame to every encoder that is not pass-through. Decoded
 * frames and encoder slot bookkeeping live in sessionVideo, guarded by its lock. Before each
 * transfer, pending source overlays are pushed to the decoder buffer, and destination rect,
 * padding and overlay changes are pushed to the encoder buffers. After the transfer, pending frame
 * grabs are served and the decoder and encoder counters are advanced. markEncoderFrameDone reports
 * finished encoder slots back to sessionVideo and reschedules this worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo source = null;
	private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo source)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();

		this.source = source;
		

		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();

	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			this.runIfNeeded();
		}
	}

	/**
	 * Passes an encoder's finished frame count to sessionVideo and then calls runIfNeeded, so any
	 * waiting scaler work can be scheduled.
	 */
	public void markEncoderFrameDone(long encoderFrameCount)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrameCount);
			this.runIfNeeded();
		}
	}

	/**
	 * Work is waiting only when the worker is active and sessionVideo reports scaler work.
	 */
	protected boolean isWorkWaiting()
	{
		boolean retValue = false;
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if (sessionVideo.isScalerWorkWaiting())
			{
				retValue = true;
			}
		}
		return retValue;
	}
	
	/**
	 * A frame is taken only when sessionVideo has a free encoder slot (encoderNextFrame >= 0) and
	 * a decoded frame is queued. Otherwise the run ends, clearing isRunning and calling
	 * runIfNeeded under the lock. As in the other workers, up to maxCycleCount + 1 frames are
	 * handled per run.
	 */
	public void run()
	{
		
		int cycleCount = 0;
		
		TranscoderDecodedFrame decodedFrame = null;
		while(true)
		{
			try
			{
				boolean endWork = false;
				long encoderNextFrame = -1;
				
				synchronized(lock)
				{
					if (!active || cycleCount > this.maxCycleCount)
					{
						endWork = true;
					}
					else
					{
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if (encoderNextFrame < 0)
						{
							endWork = true;
						}
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame != null)
								cycleCount++;
							else
								endWork = true;
						}
					}
					if (endWork)
					{
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
				}
				
				// frameCount is passed before it is incremented, so the before- and after-scale
				// notifications for the same frame carry the same count.
				sessionVideo.notifyOnBeforeScaleFrame(source, frameCount);

				if (source.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlays = source.getAndClearPendingOverlays();
					Iterator<Integer> keys = overlays.keySet().iterator();
					while (keys.hasNext())
					{
						// A null entry passes null for that overlay index, disabled entries are
						// skipped, and images that load without data are not applied.
						int i=keys.next();
						TranscoderVideoOverlayFrame overlayFrame = overlays.get(i);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, null);
							continue;
						}
						if (!overlayFrame.isEnabled())
						{
							continue;
						}
						overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
						TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
						if (!videoFrame.hasImageData())
							continue;
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, videoFrame);						
					}
				}
				
				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				Iterator<TranscoderStreamDestination> iter = destinations.iterator();
				while(iter.hasNext())
				{
					TranscoderStreamDestination dst = iter.next();
					TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
					// Destinations with a negative frame size index are skipped and get no rect,
					// padding or overlay updates.
					long frameSizeIndex = dstVideo.getFrameSizeIndex();
					if (frameSizeIndex < 0)
						continue;
					
					if (dstVideo.checkAndClearDidDstRectChange())
					{
						// The int rect is widened to a four-element long array for the native
						// call, which assumes at least four entries; a null rect is passed on as
						// null.
						int dstRect[] = dstVideo.getDstRect();
						long dstRectLong[] = null;
						if (dstRect != null)
						{
							dstRectLong = new long[4];
							for(int j=0;j<4;j++)
							{
								dstRectLong[j] = dstRect[j];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRectLong);
					}
					if (dstVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = dstVideo.getPadding();
						long paddingLong[] = null;
						if (padding != null)
						{
							paddingLong = new long[4];
							for(int j=0;j<4;j++)
							{
								paddingLong[j] = padding[j];
							}
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, paddingLong);
					}
					if (dstVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlays = dstVideo.getAndClearPendingOverlays();
						Iterator<Integer> keys = overlays.keySet().iterator();
						while (keys.hasNext())
						{
							int i=keys.next();
							TranscoderVideoOverlayFrame overlayFrame = overlays.get(i);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, i, null);
								continue;
							}
							if (!overlayFrame.isEnabled())
							{
								continue;
							}
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (!videoFrame.hasImageData())
								continue;
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, i, videoFrame);						
						}
					}
				}

				try
				{
					// Both frame counters are reduced modulo the size of their native buffers to
					// pick a slot; decoderNextFrame 10 with 4 decoder frames selects slot 2. If
					// the transfer fails, the error is only logged, and frame grabs and counter
					// updates still run for this frame.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), encoderNextFrame%sessionVideo.getEncoderTotalFrames());
					this.doNativeLogging();
				}
				catch( Exception e )
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-18 - -6, "") + e.toString());
				}
				
				if (source.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> grabList = source.getAndClearPendingFrameGrabs();
					Iterator<TranscoderFrameGrabHolder> grabIter = grabList.iterator();
					while(grabIter.hasNext())
					{
						TranscoderFrameGrabHolder frameGrabHolder = grabIter.next();
						// The grab is filled at the requested width and height from the same
						// decoder slot used for the transfer, and any further work is handed to
						// the vhost handler thread pool so this loop is not held up.
						TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
						nativeVideoFrame.setWidth(frameGrabHolder.width);
						nativeVideoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), nativeVideoFrame);
						if (nativeVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeVideoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(source, frameCount);
				
				
				frameCount++;
				
				// The counter updates and the encoder hand-off happen together under the lock.
				// encoderCount records how many non-pass-through encoders received this frame for
				// the encoder slot; when no encoder took it, no counter is added.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int encoderCount = 0;
					Iterator<TranscoderWorkerVideoEncoder> encoderWorkers = videoEncoderWorkers.iterator();
					while(encoderWorkers.hasNext())
					{
						TranscoderWorkerVideoEncoder vworkerVideoEncoder = encoderWorkers.next();
						if (vworkerVideoEncoder.isPassThrough())
							continue;
											
						encoderCount++;
					
						// Every encoder receives the same decodedFrame object, now stamped with
						// the encoder slot it was written to.
						decodedFrame.encoderNextFrame = encoderNextFrame;
						vworkerVideoEncoder.addEncoderFrame(decodedFrame);
					}
					
					if (encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 37 * 23)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
