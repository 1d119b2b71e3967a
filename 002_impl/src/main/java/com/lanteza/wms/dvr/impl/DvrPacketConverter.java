/*
 * Turns DVR packet holders carrying FLV-style AMF packets into DvrChunk objects whose bytes are an
 * MP4 fragment header followed by the raw media payloads. Each public create method asks
 * getMediaPackets for the holder's packets, which toMediaPacket and toSmoothPacket turn into
 * SmoothStreamingMediaPacket objects. computeBitrate sums their sizes, createFragmentHeader writes
 * the moof, traf and mdat boxes through DvrChunkCreator, and buildChunkData puts the header and
 * payload fragments together. onMetaData packets take a separate path that writes only a moof box
 * holding a metadata UUID box, with no payload. Millisecond times are multiplied by 10000, which
 * gives units of 100 ns.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	public DvrPacketConverter()
	{		
	}

	/**
	 * Copies the holder's packet, 90 kHz and UTC start times into the chunk and casts its codec
	 * info to the audio type. The chunk gets its own DvrEncryptionInfoHolder holding the same
	 * encryption entries, and it stays empty when the packet holder has none.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int chunkDurationMs, DvrPacketHolder packetHolder)
	{		
		// createFragmentHeader calls getMediaPackets again, so the header and the payload are
		// built from two separate conversions of the same AMF packets.
		List<DvrMediaPacket> dvrMediaPackets = getMediaPackets(packetHolder);
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode= packetHolder.getUtcTimecode(); 
		
		DvrChunk audioChunk = new DvrChunk();
		audioChunk.setDvrStart(dvrStart);
		audioChunk.setDuration(chunkDurationMs);
		audioChunk.setUtcStart(utcTimecode);
		audioChunk.setPacketStart(packetTimecode);
		audioChunk.setPacketStart90(packetTimecode90); 
		audioChunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());

		
		int computedBitrate = computeBitrate(chunkDurationMs, dvrMediaPackets);
		audioChunk.setBitrate(computedBitrate);
		DvrEncryptionInfoHolder encryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptInfo = packetHolder.getEncryptions();
		if(packetEncryptInfo != null && !CollectionUtils.isEmpty(packetEncryptInfo.getEncrypts()))
		{
			for(IDvrEncryptionInfo dvrEncryptions : packetEncryptInfo.getEncrypts())
			{
				encryptInfo.addEncryption(dvrEncryptions);
			}
		}
		audioChunk.setEncrypts(encryptInfo);
		
		// The header is built after the bitrate because the DVR chunk header box is written with
		// bitsPerSecond.
		DvrChunkHeader header = createFragmentHeader(dvrStart,  sequenceNumber,  chunkDurationMs,  computedBitrate, packetHolder);
				
		// The header bytes come first, followed by every fragment of every packet in list order.
		byte[] data = buildChunkData(dvrMediaPackets, header);
		
		audioChunk.setBytes(data);
		return audioChunk;
	}	

	/**
	 * Puts the header fragment first and then each packet's fragments, in order, and flattens them
	 * with toByteArray. The mdat box in the header is sized from DvrChunkCreator.getMediaSize over
	 * the same packets, so the payload appended here has to come from that same list.
	 */
	private final byte[] buildChunkData(List<DvrMediaPacket> dvrMediaPackets, DvrChunkHeader header)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		packetFragmentList.addPacketFragment(header.getHeaderData());
		for(DvrMediaPacket dvrMediaPacket : dvrMediaPackets)
		{
			SmoothStreamingMediaPacket smoothStreamingMediaPacket = dvrMediaPacket.getSmoothMediaPacket();
			for(IPacketFragment pf : smoothStreamingMediaPacket.getFragmentList().getFragments())
			{
				packetFragmentList.addPacketFragment(pf);
			}

		}
		byte[] data = packetFragmentList.toByteArray();
		return data;
	}

	/**
	 * Same steps as createDvrAudioChunk, except that the codec info is cast to MediaCodecInfoVideo
	 * and stored as video info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int chunkDurationMs, DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> dvrMediaPackets = getMediaPackets(packetHolder);		
		DvrChunk videoChunk = new DvrChunk();
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90(); 
		long utcTimecode= packetHolder.getUtcTimecode();
		
		videoChunk.setDvrStart(dvrStart);
		videoChunk.setDuration(chunkDurationMs);
		videoChunk.setUtcStart(utcTimecode);
		videoChunk.setPacketStart(packetTimecode );
		videoChunk.setPacketStart90(packetTimecode90);
		videoChunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());

		int computedBitrate = computeBitrate(chunkDurationMs, dvrMediaPackets);
		videoChunk.setBitrate(computedBitrate);
		DvrEncryptionInfoHolder encryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptInfo = packetHolder.getEncryptions();
		if(packetEncryptInfo != null && !CollectionUtils.isEmpty(packetEncryptInfo.getEncrypts()))
		{
			for(IDvrEncryptionInfo dvrEncryptions : packetEncryptInfo.getEncrypts())
			{
				encryptInfo.addEncryption(dvrEncryptions);
			}
		}
		videoChunk.setEncrypts(encryptInfo);
		DvrChunkHeader header = createFragmentHeader(dvrStart,  sequenceNumber,  chunkDurationMs,  computedBitrate, packetHolder);
		byte[] data = buildChunkData(dvrMediaPackets, header);
		videoChunk.setBytes(data);
		return videoChunk;
		
		
	}


	/**
	 * Sizes one buffer up front with getFragmentSize, then threads offset through the box writers
	 * in this order: moof start, DVR chunk header UUID, codec info UUID, mfhd, traf start, tfhd,
	 * trun, sdtp, UUID, traf stop, moof stop, mdat start, mdat stop. Each writer has to stay
	 * inside the precomputed size. Any exception is logged and the method returns null.
	 */
	private final DvrChunkHeader createFragmentHeader(long dvrStart, int sequenceNumber, int chunkDurationMs, int bitsPerSecond, DvrPacketHolder packetHolder)
	{
		DvrChunkHeader header = null;
		try
		{
			List<DvrMediaPacket> dvrMediaPackets = getMediaPackets(packetHolder);

			ArrayList<IMP4MediaPacket> smoothStreamingMediaPackets = new ArrayList<IMP4MediaPacket>(dvrMediaPackets.size());
			
			for(DvrMediaPacket dvrMediaPacket : dvrMediaPackets)
			{
				smoothStreamingMediaPackets.add(dvrMediaPacket.getSmoothMediaPacket());
			}
			
			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			
			MP4FragmentWriterMedia aMediaContainer = new MP4FragmentWriterMedia();
	        aMediaContainer.packets = smoothStreamingMediaPackets; 
	        
	        // The end time is the first packet's timecode plus the chunk length in the same 100 ns
	        // units. For example, a first packet at 2000 ms has timecode 20,000,000, and a 2000 ms
	        // chunk adds 20,000,000, giving 40,000,000. chunkDurationMs * 10000 is int arithmetic,
	        // so it stays exact only up to 214748 ms. An empty packet list makes get(0) throw, and
	        // the catch below turns that into a null header.
	        aMediaContainer.lastTimecode = smoothStreamingMediaPackets.get(0).getTimecode() + chunkDurationMs * 10000;
	        aMediaContainer.timescaleAdjust = 1L;
	        aMediaContainer.sequenceNumber = sequenceNumber;
	        // dvrStart is in milliseconds and is scaled the same way as the packet timecodes.
	        aMediaContainer.startTimecode = dvrStart * 10000L;
	        aMediaContainer.duration = chunkDurationMs*10000;
	        
			IMediaCodecInfo packetCodecInfo = packetHolder.getCodecInfo();
			int packetType =  packetHolder.getType();
			boolean isEncrypted = false;
			int codecId = packetHolder.getCodec();
			
			// mdatSize covers payload bytes that are not written into this buffer. It is passed to
			// writeStopMDAT so the mdat box can account for the data buildChunkData appends
			// afterwards.
			int fragmentBoxSize =  DvrChunkCreator.getFragmentSize(aMediaContainer, packetHolder, isEncrypted);
		
			int mdatSize =  DvrChunkCreator.getMediaSize(aMediaContainer);
			
			byte[] fragment = new byte[fragmentBoxSize];
			
			int offset = 0;
			offset = DvrChunkCreator.writeStartMOOF(fragment, offset, mp4FragmentWriterContext);
			
			
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragment, offset, mp4FragmentWriterContext,  packetHolder, dvrStart, chunkDurationMs, bitsPerSecond);
			
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(fragment, offset, mp4FragmentWriterContext, packetCodecInfo, packetType, codecId);
					
			offset = DvrChunkCreator.writeAtomMFHD(fragment, offset, mp4FragmentWriterContext, aMediaContainer);
			
			
			offset = DvrChunkCreator.writeStartTRAF(fragment, offset, mp4FragmentWriterContext);
			offset = DvrChunkCreator.writeAtomTFHD(fragment, offset, mp4FragmentWriterContext, aMediaContainer);
			
			offset = DvrChunkCreator.writeAtomTRUN(fragment, offset, mp4FragmentWriterContext, aMediaContainer);
			
			offset = DvrChunkCreator.writeAtomSDTP(fragment, offset, mp4FragmentWriterContext, aMediaContainer);
			
			   		
	        	        
	        offset = DvrChunkCreator.writeAtomUUID(fragment, offset, mp4FragmentWriterContext, aMediaContainer);
	       	        
	        offset = DvrChunkCreator.writeStopTRAF(fragment, offset, mp4FragmentWriterContext);
	        offset = DvrChunkCreator.writeStopMOOF(fragment, offset, mp4FragmentWriterContext);
	        
	        
	        offset = DvrChunkCreator.writeStartMDAT(fragment, offset, mp4FragmentWriterContext);
	        
	        offset = DvrChunkCreator.writeStopMDAT(fragment, offset, mp4FragmentWriterContext, mdatSize);
	        
	        header = new DvrChunkHeader();
	        
	        // The header spans the whole buffer from 0 to fragmentBoxSize, whatever the final
	        // offset is.
	        header.setHeaderData(new PacketFragment(fragment, 0, fragmentBoxSize));	        

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.insert("",-2-35)+e.toString());
			e.printStackTrace();
		}
		return header;
		
	}
	
	/**
	 * Writes only a moof start, a metadata UUID box built from the AMF packet, and a moof stop,
	 * inside a buffer sized by DvrOnMetadataChunkWriter.getFragmentSize. On any exception it logs
	 * and returns null.
	 */
	private final DvrChunkHeader createMetadataHeader(long dvrStart, long packetTimecode, AMFPacket packet)
	{
		DvrChunkHeader header = null;
		try
		{
			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			
			
			int fragmentBoxSize =  DvrOnMetadataChunkWriter.getFragmentSize(packet);
		
			byte[] fragment = new byte[fragmentBoxSize];
			
			int offset = 0;
			offset = DvrOnMetadataChunkWriter.writeStartMOOF(fragment, offset, mp4FragmentWriterContext);
			
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragment, offset, mp4FragmentWriterContext, packet);
			
			
	        offset = DvrOnMetadataChunkWriter.writeStopMOOF(fragment, offset, mp4FragmentWriterContext);
	        
	        header = new DvrChunkHeader();
	        header.setHeaderData(new PacketFragment(fragment, 0, fragmentBoxSize));	        

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.getChars(913/214,"")+e.toString());
			e.printStackTrace();
		}
		return header;
		
	}

	/**
	 * A group holder is expanded one level into its children, and any other holder gives a
	 * single-element list. A group with a null or empty child list gives an empty list. null
	 * results from toMediaPacket are added to the list as they are.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> dvrMediaPackets = new ArrayList<DvrMediaPacket>();

		
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> dvrPacketHolders = packetHolder.getHolders();
			if (dvrPacketHolders != null && !dvrPacketHolders.isEmpty())
			{
				for (DvrPacketHolder dvrPacketHolder : dvrPacketHolders)
				{
					DvrMediaPacket smoothStreamingMediaPacket = toMediaPacket(dvrPacketHolder);
					dvrMediaPackets.add(smoothStreamingMediaPacket);
					
				}
			}
		}
		else
		{
			DvrMediaPacket smoothStreamingMediaPacket = toMediaPacket(packetHolder);
			dvrMediaPackets.add(smoothStreamingMediaPacket);
		}
		return dvrMediaPackets;
	}

	/**
	 * Returns null for a group holder, and also when toSmoothPacket does not recognise the packet
	 * type. Otherwise it attaches the holder's 90 kHz timecode to the wrapped packet.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder dvrPacketHolder)
	{
		DvrMediaPacket dvrMediaPacket = null;
		
		if (!dvrPacketHolder.isGroup())
		{
			SmoothStreamingMediaPacket packet = toSmoothPacket(dvrPacketHolder.getPacket());
			long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();


			if (packet != null)
			{
				dvrMediaPacket = new DvrMediaPacket(packet);
				dvrMediaPacket.setTimecode90(packetTimecode90);
			}

		}
		return dvrMediaPacket;

	}

	/**
	 * Handles FLV tag types 9 (video), 8 (audio) and 18 (data) and returns null for any other
	 * type. The first data byte is read before the type is checked, so an empty data array throws.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket)
	{
		SmoothStreamingMediaPacket packet = null;
		Object objFragment = null;
		int type = amfPacket.getType();
		int dataSize = amfPacket.getSize();
		// The absolute timecode in milliseconds becomes 100 ns units, for example 1500 ms becomes
		// 15,000,000.
		long timecode =  amfPacket.getAbsTimecode() * 10000;
		byte[] data = amfPacket.getData();
		int offset = 0;
		int foByte = data[offset++] & 0xff;
		if (type == 9)			// video
		{
			int frameType = FLVUtils.getFrameType(foByte);
			int videoCodec = FLVUtils.getVideoCodec(foByte);
			int cttsOffset = 0;
			// The composition time offset is read only for codec 7 with at least 5 bytes of data,
			// and it is scaled like the timecodes. Otherwise the offset stays 0.
			if (videoCodec == 7  && dataSize >= 5 )		// H.264
			{
				cttsOffset = FLVUtils.getVideoTimecodeOffset(data)*10000;
			}		
			
			
			PacketFragmentList fragmentList = new PacketFragmentList();
			// Every video packet drops its first 5 bytes. For example, a dataSize of 1005 gives a
			// 1000-byte fragment starting at index 5.
			PacketFragment fragment = new PacketFragment(data, 5, dataSize - 5);
			fragmentList.addPacketFragment(fragment);
			
			packet = new SmoothStreamingMediaPacket();
			packet.setType(9);
			packet.getFragmentList().addPacketFragments(fragmentList);
			packet.setTimecode(timecode);
			packet.setCTTS(cttsOffset);
			packet.setFrameType(frameType);
		}
		else if (type == 8)		// audio
		{
			// Audio packets drop one header byte, or two for codec 10. For example, a 300-byte
			// packet with codec 10 gives 298 bytes starting at index 2.
			int offs = 1;
			if (FLVUtils.getAudioCodec(foByte) == 10)		// AAC
			{
				offs = 2;
			}
			packet = new SmoothStreamingMediaPacket();
			packet.setType(8);
			packet.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, offs, dataSize-offs);
			packet.getFragmentList().addPacketFragment(fragment);
		}
		else if (type == 18)		// data
		{
			// Data packets keep all their bytes, starting from index 0.
			packet = new SmoothStreamingMediaPacket();
			packet.setType(18);
			packet.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, 0, dataSize);
			packet.getFragmentList().addPacketFragment(fragment);
		}
		
		return packet;
	}

	/**
	 * Same steps as the audio and video builders, but no codec info is stored on the chunk. The
	 * fragment header still gets the holder's codec info through createFragmentHeader.
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber,  int chunkDurationMs, DvrPacketHolder packetHolder)
	{
		
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode= packetHolder.getUtcTimecode();
		List<DvrMediaPacket> dvrMediaPackets = getMediaPackets(packetHolder);
		
		DvrChunk dataChunk = new DvrChunk();
		dataChunk.setDvrStart(dvrStart);
		dataChunk.setDuration(chunkDurationMs);
		dataChunk.setUtcStart(utcTimecode);
		dataChunk.setPacketStart(packetTimecode);
		dataChunk.setPacketStart90(packetTimecode90); 
		int computedBitrate = computeBitrate(chunkDurationMs, dvrMediaPackets);
		dataChunk.setBitrate(computedBitrate);
		DvrEncryptionInfoHolder encryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder packetEncryptInfo = packetHolder.getEncryptions();
		if(packetEncryptInfo != null && !CollectionUtils.isEmpty(packetEncryptInfo.getEncrypts()))
		{
			for(IDvrEncryptionInfo dvrEncryptions : packetEncryptInfo.getEncrypts())
			{
				encryptInfo.addEncryption(dvrEncryptions);
			}
		}
		dataChunk.setEncrypts(encryptInfo);
		DvrChunkHeader header = createFragmentHeader(dvrStart,  sequenceNumber,  chunkDurationMs,  computedBitrate, packetHolder);
		byte[] data = buildChunkData(dvrMediaPackets, header);
		dataChunk.setBytes(data);
		return dataChunk;
	}

	/**
	 * Builds a zero-duration chunk from one AMF packet, with no UTC start, bitrate or encryption
	 * set. The 90 kHz start is the millisecond timecode times 90, so 1000 ms becomes 90000. If
	 * createMetadataHeader returned null, the dereference here throws.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket packet)
	{
		DvrChunk metaDataChunk = new DvrChunk();
		metaDataChunk.setPacketStart(packetTimecode);
		metaDataChunk.setPacketStart90(packetTimecode*90);
		metaDataChunk.setDvrStart(dvrStart);
		metaDataChunk.setDuration(0);		// don't do duration on onMetaData packets
		DvrChunkHeader header = createMetadataHeader(dvrStart, packetTimecode, packet);
		metaDataChunk.setBytes(header.getHeaderData().getBuffer());
		return metaDataChunk;
	}
	
	/**
	 * Sums the packet sizes as a long and converts the total to bits per second. For example,
	 * 250,000 bytes over 2000 ms gives 250000*8*1000/2000 = 1,000,000. A zero or negative duration
	 * gives 0.
	 */
	private final int computeBitrate(long chunkDurationMs, List<DvrMediaPacket> dvrMediaPackets)
	{
		long totalBytes = 0;
		
		for(DvrMediaPacket dvrMediaPacket : dvrMediaPackets)
		{
			totalBytes+= dvrMediaPacket.getSmoothMediaPacket().getSize();
		}
		 int bitsPerSecond = 0;
		 if (chunkDurationMs > 0)
		 {
			 bitsPerSecond = (int)((totalBytes*8*1000)/chunkDurationMs);
		 }
		 
		 return bitsPerSecond;
	}
}
