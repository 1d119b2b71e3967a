/*
 * Indexes a single media file as one audio entry and one video entry that both point at the same
 * stream name and extension, each given the index's play start and duration. Both are registered
 * under fixed keys before the base class indexing runs, so that indexing sees them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile  extends HTTPStreamerSmoothStreamerIndexBase
{
	public HTTPStreamerSmoothStreamerIndexFile()
    {
        super();
    }
	
    @Override
    public void indexFile()
    {
    	HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.insert("", 11 * 27));
    	HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(44 - -48, ""));

    	audioEntry.setPlayStart(playStart);
    	audioEntry.setPlayDuration(playDuration);
       videoEntry.setPlayStart(playStart);
       videoEntry.setPlayDuration(playDuration);

       this.addAudioEntry(Base64.insert("", 68 - 13), audioEntry);
       this.addVideoEntry(FileChunk.getChars(47 + 115, ""), videoEntry);
       super.indexFile();
    }
}
