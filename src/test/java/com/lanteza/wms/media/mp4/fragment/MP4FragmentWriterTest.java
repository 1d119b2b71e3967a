/*
 * Builds PlayReady-encrypted video and text-track fragments by calling the fragment writers' box
 * methods in order into one buffer, then reads fields back at fixed offsets. Each write method
 * takes the buffer, the current offset and a shared MP4FragmentWriterContext, and returns the
 * offset just past what it wrote, so the calls must follow the box nesting: moof start, mfhd, traf
 * start, tfhd, trun, sdtp, the encryption boxes, traf stop, moof stop, then the mdat. Before the
 * fragment is built, the video test decrypts the encryptor's output with a plain AES-CTR cipher
 * using the same key and IV.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// The fragment writers' box layout: an encrypted video fragment (the sample encryption box after sdtp) and a text track fragment
public class MP4FragmentWriterTest
{
	/**
	 * The key id and content key feed the encryptor through the key info, and the content key also
	 * feeds the reference decryption below.
	 */
	static final byte[] KEY_ID = BufferUtils.decodeHexString("0102030405060708090a0b0c0d0e0f10");
	static final byte[] CONTENT_KEY = BufferUtils.decodeHexString("00112233445566778899aabbccddeeff");

	@Test
	public void encryptedVideoFragment() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEY_ID);
		keyInfo.setContentKey(CONTENT_KEY);
		// Both setters run before this check, and the key info is handed to the encryptor only
		// after it passes.
		assertTrue(keyInfo.isComplete());
		assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", keyInfo.getKeyIdAsString());
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		// two NAL units (4-byte lengths): the first 5 bytes of each stay clear, the rest is one counter stream
		byte[] sample = {0, 0, 0, 10, 0x65, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 3, 0x06, 10, 11};
		// The last argument, 5, is how many bytes at the start of each NAL unit stay clear. The
		// first unit spans bytes 0..13, so 0..4 stay clear and 5..13 (9 bytes) are encrypted; the
		// second spans 14..20, so 14..18 stay clear and 19..20 (2 bytes) are encrypted.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		byte[] encrypted = result.getFragments().toByteArray();
		assertArrayEquals(Arrays.copyOfRange(sample, 0, 5), Arrays.copyOfRange(encrypted, 0, 5));
		assertArrayEquals(Arrays.copyOfRange(sample, 14, 19), Arrays.copyOfRange(encrypted, 14, 19));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		// The 8-byte IV is zero-padded to a 16-byte counter block, so the block counter starts at
		// zero.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CONTENT_KEY, "AES"), new IvParameterSpec(Arrays.copyOf(result.getIV(), 16)));
		byte[] encryptedParts = new byte[11];
		// Both encrypted ranges are joined (9 + 2 = 11 bytes) because the counter runs on across
		// NAL units; decrypting them as one stream must give back bytes 1 to 11.
		System.arraycopy(encrypted, 5, encryptedParts, 0, 9);
		System.arraycopy(encrypted, 19, encryptedParts, 9, 2);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, cipher.doFinal(encryptedParts));

		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setFrameType(1);
		// Timecodes here are in 100 ns units: 10000000 is 1 s, and the duration of 400000 is the
		// 40 ms the trun check expects.
		packet.setTimecode(10000000L);
		packet.setFragmentList(result.getFragments());
		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		// The encryption result is added and the data flushed before the media reaches
		// getFragmentSize and the box writers.
		sampleData.flush();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = List.<IMP4MediaPacket>of(packet);
		media.startTimecode = 10000000L;
		// lastTimecode minus startTimecode, 10400000 - 10000000 = 400000, matches the duration.
		media.lastTimecode = 10400000L;
		media.duration = 400000L;
		media.playReadySampleData = sampleData;

		byte[] buf = new byte[MP4FragmentWriter.getFragmentSize(media, false)];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int offset = MP4FragmentWriter.writeStartMOOF(buf, 0, ctx);
		offset = MP4FragmentWriter.writeAtomMFHD(buf, offset, ctx, media);
		offset = MP4FragmentWriter.writeStartTRAF(buf, offset, ctx);
		offset = MP4FragmentWriter.writeAtomTFHD(buf, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomTRUN(buf, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomSDTP(buf, offset, ctx, media);
		// The encryption box's start is saved so that its fields can be read at offsets relative
		// to it.
		int encryptionBox = offset;
		offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomUUID(buf, offset, ctx, media);
		offset = MP4FragmentWriter.writeStopTRAF(buf, offset, ctx);
		offset = MP4FragmentWriter.writeStopMOOF(buf, offset, ctx);
		offset = MP4FragmentWriter.writeStartMDAT(buf, offset, ctx);
		offset = MP4FragmentWriter.writeStopMDAT(buf, offset, ctx, MP4FragmentWriter.getMediaSize(media));
		// The writers' final offset equals the size getFragmentSize computed, so the size estimate
		// and the writers agree.
		assertEquals(buf.length, offset);
		// The moof size is buf.length - 8: the buffer ends with the 8-byte mdat header, and the
		// sample bytes themselves are not in it.
		assertEquals(buf.length - 8, BufferUtils.byteArrayToInt(buf, 0, 4));
		// The mdat size field counts its 8-byte header plus the 21 sample bytes, which gives 29.
		assertEquals(8 + sample.length, BufferUtils.byteArrayToInt(buf, buf.length - 8, 4));
		// trun: one sample of 40 ms, its size and key frame flags
		assertEquals(400000, BufferUtils.byteArrayToInt(buf, 48 + 20, 4));
		assertEquals(sample.length, BufferUtils.byteArrayToInt(buf, 48 + 24, 4));
		// sample encryption box: flags 2 (sub-samples), one sample: IV, 2 ranges of clear/encrypted bytes
		assertEquals("uuid", new String(buf, encryptionBox + 4, 4, StandardCharsets.ISO_8859_1));
		assertArrayEquals(MP4FragmentWriter.SAMPLE_ENCRYPTION_GUID_BYTES, Arrays.copyOfRange(buf, encryptionBox + 8, encryptionBox + 24));
		// The box layout checked here is: 8-byte header, 16-byte GUID, flags at +24, sample count
		// at +28, the 8-byte IV at +32, a 2-byte range count at +40, then a 2-byte clear count and
		// a 4-byte encrypted count per range.
		assertEquals(2, BufferUtils.byteArrayToInt(buf, encryptionBox + 24, 4));
		assertEquals(1, BufferUtils.byteArrayToInt(buf, encryptionBox + 28, 4));
		assertArrayEquals(result.getIV(), Arrays.copyOfRange(buf, encryptionBox + 32, encryptionBox + 40));
		assertEquals(2, BufferUtils.byteArrayToInt(buf, encryptionBox + 40, 2));
		// The first range is 5 clear bytes and 9 encrypted bytes, and the second (at +48) is 5
		// clear and 2 encrypted, matching the split made by encryptVideo.
		assertEquals(5, BufferUtils.byteArrayToInt(buf, encryptionBox + 42, 2));
		assertEquals(9, BufferUtils.byteArrayToInt(buf, encryptionBox + 44, 4));
		assertEquals(5, BufferUtils.byteArrayToInt(buf, encryptionBox + 48, 2));
		assertEquals(2, BufferUtils.byteArrayToInt(buf, encryptionBox + 50, 4));
		// The box length is 8 + 16 + 4 + 4 + 8 + 2 + 2 × 6 = 54, so the box ends right after the
		// second range.
		assertEquals(encryptionBox + BufferUtils.byteArrayToInt(buf, encryptionBox, 4), encryptionBox + 54);

		// the protection header: its length, one rights management record whose key id is the GUID's stored bytes
		byte[] header = keyInfo.getProtectionHeaderBytes();
		// The first four bytes of the protection header hold its total length.
		assertEquals(header.length, BufferUtils.byteArrayToInt(header, 0, 4, true));
		// The XML record text starts at byte 10 and is decoded as UTF-16LE to the end of the
		// header.
		String xml = new String(header, 10, header.length - 10, StandardCharsets.UTF_16LE);
		assertTrue(xml.contains("<KID>" + Base64.encodeBytes(BufferUtils.decodeHexString("0403020106050807090a0b0c0d0e0f10"), Base64.DONT_BREAK_LINES) + "</KID>"), xml);
	}

	@Test
	public void textTrackFragment()
	{
		// The text media has no packets; start and duration are both 20000000, which is 2 s in 100
		// ns units.
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.startTimecode = 20000000L;
		media.duration = 20000000L;
		byte[] text = "hello".getBytes(StandardCharsets.US_ASCII);
		// Unlike the video case, the buffer here also has room for the text payload after the mdat
		// header.
		byte[] buf = new byte[MP4TextTrackFragmentWriter.getFragmentSize(media) + text.length];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int offset = MP4TextTrackFragmentWriter.writeStartMOOF(buf, 0, ctx);
		offset = MP4TextTrackFragmentWriter.writeAtomMFHD(buf, offset, ctx, media);
		offset = MP4TextTrackFragmentWriter.writeStartTRAF(buf, offset, ctx);
		offset = MP4TextTrackFragmentWriter.writeAtomTFHD(buf, offset, ctx, media);
		// The trun's start is saved because the track id is read just before it and the sample
		// fields just after it.
		int trun = offset;
		offset = MP4TextTrackFragmentWriter.writeAtomTRUN(buf, offset, ctx, media);
		offset = MP4TextTrackFragmentWriter.writeAtomSDTP(buf, offset, ctx, media);
		offset = MP4TextTrackFragmentWriter.writeAtomUUID(buf, offset, ctx, media);
		offset = MP4TextTrackFragmentWriter.writeStopTRAF(buf, offset, ctx);
		offset = MP4TextTrackFragmentWriter.writeStopMOOF(buf, offset, ctx);
		offset = MP4TextTrackFragmentWriter.writeStartMDAT(buf, offset, ctx);
		// The return value of writeStopMDAT is not kept, so offset stays at the first payload
		// byte, where the text is copied.
		MP4TextTrackFragmentWriter.writeStopMDAT(buf, offset, ctx, text.length);
		System.arraycopy(text, 0, buf, offset, text.length);

		// track 3, one sample lasting the fragment, its size the text's; the mdat holds the text
		assertEquals(3, BufferUtils.byteArrayToInt(buf, trun - 4, 4));
		assertEquals(1, BufferUtils.byteArrayToInt(buf, trun + 12, 4));
		// The trun's data offset equals the payload's position; the buffer begins at the moof, so
		// that position is also the absolute offset.
		assertEquals(offset, BufferUtils.byteArrayToInt(buf, trun + 16, 4));
		assertEquals(20000000, BufferUtils.byteArrayToInt(buf, trun + 20, 4));
		assertEquals(5, BufferUtils.byteArrayToInt(buf, trun + 24, 4));
		// The mdat header ends at offset, and its size is 8 + 5 = 13.
		assertEquals(8 + 5, BufferUtils.byteArrayToInt(buf, offset - 8, 4));
		assertEquals("hello", new String(buf, offset, 5, StandardCharsets.US_ASCII));
	}
}
