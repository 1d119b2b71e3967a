/*
 * Live-play handler that ties a playing stream to a media caster. init reads the caster type from
 * the parent's properties and looks up its definition and the application instance's caster stream
 * map, so init must run before the other methods. Start, switch and close register or unregister
 * this player with that map, but only when the parent is flagged as a media-caster play. Both play
 * methods look up the caster stream by an id built from the parent's name, packetizer and
 * repeater, and play from that stream instead of the parent.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, replaced in init by the matching parent property when the parent has
	 * properties.
	 */
	protected String mediaCasterType = FileChunk.getChars(54 - -45, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		WMSProperties props = getParent().getProperties();
		if (props!=null)
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(211 / 45, ""), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The definition may be null for an unknown type; that case is only logged, and the null
		// definition is still passed on registration.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);	
		
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.getChars(-23 - -38, "")+mediaCasterType);
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 21 - 53));
		
		// Without the media-caster flag no registration happens and this behaves as a plain live
		// play.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(37 + 62, ""));
		
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 61 - -7));
		
		// Unregistration runs only after the base close has finished.
		super.close();

		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	/**
	 * Returns 0 without writing anything when no caster stream exists under the built id;
	 * otherwise the base play reads from that caster stream.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		IMediaStream stream = getParent();
		String streamNameBase = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamNameBase);

		if(mediaCasterStream == null)
			return 0;

		return super.play(mediaCasterStream, out, audioObj, videoObj, dataObj, counters);
	}

	/**
	 * Uses the same id lookup as the stream-writing play, returning false when the caster stream
	 * is absent.
	 */
	public boolean play()
	{
		IMediaStream stream = getParent();
		String streamNameBase = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamNameBase);
		
		if(mediaCasterStream == null)
			return false;

		return super.play(mediaCasterStream);
	}
}
