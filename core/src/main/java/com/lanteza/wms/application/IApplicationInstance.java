/*
 * Declares what other parts of the server need from one application instance. That covers its
 * identity and settings, the folders for content and keys, and the stream maps it owns. It also
 * takes notifications from media readers and writers and offers views of its settings grouped by
 * prefix. Callers reach the vhost and the application through it as well.
 */
package com.lanteza.wms.application;

import java.io.File;
import java.util.Map;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public WMSProperties getProperties();

	/**
	 * A vhost/application/instance path used to prefix log lines.
	 */
	public String getContextStr();

	/**
	 * The instance's loaded modules, which receive its start and stop events.
	 */
	public ModuleFunctions getModFunctions();

	/**
	 * The folder where the instance's stream content lives.
	 */
	public String getStreamStoragePath();

	/** The application's transcoder template settings (liveStreamTranscoder.templateName and .templateDir). */
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	/** The instance's streams (client play streams). */
	public MediaStreamMap getStreams();

	/**
	 * Called with the extra onMetaData entries before a writer adds them.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);

	/**
	 * Called with the file a finished recording of the stream was written to.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);

	/**
	 * Each reader notification names one step of a reader's life; stream may be null.
	 */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);

	/** The properties the instance's server-side (client-less) streams start with. */
	public WMSProperties getStreamProperties();

	/** The streams the instance pulls through media casters. */
	public MediaCasterStreamMap getMediaCasterStreams();

	/** The origin a live repeater edge pulls from (null: none). */
	public String getRepeaterOriginUrl();

	/** A server-side publisher (014 Publisher) of the instance comes or goes. */
	public void addPublisher(Object publisher);

	public void removePublisher(Object publisher);

	/** The application's stream type (its streamType setting; default: the default type). */
	public String getStreamType();

	/** The application's HTTP streamer settings (its settings named httpStreamer.X, as X). */
	public WMSProperties getHTTPStreamerProperties();

	/** The application's live stream packetizer settings (its settings named liveStreamPacketizer.X, as X). */
	public WMSProperties getLiveStreamPacketizerProperties();

	/** The application's DVR settings (its settings named dvr.X, as X). */
	public WMSProperties getDvrProperties();

	/** The instance's context of the named HTTP streamer, made from the streamer's context class on first use when create is set. */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);

	/** 2 if files of the extension are media lists, 1 if media files, 0 if no reader is set up for it. */
	public int getMediaReaderContentType(String streamExt);

	/** The folder of the streams' key files: the application's streamKeyDir setting, else the vhost's keys folder. */
	public String getStreamKeyPath();

	/** True if the application's liveStreamPacketizers setting names that packetizer. */
	public boolean containsLiveStreamPacketizer(String packetizerName);
}
