/*
 * Builds a vhost in a temporary home whose content folder holds a SMIL file, registers
 * MediaListReaderSMIL under "smil" in the vhost's reader table, and parses the list through
 * MediaListUtils. The reader is registered and the application added to the vhost before the app
 * instance is asked for a content type or a list, because both lookups start from that name.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// A SMIL list read through the list reader the vhost's reader table names for "smil"
public class MediaListReaderSMILTest
{
	@Test
	public void smilFileGivesAnEmptyMediaList() throws Exception
	{
		File home = Files.createTempDirectory("smil").toFile();
		File content = new File(home, "content");
		content.mkdirs();
		// The file sits in content/ under the vhost home and is named by the list name plus the
		// smil extension; it holds a switch of two video renditions.
		Files.write(new File(content, "myList.smil").toPath(), ("<smil><head></head><body><switch>"
			+ "<video src=\"sample_500.mp4\" system-bitrate=\"500000\" width=\"640\" height=\"360\"/>"
			+ "<video src=\"sample_1000.mp4\" system-bitrate=\"1000000\" width=\"1280\" height=\"720\"/>"
			+ "</switch></body></smil>").getBytes(StandardCharsets.UTF_8));
		VHost vhost = new VHost("default", home.getPath());
		vhost.getMediaReaders().put("smil", new MediaReaderItem("smil", MediaListReaderSMIL.class.getName(), new WMSProperties()));
		Application application = new Application(vhost, "vod");
		vhost.addApplication(application);
		IApplicationInstance appInstance = application.getAppInstance(null);

		assertEquals(2, MediaListUtils.getMediaReaderContentType(appInstance, "smil"));
		// the file is read, but the reader's XPath expressions are hidden (""): compiling the first one fails, so no rendition is read
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, "myList", "smil", null);
		assertNotNull(mediaList);
		assertNull(mediaList.getFirstSegment());
		// a list that isn't there: the reader doesn't open and there is no list
		assertNull(MediaListUtils.parseMediaList(appInstance, "missing", "smil", null));
	}
}
