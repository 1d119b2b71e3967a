package com.lanteza.wms.application;

import java.io.File;

import com.lanteza.wms.vhost.IVHost;

/**
 * A running instance of an application: its streams, settings and event notifications.
 */
public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public String getContextStr();

	public com.lanteza.wms.module.ModuleFunctions getModFunctions();

	public String getStreamStoragePath();

	/** The application's transcoder template settings (liveStreamTranscoder.templateName and .templateDir). */
	public com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	/** The instance's streams (client play streams). */
	public com.lanteza.wms.stream.MediaStreamMap getStreams();

	public void notifyMediaWriterOnFLVAddMetadata(com.lanteza.wms.stream.IMediaStream stream, java.util.Map<String, Object> extraMetadata);

	public void notifyMediaWriterOnWriteComplete(com.lanteza.wms.stream.IMediaStream stream, File file);

	public void notifyMediaReaderInit(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream);

	public void notifyMediaReaderOpen(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream);

	public void notifyMediaReaderClose(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream);

	/** The properties the instance's server-side (client-less) streams start with. */
	public WMSProperties getStreamProperties();

	/** The streams the instance pulls through media casters. */
	public com.lanteza.wms.mediacaster.MediaCasterStreamMap getMediaCasterStreams();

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
	public com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);

	/** 2 if files of the extension are media lists, 1 if media files, 0 if no reader is set up for it. */
	public int getMediaReaderContentType(String streamExt);

	/** The folder of the streams' key files: the application's streamKeyDir setting, else the vhost's keys folder. */
	public String getStreamKeyPath();

	/** True if the application's liveStreamPacketizers setting names that packetizer. */
	public boolean containsLiveStreamPacketizer(String packetizerName);
}
