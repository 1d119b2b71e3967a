/*
 * Tracks one output of a transcoder session: it owns the Publisher that pushes encoded output into
 * a new stream, and it keeps the AMF metadata that describes that output. init expands the target
 * name, builds and publishes the target stream, and swaps out any earlier publisher. reset and
 * close re-arm codec-config sending, and shutdown unpublishes and drops the publisher. Encoder
 * codec info and incoming metadata packets both feed updateWaitingOnMetadata, which rebuilds a
 * metadata list and queues it; sendOnMetadataUpdate later serializes the queued list and hands it
 * to the session's data encoder worker. Mutable state is guarded by one lock object, which callers
 * can also take through getLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-destination state; the accessors below take the same lock, so a value set on one
 * thread is seen by readers on another.
 */
public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	
	private Publisher publisher = null;
	private Object lock = new Object();
	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Raw payload of the last packet passed to updateOnMetadata; it is parsed again on every
	 * rebuild, so a codec-only update keeps its other entries.
	 */
	private byte[] onMetaData = null;
	/**
	 * Serialized list as last sent, taken before any prefix is added; a rebuild with equal bytes
	 * is not queued unless output is forced.
	 */
	private byte[] lastMetaDataBytes = null;
	/**
	 * List waiting for sendOnMetadataUpdate; a newer rebuild replaces it, so only the latest one
	 * is sent.
	 */
	private AMFDataList pendingMetaData = null;
	private long metaDataTimecode = -1;
	/**
	 * Set by a forced rebuild; it tells sendOnMetadataUpdate to send the list without the extra
	 * leading item.
	 */
	private boolean pendingWithName = false;
	/**
	 * Both start true and are set back to true by reset and close; outside code reads and clears
	 * them through the setters below.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		
		this.name = destination.getName();
		
		// The configured stream name is split in two: element 0 becomes the target stream name,
		// which may still hold an alias that init expands, and element 1 is the extension later
		// given to the publisher.
		String inStreamExt[] = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.getChars(9*7, ""));
		dstStreamName = inStreamExt[0];
		dstStreamExt = inStreamExt[1];
	}

	/**
	 * Exposes the internal monitor so callers can group several calls into one atomic step under
	 * the same lock used here.
	 */
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			srcStreamName = stream.getName();

			// One alias, mapped to the source stream name, is expanded inside the target name, so
			// one template yields a different target for each source; the result overwrites
			// dstStreamName, so a second init sees already-expanded text.
			Map<String, String> aliasList = new HashMap<String, String>();
			aliasList.put(Base64.insert("", 88+92), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, aliasList);
		}

	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
        WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.insert("",-19-34)+appInstance.getContextStr()+""+stream.getName()+FileChunk.getChars(290/53, "")+dstStreamName);

		// The new publisher is built outside the lock, so other threads can keep using the current
		// publisher while stream creation and publishing run.
		Publisher tmpPublisher = null;
		try
		{
			// The extension and stream type are set before createStream, and the stream is fetched
			// only after it exists.
			tmpPublisher = Publisher.createInstance(appInstance);
			tmpPublisher.setFileExtension(dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			tmpPublisher.createStream();	
			
			IMediaStream targetStream = tmpPublisher.getStream();
			targetStream.setTranscodeResult(true);

        	// A byte string is built from the extension, the target name, the hex form of a shared
        	// BigInteger value and a fixed suffix; its hash, cleared of the sign bit, is stored on
        	// the target stream.
        	byte sn[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte title[] = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sn)+FileChunk.getChars(39*33, "")).getBytes();
			int hash = 0x7fffffff;
		    int i = 0;
		    while (i < title.length)
		    {
		      // Per byte, hash plus its shifts by 1, 4, 7, 8 and 24 bits is XORed with the byte,
		      // since + binds tighter than ^; int arithmetic wraps on overflow, and bytes above
		      // 0x7F are sign-extended to negative ints.
		      hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ title[i];
		      i++;
		    }
		    ((MediaStream)targetStream).setTss(hash & 0x7FFFFFFF);
			
			tmpPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(targetStream, 2);

		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("",1009/249)+appInstance.getContextStr()+""+stream.getName()+Base64.insert("",9+116)+dstStreamName+FileChunk.getChars(30 - -60, "")+e.toString());
            e.printStackTrace();
		}

		synchronized(lock)
		{
			// tmpPublisher is non-null once createInstance has returned, even if a later step
			// threw and was logged, and in that case it still replaces the old publisher; if
			// createInstance itself failed, the old publisher stays.
			if (tmpPublisher != null)
			{
				// The previous publisher is unpublished and closed before it is replaced; a
				// failure there is logged and the swap still goes ahead.
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(253/58, "")+dstStreamName+FileChunk.getChars(60-35, "")+e.toString());
						e.printStackTrace();
					}
				}
				publisher = tmpPublisher;
			}
		}
	}

	public void reset()
	{
		synchronized(lock)
		{
			// Both send-codec-config flags go back to true, so the isSendPublisherCodecConfig
			// getters report true again until a caller clears them.
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try
				{	
					IMediaStream targetStream = publisher.getStream();
					// Only a target stream that implements IMediaStreamTimecodeControl gets its
					// timecodes reset; any other stream is left as is.
					if(targetStream != null && targetStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)targetStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("",2+13)+dstStreamName+FileChunk.getChars(711/194, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			// Re-arms the same flags as reset; unlike shutdown, the publisher field is kept.
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try
				{
					IMediaStream targetStream = publisher.getStream();
					if(targetStream != null)
					{
						// The target stream is closed and then flagged open again with
						// setOpen(true), while the publisher itself stays in place.
						targetStream.close();
						targetStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("",-43-11)+dstStreamName+Base64.insert("",1 - -57)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			// Unpublish and close failures are logged, and publisher is cleared either way, so a
			// later init has no old publisher to swap out.
			if(publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(758/111, "")+dstStreamName+Base64.insert("",28-17)+e.toString());
					e.printStackTrace();
				}
			}
			
			publisher = null;
		}
	}
	
	public String getName()
    {
    	synchronized(lock)
    	{
    		return name;
    	}
    }
    public void setName(String name)
    {
    	synchronized(lock)
    	{
    		this.name = name;
    	}
    }

	public TranscoderStreamDestination getDestination()
	{
    	synchronized(lock)
    	{
    		return destination;
    	}
	}
	public void setDestination(TranscoderStreamDestination destination)
	{
    	synchronized(lock)
    	{
    		this.destination = destination;
    	}
	}
	
	public String getSrcStreamName()
	{
    	synchronized(lock)
    	{
    		return srcStreamName;
    	}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			codecInfoVideo = codecInfo;
		}
		// Rebuilds without forcing output, so a queue entry appears only if the serialized result
		// differs from the last one sent.
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateOnMetadata(AMFPacket metaDataPacket, long timecode, boolean isEOS)
	{
		synchronized(lock)
		{
			onMetaData = metaDataPacket.getData();
		}
		// A packet marked end-of-stream is not forced; any other packet forces a queue entry even
		// when its bytes match the last send.
		updateWaitingOnMetadata(timecode, !isEOS);
	}

	public void updateWaitingOnMetadata(long timecode, boolean forceOutput)
	{
		synchronized(lock)
		{
			AMFDataList dataList = null;
			IAMFDataObj dataObj = null;
			AMFDataArray onTextData = null;
    		
    		// With no stored metadata, dataList and dataObj stay null and a fresh list is built
    		// below.
    		if (onMetaData != null)
    		{
	    		try
		        {
	    			byte metaDataBytes[] = onMetaData;
	    			if (metaDataBytes.length > 0)
        			{
	    				int offset = 0;

	    				//check for AMF0 NULL offset
	    				if (metaDataBytes[offset] == 0x00)
	    					offset++;
	    				
	    				// Parsing starts at the offset, so a leading null marker is skipped.
	    				AMFDataList parsedList = new AMFDataList(metaDataBytes,offset, metaDataBytes.length-offset);
	    				// type 2 is an AMF0 string
            			if (parsedList.size() > 1 && parsedList.get(0).getType()==2)
						{
							String typeStr = parsedList.getString(0);
							// When the first string matches a fixed value, the metadata name is
							// expected at index 1 and its object at index 2, otherwise at 0 and 1;
							// e.g. a three-item list whose first string matches passes size 3 >
							// 1+1, and item 2 is taken as the object.
							int onMetaDataIndex = 0;
							if (typeStr.equals(FileChunk.getChars(468/109, "")))
								onMetaDataIndex++;

        					if (parsedList.size() > onMetaDataIndex+1 && parsedList.get(onMetaDataIndex).getType()==2 && parsedList.getString(onMetaDataIndex).equalsIgnoreCase(FileChunk.getChars(-53-38, "")))
        					{
        						dataList = parsedList;
								if (dataList.size() > 1)
		                        {
		                             //get the object if it exists
		                             dataObj = (IAMFDataObj)dataList.get(onMetaDataIndex+1);
		                        }
        					}
						}
        			}
	        	}
		        catch(Exception e)
		        {
		        	// Parse errors, including an item that is not an IAMFDataObj, are logged and
		        	// the build goes on with whatever was set before the error.
		        	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(116-87, "")+name+FileChunk.getChars(-10 - -46, "")+e.toString());
		        }
    		}
    		
			// Without a parsed object an empty mixed array is used, so the code below can always
			// write into dataObj.
			if(dataObj == null)
			{
				dataObj = new AMFDataMixedArray();
			}
    		
    		// With no parsed list, a new two-item list is built: a name item followed by the
    		// object.
    		if (dataList == null)
    		{
    			dataList = new AMFDataList();
    			dataList.add(new AMFDataItem(FileChunk.getChars(83-49, "")));
				dataList.add((AMFData)dataObj);
    		}
    		
    		// An array already stored under this key is reused; otherwise a new one is created and
    		// put on the object.
    		if(dataObj != null)
    			onTextData = (AMFDataArray)dataObj.get(FileChunk.getChars(14-37, ""));
			if(onTextData == null)
    		{
				onTextData  = new AMFDataArray();
				dataObj.put(Base64.insert("",-23-60), onTextData);
    		}

			// When video is not passed through, the video entries taken from the source are
			// removed and replaced with values from the encoder's codec info.
			if(!destination.isVideoPassThru())
			{
				// remove all pass thru video metadata
				dataObj.remove(Base64.insert("",39-36));
				dataObj.remove(FileChunk.getChars(391/114, ""));
				dataObj.remove(FileChunk.getChars(49*55, ""));
				dataObj.remove(FileChunk.getChars(9+46, ""));
				dataObj.remove(Base64.insert("",-53 - -19));
				dataObj.remove(Base64.insert("",276/62));
				dataObj.remove(FileChunk.getChars(107+51, ""));
				dataObj.remove(Base64.insert("",9*33));
				dataObj.remove(Base64.insert("",770/126));
				
				if(onTextData != null)
				{
					// Walks from the end and removes only the last entry whose name field matches,
					// then stops; earlier matches stay.
					for(int i = onTextData.size() - 1 ; i >= 0; i--)
					{
						AMFDataObj entry = (AMFDataObj)onTextData.get(i);
						String paramName = entry.getString(Base64.insert("",37*59));
						
						if(paramName != null && paramName.equalsIgnoreCase(Base64.insert("",25*39)))
						{
							onTextData.remove(i);
							break;
						}
					}
				}
				
				if(codecInfoVideo != null)
				{
					// The first two size pairs both start from the encoder's video size and the
					// third from its display size.
					int vWidth = codecInfoVideo.getVideoWidth();
					int vHeight = codecInfoVideo.getVideoHeight();
					int svWidth = codecInfoVideo.getVideoWidth();
					int svHeight = codecInfoVideo.getVideoHeight();
					int dvWidth = codecInfoVideo.getDisplayWidth();
					int dvHeight = codecInfoVideo.getDisplayHeight();
					double frameRate = 0.0;
					
					AMFDataObj codecDataArray = new AMFDataObj();
					codecDataArray.put(FileChunk.getChars(38-22, ""), "");
					
		    		byte[] codecConfig = codecInfoVideo.getCodecConfig();
		    		if(codecConfig != null)
		    		{
		    			// Only codec id 7 is decoded further; any other id keeps the sizes from
		    			// codecInfoVideo and a frame rate of 0.0.
		    			switch(codecInfoVideo.getCodecId())
		    			{
		    			case 7: // H.264
							try {
			        			H264CodecConfigParts cfgPartParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			        			if(cfgPartParts != null)
			        			{
			        				String profileLevelID = cfgPartParts.getProfileLevelIdStr();
			        				String spropParamaterSets = cfgPartParts.getSpropParameterSetsStr();

			        				codecDataArray.put(Base64.insert("",29*27), profileLevelID);
			        				codecDataArray.put(Base64.insert("",103+55), spropParamaterSets);
			        			}
		        			
		        				H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfig);
		        				if(h264CodecConfigInfo != null)
		        				{
		        					codecDataArray.put(FileChunk.getChars(25+6, ""), h264CodecConfigInfo.toString());

		        					// Decoded sizes are used only when both encoder width and
		        					// height are zero or less; e.g. width 0 with height 720 keeps
		        					// 0 and 720, and the size entries below are then skipped.
		        					if(vWidth <= 0 && vHeight <= 0)
		        					{
				                    	vWidth = h264CodecConfigInfo.displayWidth;
				                    	vHeight = h264CodecConfigInfo.displayHeight;
				                    	svWidth = h264CodecConfigInfo.width;
				                    	svHeight = h264CodecConfigInfo.height;
				                    	dvWidth = h264CodecConfigInfo.displayWidth;
				                    	dvHeight = h264CodecConfigInfo.displayHeight;
				                    
		        					}
			        				
				                    frameRate = h264CodecConfigInfo.frameRate;
				                }
							}
							catch (Exception e)
							{
					        	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("",27*63)+name+FileChunk.getChars(389/96, "")+e.toString());
							}
	                    	break;
	                    default:
	                    	break;
		    			}

		    		}

		    		dataObj.put(FileChunk.getChars(19 - -29, ""), FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId()));
					// Size entries are written only when width and height are both positive, so an
					// unknown size leaves no size entries after the removal above.
					if(vWidth > 0 && vHeight > 0)
					{
						dataObj.put(Base64.insert("",9*21), new AMFDataItem(vWidth));
						dataObj.put(FileChunk.getChars(45+90, ""), new AMFDataItem(vHeight));
						dataObj.put(FileChunk.getChars(43*23, ""), new AMFDataItem(svWidth));
						dataObj.put(FileChunk.getChars(801/215, ""), new AMFDataItem(svHeight));
						dataObj.put(FileChunk.getChars(37*9, ""), new AMFDataItem(dvWidth));
						dataObj.put(FileChunk.getChars(7*13, ""), new AMFDataItem(dvHeight));
					}
		    		// A frame rate of 0.0, as when nothing was decoded, leaves the entry out.
		    		if(frameRate > 0.0)
		    			dataObj.put(FileChunk.getChars(57*17, ""), new AMFDataItem(frameRate));
		         
		    		TranscoderStreamDestinationVideo video = destination.getVideo();
		    		if(video != null)
		    		{
		    			// The bitrate is divided by 1024 with integer division, so 800000 is
		    			// stored as 781; zero or negative values are skipped.
		    			int bitrate = video.getBitrate();
		    			if(bitrate > 0)
		    				dataObj.put(Base64.insert("",96-33), new AMFDataItem(bitrate/1024));
		    		}
		    		onTextData.add(codecDataArray);
				}
			}
			
			// When audio is not passed through, the same pattern runs: entries from the source are
			// removed and encoder values are written.
			if(!destination.isAudioPassThru())
			{
				// remove all pass through audio data
				dataObj.remove(FileChunk.getChars(34-31, ""));
				dataObj.remove(FileChunk.getChars(45-32, ""));
				dataObj.remove(FileChunk.getChars(1414/204, ""));
				dataObj.remove(FileChunk.getChars(598/181, ""));
				
				if(onTextData != null)
				{
					for(int i = onTextData.size() - 1 ; i >= 0; i--)
					{
						AMFDataObj entry = (AMFDataObj)onTextData.get(i);
						String paramName = entry.getString(FileChunk.getChars(29*27, ""));
						
						if(paramName != null && paramName.equalsIgnoreCase(FileChunk.getChars(-10-31, "")))
						{
							onTextData.remove(i);
							break;
						}
					}
				}
				
				if(codecInfoAudio != null)
				{
					AMFDataObj codecDataArray = new AMFDataObj();
					codecDataArray.put(Base64.insert("",60+112), "");
							
					int channels = codecInfoAudio.getAudioChannels();
					int sampleRate = codecInfoAudio.getAudioSampleFrequency();
					
					// The hex form of the config is stored for any codec id, but only id 10 is
					// decoded; for other ids, channels and sample rate stay as codecInfoAudio
					// reports them.
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if(codecConfig != null)
					{
		    			String data = BufferUtils.encodeHexString(codecConfig);
		    			codecDataArray.put(Base64.insert("",80+31), data);
		    			switch(codecInfoAudio.getCodecId())
		    			{
		    			case 10: // AAC
			    			try
			    			{
			    				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
			    				if(aacFrame != null)
			    				{
			    					codecDataArray.put(Base64.insert("",57+32), aacFrame.toString());
			    					// A decoded config overrides the channel count and sample rate
			    					// reported by the encoder.
			    					channels = aacFrame.getChannels();
			    					sampleRate = aacFrame.getSampleRate();
			    				}
			    			}
			    			catch (Exception e)
							{
					        	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(55*7, "")+name+FileChunk.getChars(23*51, "")+e.toString());
							}
	    					break;
		    			}
					}
					
					String codecName = FLVUtils.audioCodecToMetaDataString(codecInfoAudio.getCodecId());
					
					// Channels, sample rate and codec name are written whenever codecInfoAudio is
					// set, even when they are zero.
					dataObj.put(Base64.insert("",16 - -25), new AMFDataItem(channels));
	    			dataObj.put(Base64.insert("",46+37), new AMFDataItem(sampleRate));
					dataObj.put(FileChunk.getChars(405/75, ""), new AMFDataItem(codecName));
	    						    				
		    		TranscoderStreamDestinationAudio audio = destination.getAudio();
		    		if(audio != null)
		    		{
	        			int bitrate = audio.getBitrate();
		    			if(bitrate > 0)
		    				dataObj.put(Base64.insert("",580/99), new AMFDataItem(bitrate/1024));
		    		}

					onTextData.add(codecDataArray);
				}
			}

            byte[] newDataBytes = null;
            try
            {
                newDataBytes = dataList.serialize();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(29-9, "")+name+FileChunk.getChars(864/134, "")+e.toString());
            }
			
			// A failed serialize queues nothing. A forced call also sets pendingWithName, and an
			// unforced call leaves that flag as an earlier forced call set it.
			if(newDataBytes != null && (forceOutput || !Arrays.equals(newDataBytes, lastMetaDataBytes)))
			{
				pendingMetaData = dataList;
				metaDataTimecode = timecode;
				if (forceOutput)
					pendingWithName = true;
			}
			
		}
	}

	public void sendOnMetadataUpdate()
	{
		// Serializes and takes the queued list under the lock, then builds and delivers the packet
		// after releasing it.
		byte[] newDataBytes = null;
		
		synchronized(lock)
		{
			if(pendingMetaData != null)
			{
				
		        try
		        {
		        	newDataBytes = pendingMetaData.serialize();
		        	// The bytes are recorded before any prefix is added, matching the form that
		        	// updateWaitingOnMetadata compares against.
		        	lastMetaDataBytes = newDataBytes;
		        	
		        	if (!pendingWithName)
					{
		        		// prepend a leading data item before sending
						pendingMetaData.add(0, new AMFDataItem(FileChunk.getChars(72-70, "")));
						newDataBytes = pendingMetaData.serialize();
					}
		        }
		        catch(Exception e)
		        {
		        	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("",-64 - -2)+name+Base64.insert("",64+4)+e.toString());
		        }
		        
		        // The queue is cleared even if serialization failed, so a failed list is dropped
		        // rather than retried.
		        pendingMetaData = null;
				pendingWithName = false;
			}
		}
		
		// Nothing is sent when no list was queued or serialization failed.
		if(newDataBytes != null)
		{
			// 18 = AMF0 data message
			AMFPacket metaDataPacket = new AMFPacket(18, 0, newDataBytes.length);
			metaDataPacket.setAbsTimecode(metaDataTimecode);
			metaDataPacket.addData(newDataBytes, 0, newDataBytes.length);
			
			// The packet goes to the data encoder worker registered under this destination's name;
			// if there is none, it is discarded.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			if(dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(metaDataPacket);
		}
		
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
    	synchronized(lock)
    	{
    		return sendCodecConfigVideo;
    	}
	}
	public void setSendPublisherCodecConfigVideo(boolean enabled)
	{
    	synchronized(lock)
    	{
    		sendCodecConfigVideo = enabled;
    	}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
    	synchronized(lock)
    	{
    		return sendCodecConfigAudio;
    	}
	}
	public void setSendPublisherCodecConfigAudio(boolean enabled)
	{
    	synchronized(lock)
    	{
    		sendCodecConfigAudio = enabled;
    	}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			// Returns the current value and clears it in one locked step, so only the first caller
			// after a set sees true.
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}
	public void setLogEncoderStartAudio(boolean enabled)
	{
		synchronized(lock)
		{
			logEncoderStartAudio = enabled;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			// Same one-shot read-and-clear as for audio, so only one caller after a set gets true.
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}
	public void setLogEncoderStartVideo(boolean enabled)
	{
		synchronized(lock)
		{
			logEncoderStartVideo = enabled;
		}
	}
	

}
