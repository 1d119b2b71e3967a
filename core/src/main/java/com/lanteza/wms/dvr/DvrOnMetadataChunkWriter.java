/*
 * Writes an AMF packet's bytes into an MP4 UUID box identified by METADATA_INFO_GUID_BYTES,
 * preceded by the packet's byte length in 4 bytes; getFragmentSize sums the fixed header widths
 * and the packet size.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final byte[] METADATA_INFO_GUID_BYTES = {(byte)0x81, (byte)0x4f, (byte)0x26, (byte)0xb9, (byte)0x0d, (byte)0x63, (byte)0x4e, (byte)0x75, (byte)0xa3, (byte)0x18, (byte)0xc6, (byte)0x5e, (byte)0x02, (byte)0x9d, (byte)0x47, (byte)0xf1};

	public static int getFragmentSize(AMFPacket packet)
	{
		// For a 100-byte packet this gives 140, which is 8 more than the size handed to
		// writeUUIDHeader below.
		return 8 + 8 + 16 + 4 + 4 + packet.getSize();
	}

	public static int writeAtomUUIDMetadataInfo(byte[] buf, int offset, MP4FragmentWriterContext ctx, AMFPacket packet)
	{
		offset = writeUUIDHeader(buf, offset, METADATA_INFO_GUID_BYTES, 8 + 16 + 4 + 4 + packet.getSize(), 0, 0);
		BufferUtils.intToByteArray(packet.getSize(), buf, offset, 4);
		System.arraycopy(packet.getData(), 0, buf, offset + 4, packet.getSize());
		return offset + 4 + packet.getSize();
	}
}
