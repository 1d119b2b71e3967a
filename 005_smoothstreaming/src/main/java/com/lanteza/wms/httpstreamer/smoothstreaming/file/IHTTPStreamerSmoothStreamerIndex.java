/*
 * Contract that a Smooth Streaming index offers to the streamer. init() takes a session,
 * application context, stream name, extension and a start and end time code, and indexFile()
 * builds the entries. The index also opens and closes and serves fragments by track type and
 * index. It further supplies playlist and title text, stream names and PlayReady key and encryptor
 * data. Each index entry can hold a reference to it for access to the whole index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
    public abstract String getPlaylistStr();
    
    public abstract List<String> getStreamNames();

    public abstract void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName, String streamExt, long startTimecode, long endTimecode);
    
    public abstract void indexFile();
    
    public abstract void close();

    public abstract void open();
    
    public abstract String getTitleStr();

    public abstract void setTitleStr(String titleStr);
    
    public abstract PacketFragmentList getFragment(int trackType, int trackIndex, long frameDelta, boolean isFrame);
    
    public abstract IHTTPStreamerSession getHttpStreamerSession();
    public abstract String getStreamName();
    public abstract PlayReadyKeyInfo getPlayReadyKeyInfo();
    public PlayReadyEncryptor getPlayReadyEncryptorAudio();
    public PlayReadyEncryptor getPlayReadyEncryptorVideo();
    
    public abstract long getIndexVideoStartTimecode();
    public abstract void setIndexVideoStartTimecode(long startTimecode);
}
