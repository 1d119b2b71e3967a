/*
 * Calls helpers of one key module directly, with no server running. It covers a stream-name map
 * file read through a shared cache, a sample stream-to-key mapping, and the string search that
 * takes attribute values out of XML responses. The last test also checks the MD5 helper against a
 * known digest.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;

// Behind the module's licence check: the stream-name map files, the sample stream-to-key mapping, the key response parsing.
public class BuyDRMTest
{
	@TempDir
	Path dir;

	@Test
	public void mapFileLinesAllReadAsComments() throws Exception
	{
		File file = dir.resolve("streamnamemap.txt").toFile();
		// Lines with and without an alias, plus a blank line, so both forms are tried.
		Files.writeString(file.toPath(), "stream1\nstream2 alias2\n\nlive/abc alias3\n");
		BuyDRMStreamNameMapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		// A new File with the same path returns the cached instance, so the cache matches files by
		// path rather than by object.
		assertSame(mapFile, BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(file.getPath())));
		// the comment marker is a hidden string (""): every line starts with it, so no alias is read and nothing maps
		assertNull(mapFile.findMap("stream1"));
		assertNull(mapFile.findMap("live/abc"));
	}

	@Test
	public void sampleStreamNameToKeyInfoGivesEmptyIds()
	{
		BuyDRMStreamNameToKeyInfoExample example = new BuyDRMStreamNameToKeyInfoExample();
		// init takes null here, so the sample needs no configuration.
		example.init(null);
		// the host it compares with and every id it hands out are hidden strings: both branches give "" ids
		for (String host : new String[] { "", "other" })
		{
			BuyDRMKeyInfo keyInfo = example.streamNameToKeyInfo("10.0.0.1", null, host, null);
			assertEquals("", keyInfo.getKeyId());
			assertEquals("", keyInfo.getContentId());
			assertEquals("", keyInfo.getMediaId());
			assertEquals("", keyInfo.toString());
		}
	}

	@Test
	public void responseParsing()
	{
		StringBuilder xml = new StringBuilder("<r><a v=\" ab12 \"/><b v=\"Q1\"/></r>");
		// The attribute holds " ab12 " and comes back trimmed.
		assertEquals("ab12", BuyDRMUtils.fastGetXMLValue(xml, "<a", "/>", "v=\"", "\""));
		assertEquals("Q1", BuyDRMUtils.fastGetXMLValue(xml, "<b", "/>", "v=\"", "\""));
		// An element that never occurs gives null, not an empty string.
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<c", "/>", "v=\"", "\""));
		// the value's closing quote lies past the element's end: no value
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<a/> v=\"x\""), "<a", "/>", "v=\"", "\""));
		// as the key request calls them, element and markers are hidden strings (""): every value reads as ""
		assertEquals("", BuyDRMUtils.fastGetXMLValue(xml, "", "", "", ""));
		// and fixXML's replacements insert a line break between every character
		assertEquals("\na\nb\n", BuyDRMUtils.fixXML("ab"));
		// key ids generated from the shared secret are the first 16 bytes of an MD5 digest
		assertArrayEquals(BufferUtils.decodeHexString("d41d8cd98f00b204e9800998ecf8427e"), MD5DigestUtils.generateHashBytes(""));
	}
}
