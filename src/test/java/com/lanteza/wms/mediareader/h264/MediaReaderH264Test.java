/*
 * Exercises the MP4/H.264 reading code against inputs built in a JUnit temporary directory or in
 * memory. The static helpers assemble ISO boxes byte by byte into a tiny one-track MP4, then
 * locate boxes inside it so single parsers can be run at exact offsets. Other tests skip parsing
 * and hand-build sample tables, wiring them under a track so H264Cursor can be walked, sought and
 * queried. Fragment tests feed QTFragmentTrakData as the moof parser would, then flush it into the
 * same tables. The last test renders a video configuration chunk through sendVideoTrakData.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.hint.QTHintDataEntry;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntry;
import com.lanteza.wms.mediareader.h264.util.MP4Utils;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.VHost;

public class MediaReaderH264Test
{
	/**
	 * JUnit injects a fresh directory per test; writeMp4, the file readers and every VHost built
	 * here use it as content path.
	 */
	@TempDir
	Path dir;

	static byte[] cat(byte[]... parts)
	{
		// Concatenates in argument order, so cat() with no parts yields an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static byte[] box(String type, byte[]... body)
	{
		byte[] b = cat(body);
		// The size field counts its own 8 header bytes, so box("stts", ints(0, 1, 3, 40)) has a
		// 16-byte body and size 24.
		return cat(BufferUtils.intToByteArray(8 + b.length), type.getBytes(StandardCharsets.ISO_8859_1), b);
	}

	static byte[] ints(int... values)
	{
		// Each value takes 4 bytes through BufferUtils, so ints(1, 2) is 8 bytes and ints() is
		// empty.
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], b, i * 4, 4);
		return b;
	}

	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE0, 0};

	// ftyp, moov with one H.264 track of 3 samples (40 ms each, first one key), mdat with the samples
	static byte[] mp4(int mdatData)
	{
		// Twenty-one ints give an 84-byte body, so the whole tkhd box is 92 bytes, the size
		// parsesTrackHeaderAndEsdsBodies passes to the parser.
		byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, 120, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 160 << 16, 96 << 16));
		byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{0, (byte)160, 0, 96}, ints(0x480000, 0x480000, 0),
			new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1}, box("avcC", AVCC));
		// stsz lists sizes 5, 6 and 7, matching the three samples written into mdat below; stco's
		// single offset is the parameter so writeMp4 can point it at them.
		byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, 3, 40)), box("stss", ints(0, 1, 1)),
			box("stsc", ints(0, 1, 1, 3, 1)), box("stsz", ints(0, 0, 3, 5, 6, 7)), box("stco", ints(0, 1, mdatData)));
		byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 120), new byte[]{0x55, (byte)0xC4, 0, 0}),
			box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.ISO_8859_1), new byte[13]), box("minf", box("vmhd", ints(1, 0, 0)), stbl));
		byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 120, 0x10000), new byte[80]), box("trak", tkhd, mdia));
		return cat(box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), ints(0x200), "isomavc1".getBytes(StandardCharsets.ISO_8859_1)), moov,
			box("mdat", new byte[]{0, 0, 0, 1, 0x65}, new byte[]{0, 0, 0, 2, 0x41, 1}, new byte[]{0, 0, 0, 3, 0x41, 2, 3}));
	}

	/**
	 * Scans for the 4-byte type and returns four bytes earlier, the box's size field; the first
	 * match wins, and -1 means not found.
	 */
	static int indexOf(byte[] data, String type)
	{
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i + 4 <= data.length; i++)
		{
			if (data[i] == t[0] && data[i + 1] == t[1] && data[i + 2] == t[2] && data[i + 3] == t[3])
				return i - 4;
		}
		return -1;
	}

	File writeMp4() throws Exception
	{
		// Building once only measures the file: the chunk offset is a fixed-width int, so the
		// second build has the same length.
		byte[] data = mp4(0);
		// The mdat body is 5 + 6 + 7 = 18 bytes and ends the file, so data.length - 18 is the
		// offset of the first sample.
		data = mp4(data.length - 18);
		File file = dir.resolve("clip.mp4").toFile();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void readerAsTheFactoryMakesItStopsAtTheFirstAtomHeader() throws Exception
	{
		writeMp4();
		VHost vhost = new VHost("vh", dir.toString());
		IApplicationInstance appInstance = new Application(vhost, "vod").getAppInstance("");
		MediaStream stream = new MediaStreamMap(appInstance).createStream(null);
		Map<String, MediaReaderItem> readers = new HashMap<String, MediaReaderItem>();
		readers.put("mp4", new MediaReaderItem("mp4", MediaReaderH264.class.getName(), new WMSProperties()));

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, readers, "mp4");
		reader.init(appInstance, stream, "mp4", dir.toString(), "clip");
		reader.open(dir.toString(), "clip");

		// the atom type's charset name is a hidden string (""): the file is not opened
		assertFalse(reader.isOpen());
		assertNull(reader.getMetadata());
		assertEquals(0, reader.getDuration());
		assertFalse(reader.getStreamPosition().isValid());
		reader.close();

		// Reading the first header straight from the file shows where the open fails:
		// readAtomHeader itself throws.
		IRandomAccessReader file = new FileRandomAccessReader();
		file.init(appInstance, stream, dir.toString(), "clip", "mp4");
		file.open();
		assertThrows(UnsupportedEncodingException.class, () -> QTUtils.readAtomHeader(file));
		file.close();
	}

	@Test
	public void parsesTrackHeaderAndEsdsBodies() throws Exception
	{
		File mp4 = writeMp4();
		byte[] data = Files.readAllBytes(mp4.toPath());
		int tkhd = indexOf(data, "tkhd");
		IRandomAccessReader reader = new FileRandomAccessReader();
		reader.init(null, null, dir.toString(), "clip", "mp4");
		reader.open();
		// Skipping the 8-byte header leaves the reader on the tkhd body, where the parser expects
		// to start.
		reader.seek(tkhd + 8);
		QTAtomtkhd atom = QTUtils.parseAtomtkhd(reader, new QTAtom("", tkhd, 92, 8), new QTParseContext());
		assertEquals(1, atom.getTrackId());
		assertEquals(120, atom.getDuration());
		assertEquals(160, atom.getTrackWidth());
		assertEquals(96, atom.getTrackHeight());
		assertTrue(atom.isTrackInMovie());
		// The parser consumes exactly the 92 bytes given as the atom size, ending at the box's
		// end.
		assertEquals(tkhd + 92, reader.getFilePointer());
		reader.close();

		// esds body: version/flags, ES descriptor (ES_ID, flags), decoder config (mp4a), decoder specific info
		byte[] esds = cat(ints(0), new byte[]{3, 27, 0, 1, 0}, new byte[]{4, 19, 0x40, 0x15, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0},
			new byte[]{5, (byte)0x80, (byte)0x80, 0x02, 0x12, 0x10}, new byte[]{6, 1, 2});
		Files.write(dir.resolve("a.esds"), esds);
		reader.init(null, null, dir.toString(), "a", "esds");
		reader.open();
		// The decoder specific info (tag 5) uses the three-byte size form 0x80 0x80 0x02, which
		// still means 2, so just its two payload bytes come back.
		assertArrayEquals(new byte[]{0x12, 0x10}, MP4Utils.readESDSData(reader).getSpecData());
		reader.close();
	}

	@Test
	public void hintNoOpDataEntryTakesItsSixteenBytes()
	{
		// one packet (no TLV) with two data entries: a no-op, then a sample entry (length 100, sample 5, offset 7)
		byte[] data = cat(new byte[]{0, 1, 0, 0}, ints(0), new byte[]{0, 0, 0, 1, 0, 0, 0, 2}, new byte[16],
			new byte[]{2, 0, 0, 100}, ints(5, 7), new byte[]{0, 1, 0, 1});
		QTHintEntries entries = new QTHintEntries();
		// The no-op entry spans 16 bytes, so the sample entry is read 16 bytes after it starts.
		entries.parseEntry(data, 0, data.length);
		QTHintDataEntry second = entries.hintEntries[0].dataEntries[1];
		assertEquals(QTHintEntry.DATAMODE_SAMPLE, second.dataSource);
		assertEquals(100, second.length);
		// The stored sample number 5 comes back as 4: sampleNumber is zero-based.
		assertEquals(4, second.sampleNumber);
		assertEquals(7, second.offset);
	}

	static QTAtomtrak trak(long timescale, QTAtomstbl stbl)
	{
		// Header offsets and sizes are zero because only the linked chain trak, mdia, minf, stbl
		// and the timescale are read by the cursor.
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		minf.setStblAtom(stbl);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	static FastIntDirect intTable(int entrySize, int... values)
	{
		// entrySize is bytes per row and dataSize bytes per value, so intTable(8, 4, 40) is one
		// two-value row: 4 samples of 40.
		FastIntDirect t = new FastIntDirect();
		t.setEntrySize(entrySize);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	static FastLongDirect longTable(int... values)
	{
		FastLongDirect t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	/**
	 * Consumes the cursor, leaving it at its end; each sample prints as K (video key), V (other
	 * video) or A, then its milliseconds and file location.
	 */
	static String walk(H264Cursor cursor)
	{
		StringBuilder sb = new StringBuilder();
		while (!cursor.isAtEnd())
		{
			sb.append(cursor.getCurrentType() == 9 ? (cursor.isKeyFrame() ? "K" : "V") : "A").append(cursor.getTimeMillis()).append('@')
				.append(cursor.getFileLoc()).append(' ');
			cursor.moveNextSample();
		}
		return sb.toString().trim();
	}

	@Test
	public void cursorInterleavesSeeksAndFindsKeyFramesFromTheSampleTables() throws Exception
	{
		// video: 4 samples of 40 ms in two chunks (a windowed chunk offset table read from a file), keys 1 and 3,
		// ctts kept as the parser keeps it (row 0 the version/flags and entry count)
		Files.write(dir.resolve("stco.bin"), ints(99, 1000, 2000));
		IRandomAccessReader file = new FileRandomAccessReader();
		file.init(null, null, dir.toString(), "stco", "bin");
		file.open();
		FastLongBuffer stco = new FastLongBuffer();
		stco.setEntrySize(4);
		stco.setDataSize(4);
		// A 4-byte buffer holds one chunk offset at a time; start position 4 skips the leading 99,
		// and total size 8 covers the offsets 1000 and 2000.
		stco.setBufferSize(4);
		stco.setRandomAccessReader(file);
		stco.setRandomAccessReaderStartPos(4);
		stco.setTotalSize(8);
		stco.allocateBuffer();

		QTAtomstbl video = new QTAtomstbl("", 0, 0, 8);
		video.setTimeToSample(intTable(8, 4, 40));
		video.setSampleSizes(intTable(4, 10, 20, 30, 40));
		// Chunks from 1 on hold 2 samples each, so samples 0 and 1 sit at 1000 and 1010 and
		// samples 2 and 3 at 2000 and 2030.
		video.setSampleToChunk(intTable(12, 1, 2, 1));
		video.setChunkOffsets(stco);
		video.setSyncSamples(longTable(1, 3));
		// After the header row, samples 0 and 1 carry a composition offset of 80 and samples 2 and
		// 3 carry 0.
		video.setCttsValues(intTable(8, 0, 2, 2, 80, 2, 0));

		// audio: 6 samples of 30 ms, uniform size 5, chunks of 3
		QTAtomstbl audio = new QTAtomstbl("", 0, 0, 8);
		audio.setTimeToSample(intTable(8, 6, 30));
		audio.setSampleSize(5);
		audio.setSampleToChunk(intTable(12, 1, 3, 1));
		audio.setChunkOffsets(longTable(1500, 2500));

		H264Cursor cursor = new H264Cursor(trak(1000, video), trak(1000, audio), null);
		// Samples interleave by time, video first on ties, as at 0 and 120.
		assertEquals("K0@1000 A0@1500 A30@1505 V40@1010 A60@1510 K80@2000 A90@2500 V120@2030 A120@2505 A150@2510", walk(cursor));
		// The windowed offset reads leave the shared file reader's pointer at 0.
		assertEquals(0, file.getFilePointer());

		cursor = new H264Cursor(trak(1000, video), trak(1000, audio), null, 1);
		// With the extra argument 1 the order follows chunks instead: both video samples of chunk
		// 1, then the three audio samples of its first chunk, and so on.
		assertEquals("K0@1000 V40@1010 A0@1500 A30@1505 A60@1510 K80@2000 V120@2030 A90@2500 A120@2505 A150@2510", walk(cursor));

		cursor = new H264Cursor(trak(1000, video), trak(1000, audio), null);
		assertEquals(80, cursor.getCTTSMillis());
		// 100 ms at timescale 1000 falls in the sample covering 80 to 120, which is sample 2.
		assertEquals(2, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(100)));
		// Sync samples 1 and 3 are sample indexes 0 and 2; mode 1 from 3 and mode 2 from 1 both
		// give 2, modes 1 and 3 from 1 give 0.
		assertEquals(2, cursor.videoFindKeySample(3, 1));
		assertEquals(0, cursor.videoFindKeySample(1, 1));
		assertEquals(2, cursor.videoFindKeySample(1, 2));
		assertEquals(0, cursor.videoFindKeySample(1, 3));
		assertEquals(2, cursor.getVideoKeyFrameSample(1));
		// The sum of the four video sizes 10 + 20 + 30 + 40; audio is 6 samples of uniform size 5.
		assertEquals(100, cursor.videoGetTotalTrackSize());
		assertEquals(30, cursor.audioGetTotalTrackSize());
		// No data track was given, so any lookup yields -1.
		assertEquals(-1, cursor.dataTimecodeToSample(0));

		cursor.setVideoSample(2);
		cursor.setAudioSample(3);
		H264CursorPosition position = cursor.getCurrentPosition();
		// Video sample 2 at 80 ms comes before audio sample 3 at 90 ms, and its composition offset
		// is 0.
		assertEquals(80, cursor.getTimeMillis());
		assertEquals(0, cursor.getCTTSMillis());
		cursor.movePrevSample();
		// Stepping back from video 80 reaches audio sample 2 at 60 ms, its third sample at 1500 +
		// 10.
		assertEquals("A60@1510", walk(cursor).substring(0, 8));
		cursor.setCurrentPosition(position);
		// Restoring the saved position brings back video sample 2 and its size 30.
		assertEquals(2, cursor.getSample());
		assertEquals(30, cursor.getSize());
		file.close();
	}

	@Test
	public void fragmentRunsBecomeTheTrackSampleTables()
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		QTAtomtrak trak = trak(1000, stbl);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.addTrak(trak);
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);

		int[][] sizes = {{10, 20, 30}, {40, 50}};
		long[] dataOffsets = {-1, 9000};
		for (int f = 0; f < 2; f++)
		{
			// what the parser does for tfhd and trun: a run with per-sample sizes, the first sample a sync sample
			QTAtommoof moof = new QTAtommoof(new QTAtom("", 100, 200, 8));
			QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
			QTFragmentTrakData trakData = container.getFragmentTrakData(1);
			// Read before incCurrentSample, so the first fragment starts at sample 0 and the
			// second at 3.
			mfhd.startSampleOffset = trakData.getCurrentSample();
			mfhd.default_sample_duration = 40;
			trakData.incCurrentSample(sizes[f].length);
			for (int i = 0; i < sizes[f].length; i++)
			{
				trakData.addTimeToSample(mfhd.default_sample_duration);
				trakData.addSampleSize(sizes[f][i]);
				if (i == 0)
					trakData.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);
				trakData.addCTTS(i == 1 ? 80 : 0);
			}
			// Advancing this offset keeps numbering continuous if a second run follows within the
			// same moof.
			mfhd.trunSampleOffset += sizes[f].length;
			trakData.addChunk(sizes[f].length, mfhd.sample_description_index);
			// Only positive offsets are recorded; the first fragment's -1 instead sets
			// doFileoffset, so setMdatFileOffset places its chunk at 5000.
			if (dataOffsets[f] > 0)
				trakData.addChunkFileOffset(dataOffsets[f]);
			else
				mfhd.doFileoffset = true;
			// the run without a data offset lies at the start of the media data that follows
			moof.setMdatFileOffset(5000, container);
		}
		// Called once after both fragments and before the cursor is built.
		container.flush();

		H264Cursor cursor = new H264Cursor(trak, null, null);
		assertEquals(5, cursor.getVideoSampleCount());
		// Offsets add up within each chunk: 5000, 5000 + 10, 5010 + 20, then 9000 and 9000 + 40.
		assertEquals("K0@5000 V40@5010 V80@5030 K120@9000 V160@9040", walk(cursor));
		cursor.setVideoSample(1);
		// Sample 1 got a composition offset of 80 from addCTTS.
		assertEquals(80, cursor.getCTTSMillis());
		assertEquals(3, cursor.videoFindKeySample(4, 1));
	}

	@Test
	public void videoConfigAfterASeekCarriesTheAbsoluteTimecode()
	{
		// mid-play (header in use), a seek forces an absolute video timecode of 5000 and the config goes first
		MediaStream stream = new MediaStreamMap(new Application(new VHost("vh", dir.toString()), "vod").getAppInstance("")).createStream(null);
		AMFObj header = new AMFObj(5);
		header.setNew(false);
		header.setSrc(stream.getSrc());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Eight zeroed counters and the codec configuration bytes AVCC are passed; the output
		// stream collects the RTMP chunk bytes.
		new MediaReaderH264().sendVideoTrakData(5000, true, stream, out, header, new PlaylistCursor(), null, null, new long[8], false, AVCC);
		byte[] chunk = out.toByteArray();
		// The top two bits of an RTMP chunk's first byte are the header format; 0 is the full
		// header with an absolute timestamp.
		assertEquals(0, (chunk[0] & 0xFF) >> 6); // full chunk header: absolute timecode
		// Bytes 1 to 3 are the 24-bit timestamp, here 5000.
		assertEquals(5000, BufferUtils.byteArrayToInt(chunk, 1, 3));
	}
}
