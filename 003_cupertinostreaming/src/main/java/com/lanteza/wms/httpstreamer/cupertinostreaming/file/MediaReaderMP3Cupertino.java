/*
 * Turns an MP3 file into HTTP Live Streaming material: indexFile describes the file's audio, cover
 * art, bitrate and duration and splits the play range into fixed-length segments, and fillChunk
 * reads the MP3 frames of one segment and passes them as packets to a lazily created chunker. Both
 * methods synchronize on the inherited lock because they share the reader's read position
 * (currentSample and bitstream). Settings are loaded once, in indexFile, so fillChunk uses the
 * defaults unless indexFile has already run. The chunker copies the settings when it is created,
 * and later changes do not reach it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults used when no property overrides them; segmentDurationMs sets both the index segment
	 * length and fillChunk's seek window.
	 */
	private int chunkLengthMs = 500;
	private int segmentDurationMs = 10 * 1000;
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	
	/**
	 * Created on first use by getChunker and reused for every later chunk.
	 */
	private LiveStreamPacketizerCupertinoChunker cupertinoStreamChunker = null;
	
    /**
     * Cleared after the first loadProperties call, so settings are read at most once per reader,
     * even when there is no application context.
     */
    private boolean configPending = true;
    private boolean logLayerPending = true;

    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;

    /**
     * Each setting is read from the application properties and then from the HTTP streamer
     * properties, each read taking the previous value as its default, so a later key that is
     * present wins. Each setting has two key pairs, and the second pair overrides the first. The
     * data-event and reset-counter flags come from the context only when it is the Cupertino
     * streamer context.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex mediaIndex)
    {
        if (configPending)
        {
            IHTTPStreamerApplicationContext appContext = mediaIndex.getApplicationContext();
            if (appContext != null)
            {
                if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
                {
                    HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
                    enableDataEvents = ctx.isEnableDataEvents();
                    onChunkStartResetCounter = ctx.isOnChunkStartResetCounter();
                }
                
                WMSProperties props = appContext.getProperties();
                // getAppInstance() is used without a null check, so a context with no application
                // instance throws here.
                WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
                
                chunkLengthMs = props.getPropertyInt(FileChunk.getChars(106 + 6, ""), chunkLengthMs);
                chunkLengthMs = serverProps.getPropertyInt(FileChunk.getChars(11 + 57, ""), chunkLengthMs);
                
                chunkLengthMs = props.getPropertyInt(Base64.insert("", 84 + 56), chunkLengthMs);
                chunkLengthMs = serverProps.getPropertyInt(Base64.insert("", 26 + 120), chunkLengthMs);
                
                segmentDurationMs = props.getPropertyInt(Base64.insert("", 216 / 51), segmentDurationMs);
                segmentDurationMs = serverProps.getPropertyInt(FileChunk.getChars(13 + 110, ""), segmentDurationMs);

                segmentDurationMs = props.getPropertyInt(FileChunk.getChars(59 * 53, ""), segmentDurationMs);
                segmentDurationMs = serverProps.getPropertyInt(Base64.insert("", 59 - 6), segmentDurationMs);                

                audioGroupCount = props.getPropertyInt(Base64.insert("", 41 * 35), audioGroupCount);
                audioGroupCount = serverProps.getPropertyInt(FileChunk.getChars(691 / 133, ""), audioGroupCount);

                audioGroupCount = props.getPropertyInt(Base64.insert("", 51 * 61), audioGroupCount);
                audioGroupCount = serverProps.getPropertyInt(Base64.insert("", 9 + 8), audioGroupCount);                
                
            }
            
            configPending = false;
        }
    }
    
    public void indexFile(IHTTPStreamerCupertinoIndex index)
    {
        loadProperties(index);
    	
        synchronized (lock)
        {
            try
            {
                index.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
                index.setAudioCodec(2);

                // Picks one attached picture: the only one if there is just one, else the entry
                // under key 16, else key 3, else the first in the map's iteration order.
                if (attachedPictures.size() > 0)
                {
                	ID3V2FrameAttachedPicture largestImage = null;
                	
                	if (attachedPictures.size() == 1 && largestImage == null)
                	{
                		Iterator<ID3V2FrameAttachedPicture> imageIter = attachedPictures.values().iterator();
                		if (imageIter.hasNext())
                			largestImage = imageIter.next();
                	}

                    if (largestImage == null)
                    	largestImage = attachedPictures.get(new Integer(16));
                    
                    if (largestImage == null)
                    	largestImage = attachedPictures.get(new Integer(3));

                    if (largestImage == null)
                    {
                		Iterator<ID3V2FrameAttachedPicture> imageIter = attachedPictures.values().iterator();
                		if (imageIter.hasNext())
                			largestImage = imageIter.next();
                    }

                	if (largestImage != null)
                	{
                        ID3Frames header = index.getID3FramesHeader();
                        if (header != null)
                        {
                        	int imageSize = largestImage.getSize();
                        	// Pictures of 256 KiB (262,144 bytes) or more are not added to the ID3
                        	// header; only a warning with the size is logged.
                        	if (imageSize < (256*1024))
                        		header.putFrame(largestImage);
                        	else
                				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 102 - 39) + stream.getContextStr() + Base64.insert("", 444 / 118) + imageSize);
                        }
                	}
                }

                // The reader's duration is in milliseconds and the index takes seconds, e.g.
                // 125,000 ms becomes 125.0.
                double duration = (double) this.duration / 1000.0;

                // setup bitrate
                if (duration > 0 && streamSize > 0)
                {
                    // Bits per second over the whole file, e.g. 1,000,000 bytes over 100 s gives
                    // 8,000,000 / 100 = 80,000. It is skipped when the duration or stream size is
                    // unknown (zero).
                    int bitrate = (int) Math.round((streamSize * 8L) / duration);
                    index.setAudioBitrate(bitrate);
                }

                index.setDuration(duration);

                MediaCodecInfoAudio ai = index.getCodecInfoAudio();
                ai.setAudioChannels(this.channels);
                ai.setAudioSampleFrequency(this.frequency);
                ai.setAudioSamplesPerFrame(this.samplesPerFrame);
                ai.setCodecId(2);

                int objectType = MP3Utils.layerToObjectType(this.layers);
                ai.setAudioObjectType(objectType);

				if (ai.getAudioObjectType() != 0x22)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(-4 - 55, "") + stream.getContextStr() + Base64.insert("", -37 - -54) + ai.toCodecsStr() + Base64.insert("", -37 - -48) + ai.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 30 - -23) + stream.getContextStr() + FileChunk.getChars(77 + 23, "") + ai.toCodecsStr() + Base64.insert("", 1232 / 199) + ai.toString());

                // determine start/end of playlist
                long playlistStart = index.getPlayStart();
                long playlistLength = index.getPlayDuration();
                long playlistEnd;

                // A play start of zero or less starts the index at the beginning of the file.
                long start = 0;
                if (playlistStart > 0)
                    start = playlistStart;

                // The end is the file duration, or playStart + playDuration if that is earlier.
                // For example, start 5,000 and length 12,000 on a 25,000 ms file gives end 17,000.
                playlistEnd = this.duration;
                if (playlistLength > 0)
                    playlistEnd = Math.min(this.duration, playlistStart + playlistLength);

                // compute the index items
                int idx = 0;
                int segmentDurationInMs = segmentDurationMs;

                // Segments are cut back to back from start; only the last one is shortened. With
                // the example above and 10,000 ms segments this gives [5,000, 15,000] and [15,000,
                // 17,000]. With no play range on a 25,000 ms file it gives three items, the last
                // one [20,000, 25,000]. Item numbers start at 1.
                do
                {
                    long segmentDuration = segmentDurationInMs;
                    if ((start + segmentDurationInMs) > playlistEnd)
                    {
                        segmentDuration = playlistEnd - start;
                    }

                    // break out if there is nothing left to chunk
                    if (segmentDuration <= 0)
                        break;

                    HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();

                    idx++;
                    item.setIndex(idx);
                    item.setStartTimecode(start);
                    item.setStopTimecode(start + segmentDuration);
                    // Audio-only items carry no video samples, marked by -1.
                    item.setStartVideoSample(-1);
                    item.setLastVideoSample(-1);
                    index.addIndexItem(item);

                    start += segmentDuration;
                }
                while (start < playlistEnd);

                // Records the stream's length and duration in seconds in the session under the
                // stream name.
                IHTTPStreamerSession session = index.getHttpStreamerSession();
                if (session != null)
                {
                    HTTPStreamerFileInfo dat = new HTTPStreamerFileInfo(index.getStreamName(), this.length, (double) this.duration / 1000.0);
                    session.putFileInfo(index.getStreamName(), dat);
                }
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(-25 - -6, "") + ex.toString());
            }

        }

    }

    /**
     * Lazily creates the chunker with the values loaded by loadProperties. Values changed after
     * this first call, including through setOnChunkStartResetCounter, are not applied to it.
     */
    private final LiveStreamPacketizerCupertinoChunker getChunker()
    {
        if (cupertinoStreamChunker == null)
        {
            cupertinoStreamChunker = new LiveStreamPacketizerCupertinoChunker();
            cupertinoStreamChunker.setAudioGroupCount(audioGroupCount);
            cupertinoStreamChunker.setEnableDataEvents(enableDataEvents);
            cupertinoStreamChunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
        }
        return cupertinoStreamChunker;
    }
    
    /**
     * Fills one segment by reading frames from the current position. The reader seeks only when
     * the position falls outside the expected window, so consecutive segments can be read without
     * seeking again.
     */
    @Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex mediaIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk,
            boolean audioOnly, ID3Frames header, ID3Frames footer)
    {
        synchronized (lock)
        {
            try
            {
                LiveStreamPacketizerCupertinoChunker chunker = getChunker();

                long startTimecode = indexItem.getStartTimecode();
                long endTimecode = indexItem.getStopTimecode();

                cupertinoChunk.setStartTimecode(startTimecode);
                cupertinoChunk.setDuration(endTimecode - startTimecode);
                cupertinoChunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);

                long absTimecode = sample2TC(currentSample);
                // Converts the millisecond timecode to 90 kHz ticks for the packet holders, e.g.
                // 2,000 ms becomes 180,000.
                long absTimescale = absTimecode * 90L;

                // The reader keeps its position if it lies in [start, start + half a segment).
                // With 10,000 ms segments and a start of 20,000, a position of 24,000 is kept,
                // while 25,000 or 19,000 causes a seek. If the seek returns null, reading
                // continues from the old position.
                if (absTimecode < startTimecode || absTimecode >= (startTimecode + (segmentDurationMs/2)))
                {
                    PlaylistSeekResult seekPosition = seek(startTimecode, 3);
                    if (seekPosition != null)
                    {
                        setStreamPosition(seekPosition.getStreamPos());
                        absTimecode = sample2TC(currentSample);
                        absTimescale = absTimecode * 90L;
                    }
                }

                List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
                // Each frame gets the timecode at which it begins. The loop stops after the first
                // frame that brings the position to or past the segment's stop time, so the last
                // frame may run past the boundary, and the next segment then starts with no seek.
                while ((h = bitstream.readFrame()) != null)
                {
                    // A frame size of zero or less ends this chunk early. The error is logged once
                    // per reader because bitrateErrorSent stays set.
                    if (bitstream.framesize <= 0)
                    {
                    	if (!bitrateErrorSent)
                    	{
                    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 801 / 161) + bitstream.framesize + FileChunk.getChars(6 + 18, ""));
                    		bitrateErrorSent = true;
                    	}
                        break;
                    }
                    
                    // The packet holds packetHeader[0], then the sync header, then the frame
                    // bytes, so its size is the frame size plus five.
                    int size = bitstream.framesize + 5;
                    if (size > 0)
                    {
                        if (logLayerPending)
                        {
                            int foundObjectType = MP3Utils.layerToObjectType(h.layer());
                            String layerMessage = Base64.insert("", 29 * 29) + foundObjectType;
                            logLayerPending = false;
                        }

                        int startOffset = 0;
                        
                        AMFPacket audioPacketH = new AMFPacket(8, 0, size);
                        audioPacketH.setAbsTimecode(absTimecode);
                        packetHolders.add(new CupertinoPacketHolder(audioPacketH, absTimescale));

                        byte[] data = audioPacketH.getData();

                        h.getSyncHeader(syncHeader);
                        data[startOffset++] = packetHeader[0];
                        System.arraycopy(syncHeader, 0, data, startOffset, syncHeader.length);
                        startOffset += syncHeader.length;
                        System.arraycopy(bitstream.frame_bytes, 0, data, startOffset, bitstream.framesize);
                        startOffset += bitstream.framesize;                    	
                    }
                    
                    // Releases the frame before the position moves forward by one frame's worth of
                    // samples.
                    bitstream.closeFrame();

                    currentSample += samplesPerFrame;

                    absTimecode = sample2TC(currentSample);
                    absTimescale = absTimecode * 90L;

                    if (absTimecode >= endTimecode)
                        break;

                }

                // Passes every packet collected, which may be none, to the chunker, which builds
                // the chunk content with the given ID3 header and footer.
                chunker.fillChunk(ctx, mediaIndex, indexItem, audioOnly, cupertinoChunk, packetHolders, -1, 2, header, footer);
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(45 - 55, "") + ex.toString());
            	ex.printStackTrace();
            }

        }

    }

    @Override
	public boolean isOnChunkStartResetCounter()
    {
        return onChunkStartResetCounter;
    }

    /**
     * Changes only this reader's flag; a chunker already created keeps the value it was given.
     */
    @Override
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
    {
        this.onChunkStartResetCounter = onChunkStartResetCounter;
    }

}
