/*
 * Represents one event in a record stream that lets another process replay packetizer activity:
 * chunk start, chunk end, TS data, reset, video or audio codec info, metadata and text messages.
 * serialize writes a length-prefixed header: 2-byte length excluding itself, version byte 1, type
 * byte, timecode, sequence and chunkId, then fields that depend on the type. For TS and metadata
 * records the payload is not copied into the header but referenced separately, and deserialize
 * expects those bytes directly after the header. deserialize parses the same layout back into a
 * new holder.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes written as one byte on the wire; all fit in a signed byte, including REPEATER_MSG
	 * at 100.
	 */
	public static final int						REPEATER_START				= 1;
	public static final int						REPEATER_END				= 2;
	public static final int						REPEATER_TS					= 3;
	public static final int						REPEATER_RESET				= 4;
	public static final int						REPEATER_SETCODECINFOVIDEO	= 5;
	public static final int						REPEATER_SETCODECINFOAUDIO	= 6;
	public static final int						REPEATER_METADATA			= 7;

	public static final int						REPEATER_MSG				= 100;

	private int									chunkId						= 0;
	private int									streamMode					= 0;
	private int									videoCodec					= 0;
	private int									audioCodec					= 0;
	private long								timecode					= 0L;
	private SanJoseTSHolder						holder						= null;
	private long								sequence					= 0L;
	private int									repeaterType				= 0;
	private String								encUrl						= "";
	private byte[]								encRepeaterBytes			= null;
	private String								repeaterMessage				= null;
	private MediaCodecInfoVideo					codecInfoVideo				= null;
	private MediaCodecInfoAudio					codecInfoAudio				= null;

	public SanJoseRepeaterHolder()
	{
	}

	public SanJoseRepeaterHolder(long sequence, int chunkid, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode,
			byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkid;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkid, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkid;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Takes the timecode from the TS holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkid, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkid;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * A reset record carries only a sequence; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Returns a label for each known type and a default label for any other code, including 0.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String type = Base64.insert("", 29 - -13);
		switch (repeaterType)
		{
		case REPEATER_START:
			type = Base64.insert("", 63 * 13);
			break;
		case REPEATER_END:
			type = Base64.insert("", 97 + 97);
			break;
		case REPEATER_TS:
			type = Base64.insert("", 37 * 23);
			break;
		case REPEATER_RESET:
			type = Base64.insert("", 126 - 80);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			type = FileChunk.getChars(604 / 173, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			type = FileChunk.getChars(738 / 138, "");
			break;
		case REPEATER_METADATA:
			type = Base64.insert("", 71 - 50);
			break;
		case REPEATER_MSG:
			type = FileChunk.getChars(543 / 110, "");
			break;
		}
		return type;
	}

	/**
	 * Has three outcomes: a holder with default fields when len is under 4 or the declared record
	 * size exceeds the bytes after the 2-byte prefix, a filled holder on success, and null when
	 * reading throws, for example an EOFException from a truncated record.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block, int boffset, int len)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();

		int p = -1;

		try
		{
			if (len >= 4)
			{
				p = 0;

				int recordSize = BufferUtils.byteArrayToInt(block, boffset + p, 2);
				p += 2;

				// The length prefix counts bytes after itself, so with len 100 the record may
				// declare at most 98 bytes.
				if (recordSize > len - p)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(25 * 45, "") + recordSize + "" + len);
					return holder;
				}
				// The stream is limited to recordSize bytes, so reads past the header fail with
				// EOFException instead of running into the payload.
				ByteArrayInputStream bais = new ByteArrayInputStream(block, boffset + p, recordSize);
				DataInputStream dis = new DataInputStream(bais);
				// Offset of the first byte after the header, that is 2 + recordSize; with len 100
				// and recordSize 30, the payload starts at boffset + 32 and runs for 68 bytes.
				int crc = p + recordSize;
				// Consumed only to advance past the version byte written by serialize.
				byte version = dis.readByte();
				byte rType = dis.readByte();
				byte tsType;
				long timecode;
				byte codec;
				boolean isKey;
				int duration;
				holder.repeaterType = rType;
				holder.timecode = dis.readLong();
				holder.sequence = dis.readLong();
				holder.chunkId = dis.readInt();

				switch (rType)
				{
				case REPEATER_START:
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encUrl = dis.readUTF();

					short encRepeaterByteLen = dis.readShort();
					// A zero or negative length leaves encRepeaterBytes null; a length larger than
					// the remaining header bytes aborts the parse.
					if (encRepeaterByteLen > 0)
					{
						if (encRepeaterByteLen > dis.available())
							throw new EOFException();
						holder.encRepeaterBytes = new byte[encRepeaterByteLen];
						dis.read(holder.encRepeaterBytes);
					}
					break;
				case REPEATER_END:

					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					tsType = dis.readByte();
					timecode = holder.timecode;
					duration = dis.readInt();
					codec = dis.readByte();
					isKey = dis.readByte() != 0;

					// The TS holder is built over the bytes after the header in the caller's
					// array, while its timecode comes from the common header field.
					holder.holder = new SanJoseTSHolder(tsType, codec, block, boffset + crc, len - crc, timecode);
					holder.holder.setKey(isKey);
					holder.holder.setDuration(duration);
					break;
				case REPEATER_RESET:

					break;
				case REPEATER_SETCODECINFOVIDEO:
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					// A zero length still leaves an empty MediaCodecInfoVideo on the holder,
					// mirroring serialize writing 0 when codecInfoVideo is null.
					int videoCodeclen = dis.readInt();
					if (videoCodeclen > 0)
					{
						if (videoCodeclen > dis.available())
							throw new EOFException();
						byte[] codecBytes = new byte[videoCodeclen];
						dis.read(codecBytes);
						holder.codecInfoVideo.deserialize(codecBytes, 0, videoCodeclen);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					// Same rule as the video case: zero length yields an empty audio codec info
					// object.
					int audioCodeclen = dis.readInt();
					if (audioCodeclen > 0)
					{
						if (audioCodeclen > dis.available())
							throw new EOFException();
						byte[] codecBytes = new byte[audioCodeclen];
						dis.read(codecBytes);
						holder.codecInfoAudio.deserialize(codecBytes, 0, audioCodeclen);
					}
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 90 - 65) + ex.toString());
			holder = null;
		}
		return holder;
	}

	/**
	 * The message record keeps sequence, chunkId and timecode at 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}

	/**
	 * Builds the header in memory, then patches its length prefix. holderSerialized.type starts as
	 * repeaterType and is set to 9 for start, end, TS, metadata and both codec-info records; reset
	 * and message records keep their own type.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized holderSerialized = new SanJoseRepeaterHolderSerialized();
		holderSerialized.timecode = timecode;
		holderSerialized.type = repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder for the length prefix, overwritten once the full header size is known.
			dos.writeShort(0);
			dos.writeByte(1);

			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch (repeaterType)
			{
			case REPEATER_START:
				holderSerialized.type = 9;

				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeUTF(encUrl);
				// A null array is written as length 0, which deserialize reads back as no bytes.
				if (encRepeaterBytes != null)
				{
					dos.writeShort(encRepeaterBytes.length);
					dos.write(encRepeaterBytes);
				}
				else
					dos.writeShort(0);
				break;
			case REPEATER_END:
				holderSerialized.type = 9;

				break;
			case REPEATER_TS:
			case REPEATER_METADATA:
				holderSerialized.type = 9;

				// Only the TS holder's descriptive fields go into the header; its data is passed
				// by reference in data, doffset and dlen and must be written right after the
				// header.
				dos.writeByte(holder.getType());
				dos.writeInt(holder.getDuration());
				dos.writeByte(holder.getCodec());
				dos.writeByte(holder.isKey() ? 1 : 0);

				holderSerialized.data = holder.getBlock();
				holderSerialized.doffset = holder.getOffset();
				holderSerialized.dlen = holder.getLen();
				break;
			case REPEATER_RESET:

				break;
			case REPEATER_SETCODECINFOVIDEO:
				holderSerialized.type = 9;

				if (codecInfoVideo != null)
				{
					int cSize = codecInfoVideo.getSerializeSize();
					dos.writeInt(cSize);
					byte[] c = new byte[cSize];
					codecInfoVideo.serialize(c, 0);
					dos.write(c);
				}
				else
					dos.writeInt(0);

				break;
			case REPEATER_SETCODECINFOAUDIO:
				holderSerialized.type = 9;

				if (codecInfoAudio != null)
				{
					int cSize = codecInfoAudio.getSerializeSize();
					dos.writeInt(cSize);
					byte[] c = new byte[cSize];
					codecInfoAudio.serialize(c, 0);
					dos.write(c);
				}
				else
					dos.writeInt(0);
				break;
			case REPEATER_MSG:
				dos.writeUTF(repeaterMessage);
				break;
			}
			byte[] r = baos.toByteArray();
			int len = r.length;

			// Writes the byte count after the prefix; an end or reset record is 24 bytes in all,
			// so the prefix holds 22.
			BufferUtils.intToByteArray(len - 2, r, 0, 2);

			holderSerialized.header = r;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = len;
		}
		catch (Exception ex)
		{
			// On failure the header fields are not assigned, and the returned object carries only
			// the timecode and type set so far.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 7 * 61) + ex.toString());
		}

		return holderSerialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int type)
	{
		this.repeaterType = type;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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
