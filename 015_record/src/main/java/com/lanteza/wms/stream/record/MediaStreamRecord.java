/*
 * Forwards a stream's recording work to the one RecordReceiver it creates in its constructor.
 * Audio, video and data chunks, packet starts, codec ids and publish start and stop all pass
 * straight through, and each data call also carries the inherited size and timecode fields. init
 * must run first, because it reads two boolean properties, applies them to the receiver and then
 * initializes it. Length and size come from the receiver unless the stream is in play mode, where
 * the parent's values apply.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord
  extends MediaStream
{
  private RecordReceiver recordReceiver = null;
  
  public MediaStreamRecord()
  {
    this.recordReceiver = new RecordReceiver(this);
  }
  
  public void init(MediaStreamMap parent, int id, WMSProperties properties)
  {
    super.init(parent, id, properties);
    // Both flags default to false when the property is absent, and they are set before
    // recordReceiver.init() so the receiver starts with them in place.
    boolean versionFile = getProperties().getPropertyBoolean(Base64.insert("", 4), false);
    boolean waitforVideoKeyFrame = getProperties().getPropertyBoolean(Base64.insert("", 4), false);
    this.recordReceiver.setVersionFile(versionFile);
    this.recordReceiver.setWaitForVideoKeyFrame(waitforVideoKeyFrame);
    this.recordReceiver.init();
  }
  
  public void resetRecord()
  {
    this.recordReceiver.resetRecord();
  }
  
  public void addVideoData(byte[] data, int offset, int length)
  {
    // The inherited videoSize and videoTC go along with the chunk; the audio and data methods
    // below follow the same pattern with their own fields.
    this.recordReceiver.addVideoData(data, offset, length, this.videoSize, this.videoTC);
  }
  
  public void addDataData(byte[] data, int offset, int length)
  {
    this.recordReceiver.addDataData(data, offset, length, this.dataSize, this.dataTC);
  }
  
  public void addAudioData(byte[] data, int offset, int length)
  {
    this.recordReceiver.addAudioData(data, offset, length, this.audioSize, this.audioTC);
  }
  
  public int getAudioMissing()
  {
    // The receiver works out the missing count from the current audioSize passed in here, and the
    // video and data variants do the same with their own sizes.
    return this.recordReceiver.getAudioMissing(this.audioSize);
  }
  
  public int getVideoMissing()
  {
    return this.recordReceiver.getVideoMissing(this.videoSize);
  }
  
  public int getDataMissing()
  {
    return this.recordReceiver.getDataMissing(this.dataSize);
  }
  
  /**
   * The receiver publishes first and then super.reset() clears the parent; because this class
   * overrides reset() as a no-op, calling the parent directly is what resets the inherited state.
   */
  public void publish()
  {
    this.recordReceiver.publish();
    super.reset();
  }
  
  public void trim() {}
  
  public boolean play()
  {
    return false;
  }
  
  public void resetNoLookup() {}
  
  public void reset() {}
  
  public void updateLoggingValues()
  {
    super.updateLoggingValues();
    // The receiver's logging values are refreshed only outside play mode, the same condition that
    // length() and size() use.
    if (!isPlay()) {
      this.recordReceiver.updateLoggingValues();
    }
  }
  
  public double length()
  {
    return isPlay() ? super.length() : this.recordReceiver.length();
  }
  
  public long size()
  {
    return isPlay() ? super.size() : this.recordReceiver.size();
  }
  
  public void startPublishing()
  {
    this.recordReceiver.startPublishing();
  }
  
  public void stopPublishing()
  {
    this.recordReceiver.stopPublishing();
  }
  
  public void setVersionFile(boolean versionFile)
  {
    this.recordReceiver.setVersionFile(versionFile);
  }
  
  public void startAudioPacket()
  {
    this.recordReceiver.startAudioPacket();
  }
  
  public void startVideoPacket()
  {
    this.recordReceiver.startVideoPacket();
  }
  
  public void startDataPacket()
  {
    this.recordReceiver.startDataPacket();
  }
  
  public int getPublishVideoCodecId()
  {
    return this.recordReceiver.getVideoCodecId();
  }
  
  public int getPublishAudioCodecId()
  {
    return this.recordReceiver.getAudioCodecId();
  }
  
  public void setPublishVideoCodecId(int codecId)
  {
    this.recordReceiver.setVideoCodecId(codecId);
  }
  
  public void setPublishAudioCodecId(int codecId)
  {
    this.recordReceiver.setAudioCodecId(codecId);
  }
}
