/*
 * Writes a stream's batches of buffered packets into one FLV file, with each call handing over a
 * set of lists that are read together by index. On a new write it chooses to append from the
 * file's last timecode, to version the file, or to delete it, and then writes a header when not
 * appending. That header is either the stream's first metadata buffer enriched with extra fields,
 * or a default header, followed by an empty audio tag. Packets are then written by FLVUtils
 * directly, or, when waiting for a video key frame, filtered here with timecodes rebased to the
 * first written frame. The closing call stores the duration in the file and notifies the
 * application once.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter {
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, seeded with the start timecode on each new write and passed to
	 * FLVUtils on every batch. In normal mode the duration is the largest of the three.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	/**
	 * Name-to-value pairs merged into the metadata object or passed to the default header, with
	 * each value converted to AMF when it is used. setExtraMetadata replaces the whole map, so
	 * putMetaData writes into whichever map is current.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	/**
	 * Configuration flag read on each new write: when set, the write switches to key-frame mode,
	 * in which video before the first key frame is dropped.
	 */
	protected boolean waitForVideoKeyFrame = false;
	/**
	 * In key-frame mode, audio is dropped too until the first video key frame arrives, at which
	 * point this flag is cleared.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	/**
	 * Set when the first key frame passes and never reset in this class, so later writes on the
	 * same instance don't wait again.
	 */
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Once a new write sets this flag it stays set, so later batches also take the interleaving
	 * path.
	 */
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in key-frame mode; it becomes the duration on the closing call.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Added to every rebased timecode so that appended output continues after the timecodes
	 * already in the file.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * Marks that timecodeOffset has already been taken from the first written packet.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest AAC config seen while audio was being dropped; it is written just before the next
	 * audio packet that goes out, at that packet's timecode.
	 */
	protected AMFPacket audioCodecConfig = null;
	/**
	 * Latest AVC config seen while video was being dropped; it is written just before the first
	 * key frame, at the same timecode.
	 */
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Lets the write-complete notification fire only once for each new write.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * Absolute timecode of the first written packet, subtracted from each later packet.
	 */
	private long timecodeOffset = 0;
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream parent) {
		this.parent = parent;
	}

	/**
	 * The lists are parallel and share one index. isNewWrite starts a file or continues an
	 * existing one, and isClosing finishes it.
	 */
	@SuppressWarnings("unchecked") 
	public void writePackets(List buffers, List sources, List metaBuffers, List timecodes, List flagList, List sizes, List extraBuffers, boolean isNewWrite, boolean isClosing) {
        File file = this.parent.getStreamFileForWrite();
        
        boolean append = this.parent.isAppend();
        
        // With an existing file, append reads its last timecode. For example, a file ending at
        // 5000 seeds all counters and waitForKeyStartTC with 5000. With no file, append is turned
        // off because there is nothing to extend.
        if(isNewWrite)
        {
    		long startTC = 0;
    		if (file.exists())
            {
        		if (append)
        			startTC = FLVUtils.getLastTC(file);
        		else if(this.versionFile)
            		FileUtils.versionFile(file);
        		else
        		{
        			try {file.delete();} catch (Exception e){}
        		}
            }
        	else
        		append = false;

            this.currentTCs[0] = startTC;
            this.currentTCs[1] = startTC;
            this.currentTCs[2] = startTC;
            this.waitForKeyStartTC = startTC;
            
            this.notifyWriteComplete = true;
        }
        else
        	append = true;

        if (isNewWrite)
        {
	        if(this.waitForVideoKeyFrame)
	        {
	        	// Audio waits as well only when the sources list holds more than two entries.
	        	this.audioWaitForVideoKeyFrame = (sources.size() > 2);
	        	this.waitForKeyFrameMode = true;
	        }
        }
        
        // These checks only log warnings. The open below is still attempted, and if it fails the
        // catch block handles it.
        try
        {
            if (file.getParentFile() == null)
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.getChars(33 - 31, "") + file.getPath());
            else if (!file.getParentFile().exists())
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.getChars(82 + 79, "") + file.getParentFile().getPath());
            else if (file.exists() && !file.canWrite())
                WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.getChars(39 - 15, "") + file.getPath());

            // The stream is opened per batch and closed at the end of that batch.
            FileOutputStream fos = new FileOutputStream(file, append);

            if(isNewWrite)
            {
                String creationDate = null;
                int width = -1;
                int height = -1;
                
                // Appending to an existing file writes no header, since the file already has one.
                if (!append)
                {
                    boolean putOnCuePoint = true;
                    
                    if(metaBuffers.size() > 0) // see if an on metadata is here
                    {
                        try
                        {
                            ByteBuffer meta = (ByteBuffer)metaBuffers.get(0);
                            
                            if (meta != null)
                            {
                                AMFDataList amfmaplist = new AMFDataList(meta);
                                if(amfmaplist != null && amfmaplist.size() >= 2)
                                {
	                                String metaName = amfmaplist.getString(0);
	                                
	                                if (metaName != null)
	                                {
	                                	// If the first string matches this name, that entry is
	                                	// removed and the following string becomes the name that
	                                	// is checked.
	                                	if (metaName.equalsIgnoreCase(Base64.insert("", 197 / 59)))
	                                	{
	                                		amfmaplist.remove(0);
	                                		metaName = amfmaplist.getString(0);
	                                	}
	                                	
		                                // Only when the name matches is the item at index 1
		                                // treated as the metadata array. Any exception in this
		                                // block leaves putOnCuePoint true, so the default header
		                                // is written instead.
		                                if (metaName.equalsIgnoreCase(Base64.insert("", -6 + 20)))
		                                {
			                                AMFDataMixedArray metadata = (AMFDataMixedArray)amfmaplist.get(1);
			                                if (metadata != null)
			                                {
			                                    // Each field is added only when absent, so values
			                                    // already in the stream's metadata take precedence.
			                                    if (!metadata.containsKey(FileChunk.getChars(49 * 21, "")))
			                                        metadata.put(Base64.insert("", 781 / 237), new AMFDataItem((double)0));
			                                        
			                                    if (!metadata.containsKey(Base64.insert("", 21 * 43)))
			                                    {
			                                        Date date = new Date();
			                                        // The current time is formatted in the system's
			                                        // default time zone and locale.
			                                        String dateString = (FastDateFormat.getInstance(FileChunk.getChars(97 - 89, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale)).format(date);
			                                        metadata.put(FileChunk.getChars(35 * 31, ""), new AMFDataItem(dateString));
			                                    }
	
			                                    if (!metadata.containsKey(FileChunk.getChars(31 - -41, "")) && width >= 0)
			                                        metadata.put(Base64.insert("", 15 * 11), new AMFDataItem(width));
			
			                                    if (!metadata.containsKey(Base64.insert("", 20 - -26)) && height >= 0)
			                                        metadata.put(Base64.insert("", 320 / 76), new AMFDataItem(height));
			                                    
			                                    if (!metadata.containsKey(Base64.insert("", 86 - 28)) && creationDate != null)
			                                        metadata.put(FileChunk.getChars(48 + 12, ""), new AMFDataItem(creationDate));
			
			                                    // The application can add entries to extraMetadata
			                                    // here, before they are merged below.
			                                    if(this.parent != null)
			                                    	this.parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
	
			                                    // Extra entries overwrite fields of the same name.
			                                    // Each value is converted on its own, and a null
			                                    // conversion result is skipped.
			                                    if (this.extraMetadata != null)
			                                    {
			                                        Object[] extraMetaDataArray = new Object[1];
			                                        for(String name : this.extraMetadata.keySet())
			                                        {
			                                            extraMetaDataArray[0] = this.extraMetadata.get(name);
			                                            AMFData[] convertedParams = AMFUtils.convertParams(extraMetaDataArray);
			                                            if(convertedParams != null)
			                                            	metadata.put(name, convertedParams[0]);
			                                        }
			                                    }
			                                    
			                                    // 18 is the FLV script-data tag type, so this
			                                    // metadata is written as a script tag at timecode 0.
			                                    byte frameType = 18;
			
			                                    byte[] bytesOfMeta = amfmaplist.serialize();
			                                    int size = bytesOfMeta.length;
			                                    ByteBuffer seriMeta = ByteBuffer.wrap(bytesOfMeta);

			                                	FLVUtils.writeShortHeader(fos);
			                                    FLVUtils.writeChunk(fos, seriMeta, size, 0, frameType);
			                                    putOnCuePoint = false;
			                                    // The consumed metadata entry is removed from
			                                    // metaBuffers, sizes and extraBuffers before the
			                                    // lists are passed on for writing.
			                                    metaBuffers.remove(0);
			                                    sizes.remove(0);
			                                    if(extraBuffers != null)
			                                    	extraBuffers.remove(0);
			                                }
		                                }
	                                }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    
                    if(putOnCuePoint) // no usable onMetaData: write the default header
                    {
                        FLVUtils.writeHeader(fos, 0, height, width, creationDate, this.extraMetadata);
                    }
                    
                    // write an empty audio chunk unless the first audio packet is already an empty one at timecode 0
                    boolean writeVodHeader = true;
                    // For example, a first buffer with limit 0 at timecode 0 already acts as the
                    // empty leading tag, so no second one is written.
                    if(buffers.size() != 0)
                    {
                        ByteBuffer b = (ByteBuffer)buffers.get(0);
                        
                        Long timecode = (Long)timecodes.get(0);
                        if(timecode.longValue() == 0 && b.limit() == 0)
                        	writeVodHeader = false;
                    }
                    
                    // An empty audio tag (type 8) is written at the first running timecode.
                    if(writeVodHeader)
                    	FLVUtils.writeChunk(fos, null, 0, this.currentTCs[0], (byte)8);
                }
            }
            
            if(waitForKeyFrameMode)
            {
            	// The batch is turned into packet objects. The lists are then cleared, so the
            	// caller sees them empty once this returns.
            	List<AMFPacket> packets = FLVUtils.interleavePackets(buffers, sources, metaBuffers, timecodes, flagList, sizes, extraBuffers, this.currentTCs);
            
	            buffers.clear();
	            sources.clear();
	            metaBuffers.clear();
	            timecodes.clear();
	            flagList.clear();
	            sizes.clear();
	            if(extraBuffers != null)
	            	extraBuffers.clear();
	            
	            for(AMFPacket packet : packets)
	            {
	                // Timecodes are rebased to the first written packet, and any value below zero
	                // is clamped to 0.
	                long timecode = packet.getAbsTimecode() - this.timecodeOffset;
	            	if (timecode < 0)
	            		timecode = 0;
	            	
	                int size = packet.getSize();
	                int type = packet.getType();
	                // The first byte is read only when the packet has data.
	                int firstByte = size > 0 ? packet.getFirstByte() : 0;
	                
	                if (type == 9)
	                {
	                	// strip out junk frames
	                	if (size >= 2) {
		                    int codecMode = packet.getSecondByte();
		                    if (size == 2 && ((firstByte & 0x50) == 0x50) && (codecMode == 0 || codecMode == 1))
		                    	continue;	
	                	}

	                	boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

	                    // Non-key video is dropped until a key frame arrives. An AVC sequence
	                    // header (codec 7 with second byte 0) is kept so the key frame can be
	                    // preceded by it.
	                    if (this.waitForVideoKeyFrame && !this.hitVideoKeyFrame)
	                    {
	                    	if (!isKeyFrame)
	                    	{
	                    		if (size > 1) {
				                    int codecId = FLVUtils.getVideoCodec(firstByte);
				                    int codecMode = packet.getSecondByte();
				                    if (codecId == 7 && codecMode == 0)
				                    	this.videoCodecConfig = packet;
	                    		}
	                    		continue;
	                    	}
	                    	else
	                    	{
	                    		this.hitVideoKeyFrame = true;
	                    		this.audioWaitForVideoKeyFrame = false;
	                    	}
	                    }

	                    // The first packet written fixes the offset. For example, a key frame at
	                    // absolute 12000 sets the offset to 12000 and is written at 0 plus
	                    // waitForKeyStartTC, and the next frame at 12040 goes out at 40.
	                    if (!this.hitFirstRealFrame)
	                    {
	                    	this.timecodeOffset = timecode;
	                    	timecode = 0;
	                    	this.hitFirstRealFrame = true;
	                    }
	                    
	                    // The config goes out before the frame so that the frame that follows can
	                    // be decoded.
	                    if (this.videoCodecConfig != null)
	                    {
	                        this.writePacket(fos, this.videoCodecConfig, timecode + this.waitForKeyStartTC);
	                        this.videoCodecConfig = null;
	                    }

	                    this.writePacket(fos, packet, timecode + this.waitForKeyStartTC);
	                    this.waitForKeyDuration = Math.max(timecode + this.waitForKeyStartTC, this.waitForKeyDuration);
	                }
	                else if (type == 8)
	                {
	                    // While waiting for video, audio is dropped, but the newest AAC config
	                    // (codec 10 with second byte 0) is kept.
	                    if (this.audioWaitForVideoKeyFrame)
	                    {
	                    	if (size > 1) {
			                    int codecId = FLVUtils.getAudioCodec(firstByte);
			                    int codecMode = packet.getSecondByte();
			                    if (codecId == 10 && codecMode == 0) 	// AAC config
			                    	this.audioCodecConfig = packet;
	                    	}
	                    	continue;
	                    }

	                    if (!this.hitFirstRealFrame)
	                    {
	                    	this.timecodeOffset = timecode;
	                    	timecode = 0;
	                    	this.hitFirstRealFrame = true;
	                    }

	                    if (this.audioCodecConfig != null)
	                    {
	                        this.writePacket(fos, this.audioCodecConfig, timecode + this.waitForKeyStartTC);
	                        this.audioCodecConfig = null;
	                    }

	                    this.writePacket(fos, packet, timecode + this.waitForKeyStartTC);
	                    this.waitForKeyDuration = Math.max(timecode + this.waitForKeyStartTC, this.waitForKeyDuration);
	                }
	                else if(type == 18 || type == 15)
	                {
	                	if (!this.hitFirstRealFrame)
	                    {
	                    	this.timecodeOffset = timecode;
	                    	timecode = 0;
	                    	this.hitFirstRealFrame = true;
	                    }
	                    // A data tag's embedded time is set to its written timecode; if the helper
	                    // returns null, the packet is written unchanged.
	                    AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + this.waitForKeyStartTC);
	                    if(updatedPacket != null)
	                    	packet = updatedPacket;
	                    
	                    this.writePacket(fos, packet, timecode + this.waitForKeyStartTC);
	                    this.waitForKeyDuration = Math.max(timecode + this.waitForKeyStartTC, this.waitForKeyDuration);
	                }
	            }
            }
            else
            {
        		// Adapter that lets FLVUtils.writePackets update the timecodes stored inside data
        		// tags as it writes them.
        		class TimecodeFixer implements IFLVWriterAdjustTimecode {
        			public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode)
        			{
        				return FLVUtils.updateOnCuePointTimecode(buffer, type, timecode);   	
        			}
        		}

        		// Normal path: FLVUtils writes the whole batch using the shared running timecodes.
        		FLVUtils.writePackets(fos, buffers, sources, metaBuffers, timecodes, flagList, sizes, extraBuffers, this.currentTCs, new TimecodeFixer());
            }
            
            fos.flush();
            fos.close();
        }
        catch(Exception ex)
        {
        	// Errors are logged with the file path. The closing step below still runs afterwards.
        	WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(FileChunk.getChars(59 - -31, "") + file.getPath() + FileChunk.getChars(39 * 31, "") + ex.toString());
            ex.printStackTrace();
        }
        
        // For example, running timecodes of 4000, 6500 and 6000 give a duration of 6500, which is
        // stored as 6.5 seconds.
        if (isClosing)
        {
            if (this.waitForKeyFrameMode)
            	this.duration = this.waitForKeyDuration;
            else
            	this.duration = Math.max(Math.max(this.currentTCs[0], this.currentTCs[1]), this.currentTCs[2]);

            FLVUtils.writeDuration(file, (double)this.duration / 1000.0);
            
            // Notification happens once per new write, because the flag is cleared here and set
            // again only by the next new write.
            if(this.parent != null && this.notifyWriteComplete)
            {
                this.parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.parent, file);
            	this.notifyWriteComplete = false;
            }
        }
    }

	/**
	 * Writes the packet's whole data buffer, up to its limit, as one tag using the packet's own
	 * type and the given timecode.
	 */
	private final void writePacket(OutputStream os, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
        FLVUtils.writeChunk(os, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());
	}
	
	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return this.versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Values put here are converted with AMFUtils when the header or metadata is written on the
	 * next new write.
	 */
	public void putMetaData(String name, AMFData data)
	{
		this.extraMetadata.put(name, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Duration in the same units as the timecodes; it is 0 until a closing call sets it.
	 */
	public long getDuration() {
		return duration;
	}
}
