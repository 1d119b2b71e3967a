/*
 * Describes one event of a Cupertino live stream so it can be turned into bytes and back: a chunk
 * start, a chunk end, a transport stream block, a reset, video or audio codec info, or a text
 * message. Every event carries its timecode, sequence and chunk id. serialize writes a
 * length-prefixed binary header and, for TS blocks, points at the payload bytes; deserialize reads
 * the same layout, with the payload following the header in one buffer. Each constructor fixes the
 * type, and only the fields of that type are written.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	/**
	 * Record type codes are written as one byte, so changing a value breaks reading records
	 * written with the old code.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written as the first byte after the length but skipped on read, so every record is parsed
	 * the same way whatever its version.
	 */
	private static final int VERSION = 1;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0L;
	private CupertinoTSHolder holder = null;
	private long sequence = 0L;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used only by deserialize and createRepeaterMessage, which fill the fields directly.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * A reset carries only the sequence; its timecode and chunk id stay zero.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Stream mode, codecs, enc URL and enc bytes are written only for this type and for
	 * REPEATER_AUDIO_START.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The TS holder's timecode becomes the record timecode; a null holder throws
	 * NullPointerException here.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Messages leave sequence and chunk id at zero.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		holder.repeaterType = REPEATER_MSG;
		holder.repeaterMessage = message;
		return holder;
	}

	// record: [2 bytes record length][version][type][timecode][sequence][chunk id][type specific fields], followed by the TS block for types 3 and 13
	public static CupertinoRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// A buffer too short for the length field, or a length that runs past the given bytes,
			// is treated as end of data, logged, and gives null.
			if (len < 2)
				throw new EOFException();
			int recordSize = BufferUtils.byteArrayToInt(block, offset, 2);
			if (recordSize > len - 2)
				throw new EOFException();

			// The stream is limited to the record, so a read past it fails with EOFException
			// instead of running into the payload.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block, offset + 2, recordSize));
			// Example: offset 0, len 500 and record length 30 give dataStart 32 and a TS payload
			// of 468 bytes.
			int dataStart = offset + 2 + recordSize;
			dis.readByte();
			holder.repeaterType = dis.readByte() & 0xFF;
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			// END, RESET and unknown codes read nothing beyond the common fields.
			switch (holder.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				holder.streamMode = dis.readInt();
				holder.videoCodec = dis.readInt();
				holder.audioCodec = dis.readInt();
				holder.encUrl = dis.readUTF();
				// A zero length leaves encRepeaterBytes null, which matches what serialize writes
				// for null.
				int encLen = dis.readShort();
				if (encLen > 0)
				{
					holder.encRepeaterBytes = new byte[encLen];
					dis.readFully(holder.encRepeaterBytes);
				}
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				int tsType = dis.readByte();
				int codec = dis.readByte();
				boolean isKey = dis.readByte() != 0;
				long timecode90 = dis.readLong();
				int dataLen = dis.readInt();
				// The holder does not copy: it points into the given block from dataStart to the
				// end of the len bytes, so that block must stay unchanged while the holder is
				// used.
				holder.holder = new CupertinoTSHolder(tsType, codec, block, dataStart, offset + len - dataStart, holder.timecode, timecode90);
				holder.holder.setKey(isKey);
				// dataLen is the sender's value and is kept apart from the slice length.
				holder.holder.setDataLen(dataLen);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				// A length of zero or less gives no codec info, matching the zero that serialize
				// writes for a missing one.
				byte[] videoBytes = readBytes(dis);
				if (videoBytes != null)
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					holder.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				byte[] audioBytes = readBytes(dis);
				if (audioBytes != null)
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					holder.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = dis.readUTF();
				break;
			}
		}
		catch (Exception e)
		{
			// Any read error, including a truncated record, is logged and returns null rather than
			// a partly filled holder.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// Zero or negative lengths give null, so an empty array is never returned.
		int len = dis.readInt();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public CupertinoRepeaterHolderSerialized serialize()
	{
		// type is always 9 and timecode mirrors the record; data stays null except for TS records,
		// whose payload is referenced rather than copied into the header.
		CupertinoRepeaterHolderSerialized serialized = new CupertinoRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = 9;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the two-byte length, patched once the body is known.
			dos.writeShort(0);
			dos.writeByte(VERSION);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch (repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeUTF(encUrl == null ? "" : encUrl);
				dos.writeShort(encRepeaterBytes == null ? 0 : encRepeaterBytes.length);
				if (encRepeaterBytes != null)
					dos.write(encRepeaterBytes);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				// A missing holder throws inside the try, so serialize then logs and returns null.
				dos.writeByte(holder.getType());
				dos.writeByte(holder.getCodec());
				dos.writeByte(holder.isKey() ? 1 : 0);
				dos.writeLong(holder.getTimecode90());
				dos.writeInt(holder.getDataLen());
				serialized.data = holder.getBlock();
				serialized.doffset = holder.getOffset();
				serialized.dlen = holder.getLen();
				break;
			case REPEATER_SETCODECINFOVIDEO:
				if (codecInfoVideo == null)
					dos.writeInt(0);
				else
				{
					byte[] bytes = new byte[codecInfoVideo.getSerializeSize()];
					codecInfoVideo.serialize(bytes, 0);
					dos.writeInt(bytes.length);
					dos.write(bytes);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				if (codecInfoAudio == null)
					dos.writeInt(0);
				else
				{
					byte[] bytes = new byte[codecInfoAudio.getSerializeSize()];
					codecInfoAudio.serialize(bytes, 0);
					dos.writeInt(bytes.length);
					dos.write(bytes);
				}
				break;
			case REPEATER_MSG:
				dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
				break;
			}
			dos.flush();
			byte[] header = baos.toByteArray();
			// The length excludes its own two bytes. Example: a reset has 1+1+8+8+4 = 22 body
			// bytes, so the header is 24 bytes long and begins with 22.
			BufferUtils.intToByteArray(header.length - 2, header, 0, 2);
			serialized.header = header;
			serialized.hoffset = 0;
			serialized.hlen = header.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
			return null;
		}
		return serialized;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type after construction changes which fields serialize writes;
	 * REPEATER_AUDIO_START and REPEATER_AUDIO_TS share the layouts of START and TS.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
