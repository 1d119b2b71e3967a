/*
 * Reads MP3 frames one at a time from a random-access reader. readFrame skips a leading ID3v2 tag,
 * finds a frame header and reads the frame body into frame_bytes, stopping before the ID3v1 and
 * APEv2 tags that tail_size finds at the file end. The first frame's header becomes the sync
 * pattern later frames must match, and its Xing/Info or VBRI tag is parsed into the returned
 * Header. The reader's position is the shared state: each readFrame starts where the previous
 * frame ended, and rewind moves it back to the first frame.
 */
package javazoom.jl.decoder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Bitstream
{
	public int framesize = -1;                 // bytes of the current frame after its 4 header bytes
	/**
	 * Grown, never shrunk, when a frame is larger; only the first framesize bytes belong to the
	 * current frame.
	 */
	public byte[] frame_bytes = new byte[2048];

	private IRandomAccessReader reader;
	private final byte[] headerBytes = new byte[4];
	private MP3HeaderData syncData = null;     // the first frame's header, which later frames must match
	private long firstFramePos = 0;
	/**
	 * -1 until tail_size first measures the end tags; cached from then on.
	 */
	private long tailSize = -1;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	/** Reads the next frame; returns its header, or null at the end of the audio data. */
	public Header readFrame() throws IOException
	{
		// end excludes the trailing tags, so a frame running into them counts as the end of the
		// audio.
		long end = reader.length() - tail_size();
		long pos = reader.getFilePointer();
		// Only before the first frame; later reads start where the previous frame ended.
		if (syncData == null)
			pos = skipID3v2(pos);
		if (!readFully(pos, headerBytes, 4, end))
			return null;
		while (true)
		{
			MP3HeaderData data = new MP3HeaderData();
			// Before the first frame any valid header passes; after it, the header must also share
			// the first frame's sync bits (version, layer, sample rate), so a stray pattern that
			// differs in those is skipped.
			int headerstring = MP3BufferedDecoder.syncHeader(syncData == null ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, headerBytes, syncData == null ? data : syncData);
			if (headerstring != 0)
			{
				// Decoded with INITIAL_SYNC, so each frame's data records its own sync bits; only
				// the first frame's data becomes syncData.
				MP3BufferedDecoder.decodeHeader(headerstring, MP3BufferedDecoder.INITIAL_SYNC, data);
				// Example: MPEG-1 layer 3 at 128000 bit/s and 44100 Hz without padding gives
				// framesize 417, so 413 body bytes follow the header.
				int size = MP3BufferedDecoder.framesize(data) - 4;
				// A frame cut short by the tags or the file end ends the stream; no partial frame
				// is returned.
				if (pos + 4 + size > end)
					return null;
				if (frame_bytes.length < size)
					frame_bytes = new byte[size];
				if (!readFully(pos + 4, frame_bytes, size, end))
					return null;
				framesize = size;
				Header header = new Header(data, headerBytes);
				if (syncData == null)
				{
					syncData = data;
					firstFramePos = pos;
					// Only the first frame is checked for a VBR tag.
					header.parseVBRTag(frame_bytes, size);
				}
				return header;
			}
			// lost sync: move on one byte
			pos++;
			if (pos + 4 > end)
				return null;
			// Slides the 4-byte window: drops the oldest byte and reads one more at pos + 3, so
			// each offset is tested once.
			System.arraycopy(headerBytes, 1, headerBytes, 0, 3);
			reader.seek(pos + 3);
			if (reader.read(headerBytes, 3, 1) != 1)
				return null;
		}
	}

	private long skipID3v2(long pos) throws IOException
	{
		byte[] b = new byte[10];
		reader.seek(pos);
		if (reader.read(b, 0, 10) == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
		{
			// ID3v2 sizes are syncsafe, 7 bits per byte: size bytes 00 00 02 01 give 2 * 128 + 1 =
			// 257. The 10-byte header is added, plus a 10-byte footer when flag bit 0x10 is set.
			int size = ((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F);
			pos += 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
		}
		return pos;
	}

	private boolean readFully(long pos, byte[] buf, int len, long end) throws IOException
	{
		if (pos + len > end)
			return false;
		reader.seek(pos);
		int done = 0;
		while (done < len)
		{
			int n = reader.read(buf, done, len - done);
			if (n <= 0)
				return false;
			done += n;
		}
		return true;
	}

	/** Ends the current frame. */
	public void closeFrame()
	{
		framesize = -1;
	}

	/** File position of the first frame. */
	public long header_pos()
	{
		return firstFramePos;
	}

	/** Size of the tags at the end of the file: an ID3v1 tag and an APEv2 tag before it. */
	public long tail_size() throws IOException
	{
		if (tailSize >= 0)
			return tailSize;
		long length = reader.length();
		long pos = reader.getFilePointer();
		long tail = 0;
		byte[] b = new byte[32];
		if (length >= 128)
		{
			reader.seek(length - 128);
			if (reader.read(b, 0, 3) == 3 && b[0] == 'T' && b[1] == 'A' && b[2] == 'G')
				tail = 128;
		}
		if (length - tail >= 32)
		{
			reader.seek(length - tail - 32);
			// An APEv2 footer sits just before the ID3v1 tag, if there is one; its little-endian
			// size (bytes 12 to 15) includes the footer, and bit 0x80 of byte 23 adds a 32-byte
			// header.
			if (reader.read(b, 0, 32) == 32 && new String(b, 0, 8, StandardCharsets.ISO_8859_1).equals("APETAGEX"))
			{
				long apeSize = (b[12] & 0xFF) | ((b[13] & 0xFF) << 8) | ((b[14] & 0xFF) << 16) | ((long)(b[15] & 0xFF) << 24);
				tail += apeSize + ((b[23] & 0x80) != 0 ? 32 : 0);
			}
		}
		// Restores the position, so the check doesn't move the caller's next read.
		reader.seek(pos);
		tailSize = tail;
		return tailSize;
	}

	/** Moves the reader back to the first frame (to the file start before a frame was read). */
	public void rewind()
	{
		try
		{
			// Before any frame was read firstFramePos is 0, so this goes to the file start, and
			// the next readFrame skips the ID3v2 tag again.
			reader.seek(firstFramePos);
			framesize = -1;
		}
		catch (IOException e)
		{
			// Rethrown unchecked because rewind declares no IOException.
			throw new UncheckedIOException(e);
		}
	}

	/** Lets go of the reader; its owner closes it. */
	public void close()
	{
		reader = null;
		framesize = -1;
	}
}
