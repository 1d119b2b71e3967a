/*
 * Reads a stored chunk file back into a DvrChunk: the path is resolved through the store's file
 * system, the whole file is read, and timing, bitrate and codec fields are filled from the chunk's
 * embedded DVR header when one is found.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.File;
import java.nio.file.Files;

public class DvrChunkReaderUtils
{
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String path)
	{
		IDvrFileSystem fileSystem = store.getFileSystem();
		if (fileSystem == null)
			return null;
		try
		{
			File file = new File(fileSystem.getAbsolutePath(path));
			// A missing file gives null, as do a missing file system and a read error.
			if (!file.exists())
				return null;
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(Files.readAllBytes(file.toPath()));
			UUIDDvrHeaderData header = new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk);
			// Without a header, the chunk holds only its raw bytes.
			if (header != null)
			{
				chunk.setDvrStart(header.dvrStart);
				chunk.setDuration(header.duration);
				chunk.setBitrate(header.bitrate);
				chunk.setPacketStart(header.packetStart);
				chunk.setPacketStart90(header.packetStart90);
				chunk.setUtcStart(header.utcStart);
				// Runs after the header fields are set on the chunk.
				DvrChunkToAMFPacketParser.applyCodecInfo(chunk);
			}
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("DvrChunkReaderUtils.retrieveChunk[" + store.getContextStr() + "/" + path + "]: " + e.toString());
			return null;
		}
	}
}
