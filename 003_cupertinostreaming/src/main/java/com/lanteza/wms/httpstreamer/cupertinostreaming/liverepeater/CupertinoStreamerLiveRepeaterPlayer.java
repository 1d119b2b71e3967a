/*
 * Pulls repeater items from a live stream packetizer and writes each one to the socket stream as
 * chunked packets that follow the RTMP chunk header layout. init records the packetizer and
 * repeater names and whether the application has a repeater packetizer. The first data-bearing
 * play call locks the repeater streams, and close releases them. Each play call fetches items
 * after nextSequence and serializes them, and packetOutput writes a header followed by the payload
 * split into sendChunkSize pieces. The player fields (workBuffer, sendChunkSize, nextSequence,
 * packetizerId) and the video AMFObj header state carry over from one call to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class CupertinoStreamerLiveRepeaterPlayer.
 */
public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	
	/** The Constant playerClass. */
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> playerClass = CupertinoStreamerLiveRepeaterPlayer.class;

	/** The stream. */
	private IMediaStream stream = null;
	
	/** The packetizer name. */
	private String packetizerName = null;
	
	/** The repeater name. */
	private String repeaterName = null;

	/** The next sequence. */
	private long nextSequence = -1;
	
	/** The work buffer. */
	private byte[] workBuffer = null;
	
	/** The send chunk size. */
	private int sendChunkSize = 0;
	
	/** The packetizer id. */
	private int packetizerId = -1;
	
	/** The packetizer active. */
	private boolean packetizerActive = true;
	
	/** The stream lock. */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	/** The has repeater packetizer. */
	private boolean hasRepeaterPacketizer = false;
	
	/** The app instance. */
	private IApplicationInstance appInstance = null;
		
	/** The first play. */
	private boolean firstPlay = true;

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.NullLivePlayer#init(com.lanteza.wms.stream.IMediaStream, com.lanteza.wms.stream.MediaStreamMap)
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// This flag decides whether the first play call takes the repeater stream lock.
		hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.live.NullLivePlayer#close()
	 */
	@Override
	public void close()
	{
		// Releases any lock taken on the first play call before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}
	
	/**
	 * Check work buffer.
	 * 
	 * @param capacity the capacity
	 */
	protected void checkWorkBuffer(int capacity)
	{
		// The buffer only grows: it is replaced when it is null or shorter than capacity and is
		// otherwise reused. A replacement starts zeroed, so earlier contents are not kept. For
		// example, a 128-byte buffer asked for 4096 becomes a new 4096-byte array.
		boolean bCreate = false;
		if (workBuffer == null)
			bCreate = true;
		else if (workBuffer.length < capacity)
			bCreate = true;
		
		if (bCreate)
		{
			workBuffer = new byte[capacity];
		}
	}

	/**
	 * Play; does nothing for this player.
	 * 
	 * @return always 0
	 */
	public int play(IMediaStream clientStream, OutputStream socketOutputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}
	
	/**
	 * Sends the pending repeater items of the live stream packetizer.
	 * 
	 * @return the play count
	 */
	public int play(OutputStream socketOutputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int playCount = 0;
		
		// The repeater lock is taken once, on the first call only, because firstPlay is cleared
		// even when there is no repeater packetizer.
		if (firstPlay)
		{
			if (hasRepeaterPacketizer)
			{
				String streamName = stream.getName();
				String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockLabel = FileChunk.getChars(21 - 44, "");
				streamLock.lockRepeaterStreams(mappedName, appInstance, packetizerName, repeaterName, lockLabel);
			}

			firstPlay = false;
		}
		
		// The send chunk size is read from the client on every call, so a changed size takes
		// effect on the next call and the work buffer is grown to match.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);

			// With no packetizer, nothing is sent and the call returns 0. packetizerActive records
			// the state so a later call can see the change.
			if (liveStreamPacketizer == null)
			{
				if (packetizerActive)
				{
					packetizerActive = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
			{
				packetizerActive = true;

				List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();
				int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A different packetizer id means a new packetizer instance. The sequence is reset
				// to -1 and a message holder is queued ahead of the items. packetizerId starts at
				// -1, so the first call also takes this branch.
				if (packetizerId != currentPacketizerId)
				{
					nextSequence = -1;

					String message = Base64.insert("", 41 * 53);
					// A positive stored id means an earlier packetizer was seen, and this selects
					// the second message text instead of the first.
					if (packetizerId > 0)
					{
						message = FileChunk.getChars(11 - 57, "");
					}
					CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.createRepeaterMessage(message);
					repeaterList.add(repeaterHolder);
				}
				packetizerId = currentPacketizerId;

				((LiveStreamPacketizerCupertino) liveStreamPacketizer).getRepeaterItems(repeaterList, nextSequence);

				// After sending, the next fetch starts one past the sequence of the last holder in
				// the list. For example, a last sequence of 41 gives nextSequence 42.
				int repeaterListSize = repeaterList.size();
				if (repeaterListSize > 0)
				{
					playCount += sendRepeaterMessages(repeaterList, socketOutputStream, audioObj, videoObj, dataObj, counters);
					CupertinoRepeaterHolder repeaterHolder = repeaterList.get(repeaterList.size() - 1);
					nextSequence = repeaterHolder.getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the count gathered so far is returned.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.insert("", 168 / 40)+e.toString());
		}

		return playCount;
	}
	
	/**
	 * Play.
	 * 
	 * @return always true
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Play.
	 * 
	 * @return always true
	 */
	public boolean play()
	{
		return true;
	}

	/**
	 * Send repeater messages.
	 * 
	 * @param repeaterList the repeater list
	 * @param socketOutputStream the socket output stream
	 * @param audioObj the audio channel state
	 * @param videoObj the video channel state
	 * @param dataObj the data channel state
	 * @param counters the play counters
	 * @return the int
	 */
	private final int sendRepeaterMessages(List<CupertinoRepeaterHolder> repeaterList, OutputStream socketOutputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int playCount = 0;

		try
		{
			// Each holder is serialized, and holders that serialize to null are skipped.
			for (CupertinoRepeaterHolder rh : repeaterList)
			{
				CupertinoRepeaterHolderSerialized holderSerialized = rh.serialize();
				if (holderSerialized == null)
					continue;

				byte[] hdata = holderSerialized.getHeader();
				int hoff = holderSerialized.getHoffset();
				int hlen = holderSerialized.getHlen();
				byte[] ddata = holderSerialized.getData();
				int doff = holderSerialized.getDoffset();
				int dlen = holderSerialized.getDlen();
				long stimecode = holderSerialized.getTimecode();
				int mtype = holderSerialized.getType();

				// Every item is written with videoObj as its header state, so all items share one
				// chunk id and one timecode history.
				packetOutput(socketOutputStream, hdata, hoff, hlen, ddata, doff, dlen, stimecode, mtype, videoObj, workBuffer, sendChunkSize);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(FileChunk.getChars(57 + 14, "")+e.toString());
		}

		return playCount;
	}

	/**
	 * Packet output.
	 * 
	 * @param outputStream the output stream
	 * @param hdata the hdata
	 * @param hoff the hoff
	 * @param hlen the hlen
	 * @param data the data
	 * @param off the off
	 * @param len the len
	 * @param stimecode the stimecode
	 * @param mtype the mtype
	 * @param amfHeadState the amf head state
	 * @param workBuffer the work buffer
	 * @param chunkSize the chunk size
	 * @return the int
	 */
	public int packetOutput(OutputStream outputStream, byte[] hdata, int hoff, int hlen, byte[] data, int off, int len, long stimecode, int mtype, AMFObj amfHeadState, byte[] workBuffer, int chunkSize)
	{
		int frameCount = 0;

		try
		{
			// The stream id written into full headers is fixed at 1. chunkSize2 is the message
			// length, header bytes plus data bytes.
			int chunkId = amfHeadState.getId();
			int chunkSrc = 1;
			int chunkSize2 = hlen + len;

			IFasterByteArrayWriteReference fb = null;
			// When the output implements IFasterByteArrayWriteReference, every write goes through
			// it, and slices of workBuffer are first copied into new arrays.
			if (outputStream instanceof IFasterByteArrayWriteReference)
			{
				fb = (IFasterByteArrayWriteReference) outputStream;
			}

			// A full header is used for a new header state or when the timecode goes backwards.
			// For example, a last value of 1000 and a new one of 1040 give delta 40, while a new
			// one of 900 gives a full packet carrying 900.
			boolean bFullPacket = amfHeadState.isNew();
			// check the timecode delta for the current vs new packet
			if (!bFullPacket)
			{
				bFullPacket = stimecode < amfHeadState.getAbsTimecode();
			}
			long timeCodeDelta = bFullPacket ? stimecode : stimecode - amfHeadState.getAbsTimecode();
			// The absolute timecode is stored before the header is built, so the next call
			// measures its delta from this packet.
			amfHeadState.setAbsTimecodeLong(stimecode); // update the last packet timecode

			boolean bWriteStreamKey = bFullPacket;
			amfHeadState.setNew(false); // clear the "new amf obj" flag
				
			// byte 0 flags + chunkid (set below)
			int packetSize = 1;
			// Byte 0 holds the chunk id here. The format bits are added later, once packetSize is
			// known.
			workBuffer[0] = (byte) (chunkId & 0xFF);
			
			// byte 1-3 timecode or delta
			
			// byte 8-11 stream id
			if (bWriteStreamKey || amfHeadState.getSrc() != chunkSrc)
			{
				// The stream id is written little-endian into bytes 8 to 11, adding 4 to
				// packetSize, when the header is full or the stored source differs.
				workBuffer[8] = (byte) (chunkSrc & 0xFF);
				workBuffer[9] = (byte) ((chunkSrc >> 8) & 0xFF);
				workBuffer[10] = (byte) ((chunkSrc >> 16) & 0xFF);
				workBuffer[11] = (byte) ((chunkSrc >> 24) & 0xFF);
				  
				amfHeadState.setSrc(chunkSrc);
				packetSize += 4;
				bWriteStreamKey = true;
			}
			
			// the timecode is always written
			boolean bWriteTimeCodeDelta = true;
			boolean bWriteAbsTimecode = false;

			// byte 4-6 chunk size, byte 7 packet type
			if ((bWriteStreamKey || amfHeadState.getSize() != chunkSize2))
			{
				bWriteTimeCodeDelta = true;
			}
			// The 3-byte big-endian length and the type byte are written every time.
			workBuffer[4] = (byte) ((chunkSize2 >> 16) & 0xFF);
			workBuffer[5] = (byte) ((chunkSize2 >> 8) & 0xFF);
			workBuffer[6] = (byte) (chunkSize2 & 0xFF);
			workBuffer[7] = (byte) mtype;
			amfHeadState.setSize(chunkSize2);
			amfHeadState.setType(mtype);
			packetSize += 4;
			
			// This branch runs on every call because bWriteTimeCodeDelta is already true.
			// packetSize therefore ends as 8, or 12 when the stream id was written.
			if (bWriteTimeCodeDelta || amfHeadState.getTimecode() != timeCodeDelta || amfHeadState.isLastSentAbsTimecode())
			{
				long sendTimeCode = timeCodeDelta;
				// A delta of 0xFFFFFF (16777215) or more is sent as 0xFFFFFF, and the full value
				// follows as four extra bytes after the header.
				if (sendTimeCode >= 0xFFFFFF)
				{
					sendTimeCode = 0xFFFFFF;
					bWriteAbsTimecode = true;
				}
				workBuffer[1] = (byte)((sendTimeCode >> 16) & 0xFF);
				workBuffer[2] = (byte)((sendTimeCode >> 8) & 0xFF);
				workBuffer[3] = (byte)(sendTimeCode & 0xFF);
				// For a full header the stored delta is 0, because the sent value was absolute.
				amfHeadState.setTimecode(bFullPacket?0:timeCodeDelta);
				packetSize += 3;
			}
			
			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.getChars(-57 - 35, "")+packetSize;
				if(packetSize <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			// Whether this packet's timecode was absolute is recorded, and the next call checks it
			// in the timecode condition.
			amfHeadState.setLastSentAbsTimecode(bFullPacket);

			// update the bit code
			if (chunkId >= 64)
			{
				// Chunk ids of 64 and above use a 2-byte basic header, or 3 bytes when id minus 64
				// exceeds 255. The low bits of the first byte are 0 or 1 to mark which. For
				// example, id 100 gives b1 36, size 2, and with packetSize 8 the bytes are 0x40
				// then 36.
				int b1 = chunkId - 64;
				int size = 2;
				if (b1 > 255)
					size = 3;

				int flags = 0;
				byte[] header = new byte[size];
				// The format bits come from packetSize: 12 gives 0x00 and 8 gives 0x40.
				switch (packetSize)
				{
					// b11xxxxxx
					case 1:
						flags = 0xC0;
						header[0] = (byte) (flags + (size - 2));
						break;

					// b10xxxxxx
					case 4:
						flags = 0x80;
						header[0] = (byte) (flags + (size - 2));
						break;
					// b01xxxxxx
					case 8:
						flags = 0x40;
						header[0] = (byte) (flags + (size - 2));
						break;
					// b00xxxxxx
					case 12:
						flags = 0x00;
						header[0] = (byte) (flags + (size - 2));
						break;
				}
				header[1] = (byte) (b1 & 0xFF);
				if (size == 3)
				{
					header[2] = (byte) ((b1 >> 8) & 0xFF);
				}
				if (fb != null)
				{
					fb.write(header, 0, size, true);

					byte[] wbuf = new byte[packetSize - 1];
					System.arraycopy(workBuffer, 1, wbuf, 0, packetSize - 1);
					fb.write(wbuf, 0, wbuf.length, true);
				}
				else
				{
					outputStream.write(header, 0, size);
					outputStream.write(workBuffer, 1, packetSize - 1);
				}
				// Byte 0 of workBuffer is replaced by the separate header array, so frameCount
				// adds size minus 1. In the example above that is 8 + 2 - 1 = 9.
				frameCount += packetSize + size - 1;
			}
			else
			{
				// For ids below 64 the format bits are ORed into byte 0. packetSize 12 matches no
				// case and keeps flags 0.
				int flags = 0;
				switch (packetSize)
				{
					// b11xxxxxx
					case 1:
						flags = 0xC0;
						break;
					// b10xxxxxx
					case 4:
						flags = 0x80;
						break;
					// b01xxxxxx
					case 8:
						flags = 0x40;
						break;
				}

				workBuffer[0] |= flags;
				if (fb != null)
				{
					byte[] wbuf = new byte[packetSize];
					System.arraycopy(workBuffer, 0, wbuf, 0, packetSize);
					fb.write(wbuf, 0, wbuf.length, true);
				}
				else
				{
					outputStream.write(workBuffer, 0, packetSize);
				}
				frameCount += packetSize;
			}
						
			// write any AbsTimecode
			if (bWriteAbsTimecode)
			{
				// The full timecode is written as four big-endian bytes straight after the message
				// header.
				long sendTimeCode = timeCodeDelta & 0xFFFFFFFF;
				workBuffer[0] = (byte)((sendTimeCode >> 24) & 0xFF);
				workBuffer[1] = (byte)((sendTimeCode >> 16) & 0xFF);
				workBuffer[2] = (byte)((sendTimeCode >> 8) & 0xFF);
				workBuffer[3] = (byte)(sendTimeCode & 0xFF);
				
				if (fb != null)
				{
					byte[] wbuf = new byte[4];
					System.arraycopy(workBuffer, 0, wbuf, 0, 4);
					fb.write(wbuf, 0, wbuf.length, true);
				}
				else
				{
					outputStream.write(workBuffer, 0, 4);
				}
				frameCount += 4;
			}
						
			// send any data 
			if (chunkSize2 > 0)
			{
				// The payload is sent in pieces of at most chunkSize bytes, header bytes first,
				// then data. For example, hlen 11, len 300 and chunkSize 128 give pieces of 128,
				// 128 and 55, and the first piece holds 11 header bytes plus 117 data bytes.
				int totalRemLen = hlen + len;
				int hlenSent = 0;
				int lenSent = 0;
				do
				{
					// every chunk after the first starts with a continuation header
					if (hlenSent + lenSent > 0)
					{
						// Each continuation piece starts with a format-3 basic header (0xC0),
						// which carries only the chunk id.
						if (chunkId >= 64)
						{
							int b1 = chunkId - 64;
							int size = 2;
							if (b1 > 255)
								size = 3;

							int flags = 0xC0;
							workBuffer[0] = (byte) (flags + (size - 2));

							workBuffer[1] = (byte) ( (b1) & 0xFF);
							if (size == 3)
							{
								workBuffer[2] = (byte) ( (b1 >> 8) & 0xFF);
							}

							if (fb != null)
							{
								byte[] wbuf = new byte[size];
								System.arraycopy(workBuffer, 0, wbuf, 0, size);
								fb.write(wbuf, 0, wbuf.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, size);
							}
							frameCount += size;
						}
						else
						{
							workBuffer[0] = (byte) ((chunkId & 0xFF) | 0xC0);
							if (fb != null)
							{
								byte[] wbuf = new byte[1];
								System.arraycopy(workBuffer, 0, wbuf, 0, 1);
								fb.write(wbuf, 0, wbuf.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, 1);
							}
							frameCount++;
						}

						// The extended timecode is repeated after every continuation header
						// whenever it was sent after the first header.
						if (bWriteAbsTimecode)
						{
							long sendTimeCode = timeCodeDelta & 0xFFFFFFFF;
							workBuffer[0] = (byte)((sendTimeCode >> 24) & 0xFF);
							workBuffer[1] = (byte)((sendTimeCode >> 16) & 0xFF);
							workBuffer[2] = (byte)((sendTimeCode >> 8) & 0xFF);
							workBuffer[3] = (byte)(sendTimeCode & 0xFF);
							
							if (fb != null)
							{
								byte[] wbuf = new byte[4];
								System.arraycopy(workBuffer, 0, wbuf, 0, 4);
								fb.write(wbuf, 0, wbuf.length, true);
							}
							else
							{
								outputStream.write(workBuffer, 0, 4);
							}
							frameCount += 4;
						}
					}

					// bounds check any size and header bytes left to send
					int rlen = chunkSize;
					// The piece length is limited to the bytes still unsent.
					if (rlen > totalRemLen - (hlenSent + lenSent))
						rlen = totalRemLen - (hlenSent + lenSent);

					int rem = rlen;
					// Header bytes are drained before any data bytes, and the leftover room in the
					// same piece goes to data.
					if (rem > 0 && hlenSent < hlen)
					{
						int rhlen = rem;
						if (rhlen > hlen - hlenSent)
							rhlen = hlen - hlenSent;
						
						if (fb != null)
						{
							fb.write(hdata, hoff + hlenSent, rhlen, true);
						}
						else
						{
							outputStream.write(hdata, hoff + hlenSent, rhlen);
						}
						hlenSent += rhlen;
						frameCount += rhlen;
						rem -= rhlen;
					}

					// hlenSent and lenSent advance separately, and the loop ends when their sum
					// reaches hlen + len.
					if (rem > 0 && lenSent < len)
					{
						rlen = rem;
						if (rlen > len - lenSent)
							rlen = len - lenSent;
						if (fb != null)
						{
							fb.write(data, off + lenSent, rlen, true);
						}
						else
						{
							outputStream.write(data, off + lenSent, rlen);
						}
						lenSent += rlen;
						frameCount += rlen;
						rem -= rlen;
					}
				}
				while (hlenSent + lenSent < totalRemLen);
			}

		}
		catch (Exception e)
		{
			// A failed write is logged with a stack trace, and the bytes counted up to the failure
			// are returned.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.insert("", 117 + 117)+e.toString());
			e.printStackTrace();
		}

		return frameCount;
	}
}
