/*
 * Builds four-byte MPEG audio headers bit by bit and runs them through syncHeader, which returns 0
 * for a rejected header, then decodeHeader, to check the derived rate, bitrate, samples and frame
 * length. The second test writes an ID3v2 tag, junk, a Xing frame, nine frames and an ID3v1 tag to
 * a temp file and reads it back through Bitstream.
 */
package javazoom.jl.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// MPEG audio frame header rules, frame search, and Bitstream over a file with tags and a Xing frame.
public class MP3FrameTest
{
	/** 4 header bytes: version bits (3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5), layer 1..3, bitrate and rate indexes, padding, mode. */
	static byte[] header(int version, int layer, int bitrateIndex, int rateIndex, int padding, int mode)
	{
		// Byte 1 holds the last three sync bits, the version, the layer coded as 4 minus layer and
		// a set protection bit: version 3 with layer 3 gives 0xE0 | 0x18 | 0x02 | 1 = 0xFB.
		return new byte[] {(byte)0xFF, (byte)(0xE0 | version << 3 | (4 - layer) << 1 | 1), (byte)(bitrateIndex << 4 | rateIndex << 2 | padding << 1), (byte)(mode << 6)};
	}

	static MP3HeaderData decode(byte[] h)
	{
		MP3HeaderData data = new MP3HeaderData();
		int headerstring = MP3BufferedDecoder.syncHeader((byte)0, h, data);
		assertTrue(headerstring != 0);
		MP3BufferedDecoder.decodeHeader(headerstring, 0, data);
		return data;
	}

	// expected: frequency, bitrate, samples per frame, frame length
	static void check(byte[] h, int frequency, int bitrate, int samples, int length)
	{
		MP3HeaderData d = decode(h);
		assertEquals(frequency, MP3BufferedDecoder.frequency(d));
		assertEquals(bitrate, MP3BufferedDecoder.bitrate(d));
		assertEquals(samples, MP3BufferedDecoder.samples_per_frame(d));
		assertEquals(length, MP3BufferedDecoder.framesize(d));
	}

	@Test
	public void headerRules()
	{
		check(header(3, 3, 9, 0, 0, 0), 44100, 128000, 1152, 417);   // MPEG-1 layer III
		check(header(3, 3, 9, 0, 1, 0), 44100, 128000, 1152, 418);   // padded
		check(header(2, 3, 8, 0, 0, 3), 22050, 64000, 576, 208);     // MPEG-2 layer III
		check(header(0, 3, 1, 2, 0, 3), 8000, 8000, 576, 72);        // MPEG-2.5 layer III
		check(header(3, 2, 14, 1, 0, 0), 48000, 384000, 1152, 1152); // MPEG-1 layer II
		check(header(3, 1, 14, 2, 1, 0), 32000, 448000, 384, 676);   // MPEG-1 layer I, padded
		assertEquals(3, decode(header(2, 3, 8, 0, 0, 3)).h_mode);
		assertEquals(2, decode(header(3, 2, 14, 1, 0, 0)).h_layer);

		MP3HeaderData d = new MP3HeaderData();
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)0xFF, (byte)0x7B, (byte)0x90, 0}, d)); // no sync
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, header(1, 3, 9, 0, 0, 0), d));  // reserved version
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, header(3, 3, 15, 0, 0, 0), d)); // bad bitrate
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, header(3, 3, 9, 3, 0, 0), d));  // reserved rate

		// frame search: junk with a false sync, then two frames
		byte[] h = header(3, 3, 9, 1, 0, 0); // 48 kHz 128 kbit/s: 384 byte frames
		byte[] buf = new byte[7 + 2 * 384];
		buf[1] = (byte)0xFF;
		buf[2] = (byte)0xFB;
		buf[3] = (byte)0x94; // a valid header whose next frame does not follow
		System.arraycopy(h, 0, buf, 7, 4);
		System.arraycopy(h, 0, buf, 7 + 384, 4);
		// The false header at offset 1 would put its next frame at 385, which is zero, so the
		// search moves on to offset 7, whose next frame at 391 holds a header.
		assertEquals(7, MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, 128000));
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[100], 0, 100, 128000));
		assertEquals(34, MP3Utils.layerToObjectType(3));
		// The result is read as a little-endian WAVEFORMATEX: channels at byte 2 are 2 because
		// mode 0 is not mono, and 48000 = 0xBB80 sits in bytes 4 and 5.
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(h);
		assertEquals(0x55, wfx[0]);
		assertEquals(2, wfx[2]);
		assertEquals(48000, (wfx[4] & 0xFF) | (wfx[5] & 0xFF) << 8);
	}

	@Test
	public void bitstreamSkipsTagsAndCountsXingFrames(@TempDir Path dir) throws Exception
	{
		byte[] h = header(3, 3, 9, 1, 0, 3); // mono: Xing tag 17 bytes after the header
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A 10-byte ID3v2 header whose last size byte is 20, then 20 tag bytes and 3 junk bytes,
		// puts the first frame at 10 + 20 + 3 = 33.
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
		file.write(new byte[20]);
		file.write(new byte[] {1, 2, 3}); // junk before the first frame
		byte[] xing = new byte[384];
		System.arraycopy(h, 0, xing, 0, 4);
		// After Xing come flags with the frame-count bit set, then a count of 9.
		System.arraycopy(new byte[] {'X', 'i', 'n', 'g', 0, 0, 0, 1, 0, 0, 0, 9}, 0, xing, 4 + 17, 12);
		file.write(xing);
		for (int i = 0; i < 9; i++)
		{
			file.write(h);
			file.write(new byte[380]);
		}
		byte[] v1 = new byte[128];
		v1[0] = 'T';
		v1[1] = 'A';
		v1[2] = 'G';
		file.write(v1);
		Files.write(dir.resolve("a.mp3"), file.toByteArray());

		IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(null, "", dir.toString(), "a", "mp3", null);
		reader.open();
		Bitstream bitstream = new Bitstream(reader);
		Header first = bitstream.readFrame();
		assertEquals(33, bitstream.header_pos());
		assertEquals(128, bitstream.tail_size());
		assertTrue(first.vbr());
		// The count comes from the Xing field; dividing 10 × 384 by the frame length would give
		// 10.
		assertEquals(9, first.max_number_of_frames(10 * 384));
		// Bitstream's framesize excludes the 4 header bytes: 384 − 4 = 380.
		assertEquals(380, bitstream.framesize);
		byte[] sync = new byte[4];
		first.getSyncHeader(sync);
		assertArrayEquals(h, sync);
		bitstream.closeFrame();
		int frames = 1;
		while (bitstream.readFrame() != null)
		{
			bitstream.closeFrame();
			frames++;
		}
		assertEquals(10, frames); // the ID3v1 tag is not read as audio
		bitstream.rewind();
		// rewind returns to the first frame, not to the start of the file.
		assertEquals(33, reader.getFilePointer());
		reader.close();
		assertEquals(new File(dir.toFile(), "a.mp3").getPath(), reader.getPath());
	}
}
