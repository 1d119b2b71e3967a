/*
 * Declares what a virtual host gives its applications and streams: name, home path and properties,
 * applications by name, the media reader, writer and stream type tables, the MP3 tag map, media
 * casters, HTTP streamers and providers, packetizer definitions, and two thread pools. In VHost
 * the tables come back as the host's own objects, so changes made through them are seen by every
 * caller, while the streamer list comes back as a copy. The application lock is shared by
 * everything that adds or removes an application's publishers.
 */
package com.lanteza.wms.vhost;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public WMSProperties getProperties();

	/**
	 * The application registered under exactly that name; in VHost, null when there is none.
	 */
	public IApplication getApplication(String name);

	/** ID3 frame id -> settings of that tag (its short metadata name); MP3 readers name ID3 metadata with it. */
	public Map<String, Map<String, String>> getMp3TagMap();

	/** The media reader table: file extension (lower case) -> reader class and its properties; MediaReaderFactory reads it. */
	public Map<String, MediaReaderItem> getMediaReaders();

	/** The stream types: stream class, players and live receiver of each. */
	public StreamList getStreamTypes();

	/** The media writer table: file extension (lower case) -> writer class; MediaWriterFactory reads it. */
	public Map<String, MediaWriterItem> getMediaWriters();

	public MediaCasterList getMediaCasterList();

	/** Held (write) while an application's publishers are added or removed. */
	public WMSReadWriteLock getApplicationLock();

	public HTTPStreamerContext getHTTPStreamerContext();

	/** The vhost's HTTP streamers, in the settings' order. */
	public List<HTTPStreamerItem> getHTTPStreamerList();

	/** The HTTP streamer of that name; an empty or unknown name is the first one (the default); null if there is none. */
	public HTTPStreamerItem getHTTPStreamerItem(String name);

	/** The live stream packetizer definitions, by name. */
	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	/** The threads that run file reads ahead of playback (media readers' read-ahead requests). */
	public ThreadPool getIOScheduler();

	/** The threads that run the vhost's background work (e.g. modules' prefetch tasks). */
	public ThreadPool getHandlerThreadPool();

	/** The HTTP provider whose path prefix starts the request path (null: none). */
	public HTTProvider2Base getHTTPProvider(String path);
}
