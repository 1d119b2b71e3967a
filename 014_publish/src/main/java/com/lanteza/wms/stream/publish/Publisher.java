/*
 * Pushes audio, video and data packets into one server-side media stream and publishes it under a
 * chosen name in an application instance. The static factories register a new Publisher with that
 * instance while holding the vhost's application write lock, and close removes it again under the
 * same lock. A call to publish creates the stream if it does not yet exist and names it. The
 * add/start methods then feed timed packets into it, and unpublish or close end it. The private
 * lock object guards the stream reference and the timecode fields shared by all of these calls.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * This is the default extension passed to ModuleUtils.decodeStreamExtension. Each named
	 * publish overwrites it with the extension decoded from the stream name, so later publishes
	 * start from that value.
	 */
	private String fileExtension = Base64.insert("", 85 + 123);
	private IMediaStream stream = null;
	private String streamType = FileChunk.getChars(-29 - -21, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Monitor that serializes access to stream, maxTimecode and the three last-timecode fields.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode seen on any track, starting at 0. For example, video at 1000 followed by
	 * audio at 900 leaves it at 1000.
	 */
	private long maxTimecode = 0;
	/**
	 * -1 until the first packet of this kind arrives. After that it holds the most recent
	 * timecode, even if that timecode is lower than an earlier one.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Uses a fixed default instance name and otherwise behaves like the three-argument factory.
	 */
	public static Publisher createInstance(IVHost vhost, String vhostAppName)
	{
		return createInstance(vhost, vhostAppName, Base64.insert("", 12 + 64));
	}

	/**
	 * Returns null if the application or the instance is not found, or if an exception is thrown.
	 * Exceptions are logged and not rethrown.
	 */
	public static Publisher createInstance(IVHost vhost, String vhostAppName, String instName)
	{
		Publisher publisher = null;
		WMSReadWriteLock applicationLock = null;

		applicationLock = vhost.getApplicationLock();
		// The write lock makes the lookup and the addPublisher call one step with respect to other
		// application changes. The finally block releases the lock on every path.
		applicationLock.writeLock().lock();
		try
		{
			IApplicationInstance appInstance = null;
			IApplication app = vhost.getApplication(vhostAppName);

			// A missing application only logs a warning, and the method then returns null.
			if(app != null)
				appInstance = app.getAppInstance(instName);
			else
				WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleCore.class).warn(FileChunk.getChars(-18 - 37, "")+vhostAppName+Base64.insert("", 5 * 33));
			
			if(appInstance != null)
			{
				publisher = new Publisher();

				publisher.appInstance = appInstance;
				
				// The instance keeps a reference to this publisher until close calls
				// removePublisher.
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.getChars(314 / 47, "")+e.toString());
		}
		finally	
		{
		    applicationLock.writeLock().unlock();
		}
		

		return publisher;
	}
	
	/**
	 * Works like the name-based factory but starts from an instance the caller already has. It
	 * takes the same write lock, obtained through the instance's vhost.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		WMSReadWriteLock applicationLock = null;

		applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if(appInstance != null)
			{
				publisher = new Publisher();

				publisher.appInstance = appInstance;
				
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.insert("", 52 + 44)+e.toString());
		}
		finally	
		{
		    applicationLock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * The constructor is private, so instances come only from the createInstance methods, which
	 * set appInstance.
	 */
	private Publisher()
	{
		
	}
		
	public IMediaStream getStream()
	{
		synchronized(lock) 
		{
			return stream;
		}
	}
	

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Publishes with a fixed default mode string, which is passed on as recordOrAppend.
	 */
	public void publish(String streamId)
	{
		publish(streamId, FileChunk.getChars(688 / 157, ""));
	}
	
	public String getFileExtension() 
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) 
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
		
    /**
     * Only streams that implement IMediaStreamTimecodeControl are reset. For any other stream this
     * call does nothing.
     */
    private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).debug(Base64.insert("", 312 / 78));
			IMediaStreamTimecodeControl tinfo = (IMediaStreamTimecodeControl)stream;
			tinfo.resetTimecodes();
		}
	}

    /**
     * Passing a null name sends publish down its unpublish branch.
     */
    public void unpublish()
	{
    	publish(null, null);
	}

    /**
     * Creates the stream lazily, at most once while stream is non-null. The stream gets the next
     * free index in the instance's stream map and the current streamType, so streamType must be
     * set before this first call.
     */
    public void createStream()
	{		
		MediaStreamMap streams = appInstance.getStreams();

   		if (stream == null)
   		{
   			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
   			// Turns off merge-on-metadata for this stream.
   			stream.setMergeOnMetadata(false);
   			WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.getChars(30 + 9, ""), "", 200, null);
   		}
	}

    /**
     * Runs entirely under lock so that no packet call can see the stream half-configured. It
     * returns early with an error log when there is no application instance.
     */
    public void publish(String streamName, String recordOrAppend )
	{
		synchronized(lock) 
		{
			IApplicationInstance appInstance = getAppInstance();
			
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", -50 + 103));
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();
	        
			// Makes sure a stream exists on both branches, so the unpublish branch can call stream
			// methods even if nothing was published before.
			createStream();

            // a null stream name unpublishes the current stream
            if (streamName == null)
    		{
                // The unpublish steps run in this order: close the stream, notify the map, call
                // publish() then stopPublishing(), clear the name mapping, log, fire the unpublish
                // action, and reset the timecodes.
                stream.close();

                streams.notifyPlayUnpublish(stream);
   				stream.publish();
   				stream.stopPublishing();
   				streams.clearStreamName(stream.getName(), stream);

    			if (stream.isRecord())
    				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, Base64.insert("", 13 * 53), "", 200, stream.getName());
   				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, FileChunk.getChars(31 - -63, ""), "", 200, stream.getName());

    			stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
    			
				// Resets the timecodes so that a later publish on the same stream starts from the
				// reset state.
				resetTimecodes();
    		}
    		else
    		{
    			String queryStr = "";
                
    			// parts[0] becomes the stream name and parts[1] the extension, and both replace
    			// the current values.
    			String[] parts = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
    			streamName = parts[0];
    			fileExtension = parts[1];
    			
    			// A query string is split off only when the name is not regex-encoded. The text
    			// after the found position goes to queryStr, and the text before it stays as the
    			// name.
    			boolean regexEncoded = streamName.indexOf(Base64.insert("", 799 / 116)) >= 0; 
    			int queryPos = streamName.indexOf("");
    			if (!regexEncoded && queryPos >= 0)
    			{
    				queryStr = streamName.substring(queryPos+1);
    				streamName = streamName.substring(0, queryPos);
    			}

    			
    			boolean record = false;
    			// Append keeps the stream's current setting unless the mode string selects append.
    			// Record always starts as false for each publish.
    			boolean append = stream.isAppend();

   				if (recordOrAppend != null)
    			{
    					// The mode string is compared without regard to case. Two accepted values
    					// select record and a third selects append, so null or any other value
    					// publishes live only.
    					if (recordOrAppend.compareToIgnoreCase(FileChunk.getChars(438 / 115, "")) == 0 || recordOrAppend.compareToIgnoreCase(Base64.insert("", 356 / 114)) == 0)
    						record = true;
    					if (recordOrAppend.compareToIgnoreCase(Base64.insert("", 29 * 31)) == 0)
    						append = true;
    			}
    				
    			// If the name is already in use, the method only logs a warning and then goes on
    			// to publish under that name.
    			if (streams.getStream(streamName) != null)
                    WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).warn(Base64.insert("", 84 + 24) + streamName);
    			
   				// All stream properties are set before startPublishing, so the stream starts with
   				// the new name, extension, query string and flags.
   				stream.setOpen(true);
   				stream.setPlay(false);
   				stream.setRecord(record);
   				stream.setAppend(append);
   				stream.setName(streamName);
   				stream.setExt(fileExtension);
   				stream.setQueryStr(queryStr);
   				
   				stream.startPublishing();
   				
   				// Map listeners are notified first, and then the stream's own publish action
   				// listeners.
   				streams.notifyPlayPublish(stream);
   				stream.notifyActionPublish(streamName, record, append);
   				
   			    WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, Base64.insert("", 578 / 148), "", 200, streamName);
   			    if (record)
   			    {
   			    	WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).info(null, stream, FileChunk.getChars(5 * 63, ""), "", 200, streamName);
   			    }
   			}
    	}
	}
	
	/**
	 * Sends the whole array as one packet starting at offset 0.
	 */
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int packetSize, long timecode)
	{
		addVideoData(data, 0, packetSize, timecode);
	}
	
	/**
	 * Sets the timecode and size, opens a packet and writes the payload, all in one call. If no
	 * stream exists yet, it logs an error and drops the packet.
	 */
	public void addVideoData(byte[] data, int offset, int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", 72 + 34));
			return;
		}

		synchronized(lock) 
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(packetSize);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, packetSize);

			// Audio and data packets update the same maximum, so it covers all tracks.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Opens a video packet of packetSize and records its timecode. The payload is supplied
	 * afterwards through addVideoDataInc.
	 */
	public void startVideoData(int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(466 / 73, ""));
			return;
		}

		synchronized(lock) 
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(packetSize);
			stream.startVideoPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the video packet opened by startVideoData. It changes no timecode.
	 */
	public void addVideoDataInc(byte[] data, int offset, int packetSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", 8 - -25));
			return;
		}

		synchronized(lock) 
		{
			stream.addVideoData(data, offset, packetSize);
		}
	}

	/**
	 * This is the audio counterpart of startVideoData, and its payload follows through
	 * addAudioDataInc.
	 */
	public void startAudioData(int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(1043 / 191, ""));
			return;
		}

		synchronized(lock) 
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(packetSize);
			stream.startAudioPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the audio packet opened by startAudioData, without touching any timecode.
	 */
	public void addAudioDataInc(byte[] data, int offset, int packetSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(19 * 55, ""));
			return;
		}

		synchronized(lock) 
		{
			stream.addAudioData(data, offset, packetSize);
		}
	}

	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int packetSize, long timecode)
	{
		addAudioData(data, 0, packetSize, timecode);
	}
	
	/**
	 * Does the same work as the four-argument addVideoData, but on the audio track and
	 * lastAudioTimecode.
	 */
	public void addAudioData(byte[] data, int offset, int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", 43 * 31));
			return;
		}

		synchronized(lock) 
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(packetSize);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, packetSize);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}
	
	public void addDataData(byte[] data, int packetSize, long timecode)
	{
		addDataData(data, 0, packetSize, timecode);
	}
	
	/**
	 * Follows the same pattern as the audio and video methods, but first sets the data type to 18.
	 */
	public void addDataData(byte[] data, int offset, int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", 888 / 167));
			return;
		}
		
		synchronized(lock) {
			// Data type 18 is set before every data packet.
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(packetSize);
			stream.startDataPacket();
			stream.addDataData(data, offset, packetSize);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}
	
	/**
	 * Opens a data packet with type 18 and records its timecode. The bytes follow through
	 * addDataDataInc.
	 */
	public void startDataData(int packetSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(FileChunk.getChars(-14 - -25, ""));
			return;
		}
		
		synchronized(lock) {
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(packetSize);
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}
	
	/**
	 * Appends bytes to the data packet opened by startDataData.
	 */
	public void addDataDataInc(byte[] data, int offset, int packetSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.publish.Publisher.class).error(Base64.insert("", 33 * 61));
			return;
		}
		
		synchronized(lock) {
			stream.addDataData(data, offset, packetSize);
		}
	}

	/**
	 * Does nothing if there is no stream.
	 */
	public void flush()
	{
		synchronized(lock) 
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * First it drops the stream under the packet lock, and then it unregisters the publisher under
	 * the vhost's application write lock. After this, packet calls log an error and drop their
	 * data until publish creates a new stream.
	 */
	public void close()
	{
		synchronized(lock) 
		{
			if (stream != null)
			{
	            IApplicationInstance appInstance = getAppInstance();
				// The stream is removed from the instance's map by its source object.
				if (appInstance != null)
				    appInstance.getStreams().removeStream(stream.getSrc());
				
				stream = null;
			}
		}
		
		// Like the factories, removal from the instance takes the application write lock and
		// releases it in finally.
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(FileChunk.getChars(582 / 141, "")+e.toString());
		}
		finally	
		{
		    applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Each getter reads under lock, so it sees values written by packet calls on other threads.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock) 
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock) 
		{
			return lastAudioTimecode;
		}
	}
	

	public long getLastVideoTimecode()
	{
		synchronized(lock) 
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock) 
		{
			return lastDataTimecode;
		}
	}
	
	
}
