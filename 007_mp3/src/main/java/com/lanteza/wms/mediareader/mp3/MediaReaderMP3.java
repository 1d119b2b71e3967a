/*
 * Streams an MP3 file as RTMP audio messages (message type 8). It reads the file through a
 * random-access reader wrapped in a read-ahead scheduler and finds frames with the javazoom
 * Bitstream. setMediaReaderItem must run before init, because init takes the file extension from
 * the item. init must run before open. open calls readMetadata, which takes the stream geometry
 * and duration from the first frame header, builds the AMF metadata and chooses the one-byte audio
 * header. seek turns a timecode into a byte offset and sample count; setStreamPosition applies it.
 * The two writePackets variants then emit frames from currentSample onward, under the shared lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * MP3 reader. readMetadata fills the geometry fields (frequency, offsets, streamSize, maxFrames,
 * duration), close resets them, and currentSample is the playback cursor that every emitted frame
 * advances.
 */
public class MediaReaderMP3
    implements IMediaReader
{
		
    /**
     * Size of the buffer seek reads after its estimated byte position when searching for the next
     * frame header; near the end of the file it shrinks to whatever remains.
     */
    public static final int SYNCBLOCKSIZE = 10240;

    /**
     * Raw reader on the media file. It supplies the file length, the existence check and the
     * pointer that getStreamPosition reports; fileReader reads through it.
     */
    protected IRandomAccessReader fileStream = null;
    /**
     * Read-ahead wrapper around fileStream. The Bitstream decodes from it, and setStreamPosition
     * moves it, so it sets where the next readFrame starts.
     */
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    protected Bitstream bitstream = null;
    /**
     * Limits logging to the first failure during open and readMetadata; open clears it again
     * before reading metadata.
     */
    protected boolean errorReported = false;

    protected IMediaStream stream = null;

    /**
     * Monitor for bitstream access. init swaps it for the stream object when one is given, so this
     * reader synchronizes on the same object as its stream.
     */
    protected Object lock = new Object();

    protected String mediaReaderType = FileChunk.getChars(-45 - 41, "");
    /**
     * init overwrites this with the lower-cased reader type.
     */
    protected String mediaReaderExt = Base64.insert("", -64 - -28);

    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;

    /**
     * Taken from the first frame header: frequency in Hz, bitrate, and samplesPerFrame, which is
     * the number of samples each frame adds to currentSample.
     */
    protected int frequency = 0, bitrate = 0, samplesPerFrame = 0;
    protected long streamSize = 0;
    /**
     * Byte position of the first audio frame, past any leading tag data; seek uses it as the
     * zero-time file position.
     */
    protected long headerOffset = 0;
    /**
     * Size of the trailing bytes after the audio; streamSize is the file length minus headerOffset
     * and tailOffset.
     */
    protected long tailOffset = 0;
    protected long maxFrames = 0;
    /**
     * Duration in milliseconds. -1 means not yet computed, which is why getDuration only
     * recomputes when it is negative and close sets it back to -1.
     */
    protected long duration = -1, length = 0;
    /**
     * channels is 1 or 2, depending on the channel mode of the first frame header, and sets the
     * stereo bit of packetHeader.
     */
    protected int channels = 0, layers = 3;
    /**
     * Serialized AMF lists wrapped in ByteBuffers, in the order they are built: the ID3 tag list
     * first, then the duration list. It stays null when neither list is built.
     */
    protected List metaData = null;
    /**
     * When true, both writePackets variants send no audio and report the end right away, so the
     * reader only supplies tag metadata.
     */
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = Base64.insert("", 119 + 50);
    /**
     * Number of samples already emitted. Each written frame adds samplesPerFrame, and timecodes
     * come from it through sample2TC; setStreamPosition replaces it after a seek.
     */
    protected long currentSample = 0;
    /**
     * Makes the bad-frame-size error log only once per reader instance.
     */
    protected boolean bitrateErrorSent = false;

    /**
     * Scratch for the 4-byte frame sync header, refilled for each frame before it is written.
     */
    protected byte[] syncHeader;
    /**
     * One-byte RTMP audio data header that goes in front of each frame payload. readMetadata
     * chooses its value.
     */
    protected byte[] packetHeader;
    /**
     * 12-byte scratch buffer for building the RTMP chunk basic header and message header; also
     * reused for extended timestamps and continuation headers.
     */
    protected byte[] workBuffer;
    
    /**
     * Read-ahead buffer size in bytes (16384); the trigger defaults to half of it (8192).
     */
    protected int readAheadSize = 8192*2;
    protected int readAheadTrigger = readAheadSize / 2;
    protected String randomAccessReaderClass = Base64.insert("", 54 - 39);

    protected IApplicationInstance appInstance = null;

    /**
     * When enabled for constant-bitrate files, the frame count is re-estimated from the average
     * spacing between frames over a window of calculateMoreAccurateFrameWindow frames.
     */
    protected boolean calculateMoreAccurateFrameSize = false;
    protected int calculateMoreAccurateFrameWindow = 100;
    
    protected boolean isVBR = false;
    
    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;
    
    protected Header lastHeader = null;
    protected Header h = null;
    
    /**
     * Pictures taken from the ID3v2 picture frames, keyed by picture type; a later picture of the
     * same type replaces an earlier one.
     */
    protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

    /**
     * Allocates fixed scratch buffers once so no buffer is allocated per frame during playback.
     */
    public MediaReaderMP3()
    {
        syncHeader = new byte[4];
        packetHeader = new byte[1];
        workBuffer = new byte[12];
        // Default header byte 0x2F = MP3 codec (high nibble 2), 44 kHz rate code 3, 16-bit,
        // stereo; readMetadata replaces it once the real frame format is known.
        packetHeader[0] = (byte)0x2F;
    }


    /**
     * Reads tuning options from the application properties. Any option that is absent keeps its
     * current value; justID3Tags is the exception and defaults to false.
     */
    public void setProperties(WMSProperties props)
    {
        justID3Tags = props.getPropertyBoolean(Base64.insert("", 37 * 3), false);
        readID3Tags = props.getPropertyBoolean(Base64.insert("", 44 + 73), readID3Tags);
        
        readAttachedPictures = props.getPropertyBoolean(Base64.insert("", 13 * 7), readAttachedPictures);
        
        readAheadSize = props.getPropertyInt(FileChunk.getChars(-50 - 14, ""), readAheadSize);
        // The trigger is recomputed from the new size before its own property is read, so an unset
        // trigger follows the size: a read-ahead of 32768 gives a trigger of 16384.
        readAheadTrigger = readAheadSize / 2;
        readAheadTrigger = props.getPropertyInt(Base64.insert("", 16 - -57), readAheadTrigger);
        
        randomAccessReaderClass = props.getPropertyStr(Base64.insert("", -54 - 14), randomAccessReaderClass);
        
        calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.insert("", 118 + 90), calculateMoreAccurateFrameSize);
        
        calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.getChars(41 * 49, ""), calculateMoreAccurateFrameWindow);
                    
        // Logs the values actually in effect, only when debug logging is enabled.
        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 15 + 21)+readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 542 / 82)+readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 26 - -8)+justID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(1501 / 254, "")+readID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(44 - 35, "")+readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(936 / 228, "")+randomAccessReaderClass);
        }
    }

    /**
     * Must be called before init, which dereferences this item to get the file extension.
     */
    public void setMediaReaderItem(MediaReaderItem item)
    {
        mediaReaderItem = item;
    }

    /**
     * Binds the reader to its application and stream. The factory creates the raw reader from the
     * class name, path, name and extension, and the wrapper gets the read-ahead settings fixed at
     * this point.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String appName, String basePath, String streamName)
    {
    	this.appInstance = appInstance;
        this.stream = stream;
        // With no stream the reader keeps its own lock object, so a null stream is allowed here.
        lock = stream == null ? lock : stream;
        mediaReaderType = mediaReaderType.toLowerCase();
        mediaReaderExt = mediaReaderType;
        this.basePath = basePath;
        this.mediaName = streamName;
        mediaExtension = mediaReaderItem.getFileExtension();
        // Later changes to randomAccessReaderClass or the read-ahead values have no effect on
        // these instances; only new readers made in decodeID3V2Tags, seek and getDuration see
        // them.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
        fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream,readAheadSize,readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, this.stream);
    }

    /**
     * Opens (or reopens) the file and extracts metadata. An earlier open is closed first, which
     * also resets geometry, so the metadata always describes the current file.
     */
    public void open(String username, String password)
    {
        synchronized (lock)
        {
            if (fileStream.isOpen())
                close();

            try
            {

                // Raw stream first, then the wrapper that reads from it; the Bitstream is created
                // last, on the wrapper.
                fileStream.open();
                fileReader.open();

                bitstream = new Bitstream(fileReader);

                // Cleared before readMetadata so that a failure in this open is logged even if an
                // earlier open already logged one.
                errorReported = false;

                appInstance.notifyMediaReaderOpen(this, this.stream);

                // Throws when no positive duration could be derived; the catch below logs it, and
                // the reader stays open with duration 0 or -1, so writePackets then sends nothing.
                readMetadata();

                appInstance.notifyMediaReaderExtractMetaData(this, this.stream);

            }
            catch (Exception e)
            {
                if (!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(621 / 96, "") + e.toString());
                errorReported = true;
            }
        }
    }

    /**
     * Releases the decoder, the wrapper and the raw stream in that order. Each close has its own
     * try, so a failure in one still lets the next run.
     */
    public void close()
    {
    	try
    	{
	        synchronized (lock)
	        {
	            if (bitstream != null)
	                bitstream.close();
	            bitstream = null;
	
	            try
	            {
	                if (fileReader != null)
	                {
	                    WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(489 / 74, ""));
	                    fileReader.close();
	                }
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(78 + 76, "") + e.toString());
	            }
	            
	            try
	            {
	                if (fileStream != null)
	                {
	                    WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 33 * 27));
	                    fileStream.close();
	                }
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(13 - -46, "") + e.toString());
	            }
	
	            // Resets the geometry so a later getDuration recomputes from the file instead of
	            // returning stale values.
	            frequency = 0;
	            samplesPerFrame = 0;
	            streamSize = 0;
	            maxFrames = 0;
	            headerOffset = 0;
	            tailOffset = 0;
	            duration = -1;
	            length = 0;
	            bitrate = 0;
	        }
	        
	        // Notifies listeners outside the lock, after all state has been reset.
	        appInstance.notifyMediaReaderClose(this, this.stream);
    	}
    	catch (Exception e)
    	{
    		 WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(844 / 157, "") + e.toString());
    		 e.printStackTrace();
		}
    }

    /**
     * False before init, when no raw reader exists yet.
     */
    public boolean isOpen()
    {
        if (fileStream != null)
            return fileStream.isOpen();
        return false;
    }

    /**
     * Derives stream geometry, duration, metadata and the audio header byte from the first frame.
     * It throws at the end if duration is still not positive. Each stage has its own try, so an
     * ID3 or averaging failure does not stop the header byte from being chosen.
     */
    protected void readMetadata()
    throws Exception
    {
        try
        {
            length = fileStream.length();
            // readFrame skips leading data to the first valid frame, so header_pos gives the
            // offset where audio starts.
            Header header = bitstream.readFrame();
            if (header != null)
            {
                frequency = header.frequency();
                bitrate = header.bitrate();
                samplesPerFrame = header.samples_per_frame();

                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();
                // Example: length 5,000,000, headerOffset 4,096, tailOffset 128 gives streamSize
                // 4,995,776 bytes of audio.
                streamSize = length - headerOffset - tailOffset;
                isVBR = header.vbr();
                maxFrames = header.max_number_of_frames((int) streamSize);

                // Example: 1152 samples per frame, 10,000 frames at 44,100 Hz gives
                // round(11,520,000,000 / 44,100) = 261,224 ms. A zero frequency yields 0, which
                // later makes open fail.
                if (frequency > 0)
                    duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
                else
                    duration = 0;

                // A mode outside these four cases leaves channels unchanged.
                switch (header.mode())
                {
                    case Header.STEREO:
                        channels = 2;
                        break;
                    case Header.JOINT_STEREO:
                        channels = 2;
                        break;
                    case Header.DUAL_CHANNEL:
                        channels = 2;
                        break;
                    case Header.SINGLE_CHANNEL:
                        channels = 1;
                }
                
                layers = header.layer();

                // Tags are parsed with a separate reader, so the bitstream position is unaffected.
                // The parse also resets metaData, which is why it must run before the duration
                // list is appended below.
                if (readID3Tags)
                    decodeID3V2Tags();
                
                bitstream.closeFrame();
            }
        }
        catch (Exception e)
        {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 37 + 111) + e.toString());
            errorReported = true;
        }
        // Only for constant-bitrate streams. The header estimate is replaced by streamSize divided
        // by the mean byte distance between consecutive frames, measured with the wrapper's file
        // pointer.
        if (calculateMoreAccurateFrameSize && !isVBR)
        {
	        try
	        {
	        	int cnt = 0;
		        bitstream.rewind();
		        long filePos = -1;
		        int frameAccum = 0;
		        // average the frame size over the first frames of the file
		        while (true)
		        {
		        	// The first pass only records the starting pointer, because filePos starts at
		        	// -1. Gaps are added until cnt exceeds the window, so the default window of
		        	// 100 averages 101 gaps.
		        	if (filePos>0)
		        	{
		        		frameAccum+=((int)(fileReader.getFilePointer()-filePos));
		        		cnt++;
		        		if (cnt>calculateMoreAccurateFrameWindow)
		        			break;
		        	}
		        	filePos = fileReader.getFilePointer();
		        	Header frame = bitstream.readFrame();
		        	if (frame != null)
		                bitstream.closeFrame();
		        	else
		        		break;
		        }
		        // Guards against a file with fewer than two frames, where no gap was measured and
		        // the division would be undefined.
		        if (cnt>0)
		        {
			        double frameSize = ((double)frameAccum)/cnt;
			        if (frameSize>0)
			        {
				        // Example: 42,117 bytes over 101 gaps is about 417.0 bytes per frame;
				        // 4,995,776 / 417.0 rounds to 11,980 frames, and duration is recomputed
				        // from that.
				        maxFrames = (int) Math.round(streamSize / frameSize);
				        if (frequency > 0)
				            duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
			        }
		        }
	        }
	        catch (Exception e)
	        {
	            if (!errorReported)
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(96 - 66, "") + e.toString());
	            errorReported = true;
	        }
        }

        // The duration list is built only for a positive duration. It goes after any ID3 list that
        // decodeID3V2Tags already put in metaData.
        if (duration > 0)
        {
            if (metaData == null)
                metaData = new ArrayList();

            AMFDataObj metaDataObj = new AMFDataObj();

            // Milliseconds to seconds as a double: 261,224 becomes 261.224.
            double dtemp = ((double) duration) / 1000.0;
            metaDataObj.put(FileChunk.getChars(-20 - -39, ""), new AMFDataItem(dtemp));

            metaDataObj.put(Base64.insert("", -40 - 18), new AMFDataItem(Base64.insert("", -42 - 43)));

            if (frequency > 0)
            {
                metaDataObj.put(FileChunk.getChars(1434 / 219, ""), new AMFDataItem(frequency));
            }

            // Integer rate in kilobytes per second: 4,995,776 × 1000 / (261,224 × 1024) = 18 after
            // truncation.
            if (streamSize > 0 && duration > 0)
            {
                long audioKFrameBPS = ((streamSize * 1000) / (duration * 1024));
                metaDataObj.put(FileChunk.getChars(95 + 83, ""), new AMFDataItem(audioKFrameBPS));
            }

            // The message body is a leading string item followed by the object, serialized to raw
            // AMF bytes.
            AMFDataList dataList = new AMFDataList();
            dataList.add(new AMFDataItem(Base64.insert("", 10 - -18)));
            dataList.add(metaDataObj);

            byte[] b1 = dataList.serialize();
            metaData.add(ByteBuffer.wrap(b1));
        }

        try
        {
            // Rewinds so that playback starts at the first frame again after the header read and
            // the averaging pass.
            bitstream.rewind();
            // 0x22 is MP3 codec with 16-bit samples. Adding channels-1 sets the stereo bit, and
            // the OR adds the rate code. Examples: 44,100 Hz stereo gives 0x23|0x0C = 0x2F; 22,050
            // Hz mono gives 0x2A; 8,000 Hz mono keeps rate code 0 (0x22).
            packetHeader[0] = (byte)0x22;
            packetHeader[0]+=channels-1;
            if (frequency >= 32000)
                packetHeader[0] = (byte)(packetHeader[0]|0x0C);
            else if (frequency >= 22050)
                packetHeader[0] = (byte)(packetHeader[0]|0x08);
            else if (frequency >= 11025)
                packetHeader[0] = (byte)(packetHeader[0]|0x04);

            // For a client that passes the capability test, the rate code is fixed at 3 (0x2E)
            // whatever the real frequency; only the stereo bit still follows channels.
            if (isConfigDecodeCapable(this.stream))
            {
                packetHeader[0] = (byte)0x2E;
                if (channels >= 2)
                    packetHeader[0] |= 0x01;
            }
        }
        catch (Exception e)
        {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(22 - -27, "") + e.toString());
            errorReported = true;
        }
        // Thrown after all other metadata work, so metadata and the header byte are already set
        // when open catches it.
        if (duration <= 0)
            throw (new Exception(FileChunk.getChars(324 / 104, "") + mediaName));
    }

    /**
     * True only when there is a stream with a client and that client's version test returns zero
     * or more; without a stream or a client it is false, so the header byte keeps its
     * frequency-based rate code.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream)
    {
        if (stream != null)
        {
            IClient client = stream.getClient();

            if (client != null)
                return client.testFlashVersion(new int[]{}) >= 0;
        }

        return false;
    }

    /**
     * Collects ID3v2 frames and then ID3v1 fields into one AMF object, using a second reader on
     * the same file so playback position is untouched. Names go through the virtual host's tag map
     * when a stream exists; otherwise the map is empty and raw names are used.
     */
    protected void decodeID3V2Tags()
    {
        IRandomAccessReader fis = null;

        try
        {
        	fis = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, this.stream);
            fis.open();

            int propCount = 0;

            AMFDataObj props = new AMFDataObj();

            MP3File mp3File = new MP3File(fis,false);
            if (mp3File != null)
            {
                Map tagMap = null;

                // A map keyed by four-character frame identifiers; each value is itself a map that
                // may hold a replacement property name.
                if (this.stream != null)
                    tagMap = this.stream.getStreams().getVHost().getMp3TagMap();
                else
                    tagMap = new HashMap();

                if (mp3File.hasID3v2Tag())
                {
                    // Every frame has its own try, so one frame the library cannot describe is
                    // logged and skipped while the rest are still read.
                    Iterator iter = mp3File.getID3v2Tag().iterator();
                    while (iter.hasNext())
                    {
                    	// Preset so that the log lines in the catch blocks have values even when
                    	// the failure happens before the frame is read.
                    	String frameData = FileChunk.getChars(-29 - -44, "");
                    	String propertyName = Base64.insert("", 682 / 133);
                    	try
                    	{
	                        AbstractID3v2Frame frame = (AbstractID3v2Frame)iter.next();
	                        AbstractMP3FragmentBody body = frame.getBody();
	                        if (body != null)
	                        {
		                        propertyName = frame.getIdentifier();
		                        String shortPropertyName = propertyName;
		                        // Identifiers longer than four characters are cut to four for the
		                        // tag-map and picture lookups; the full identifier is still the
		                        // fallback property name.
		                        if (shortPropertyName.length() > 4)
		                            shortPropertyName = shortPropertyName.substring(0, 4);
		                        
	                        	frameData = body.getBriefDescription();
	                        	if (frameData != null)
	                        	{
		                        	// capture attached pictures
		                        	if (readAttachedPictures && shortPropertyName.equals(FileChunk.getChars(99 + 104, "")))
		                        	{
		                        		int textEncoding = 0;
		                        		int pictureType = 16;
		                        		String mimeType = null;
		                        		String description = null;
		                        		byte[] pictureData = null;
		                        		try
		                        		{
		                        			// All fields are read in one try, so a failure leaves
		                        			// the later fields null or at their defaults; the
		                        			// picture is kept only if its bytes were obtained.
		                        			Long textEncodingObj = (Long)body.getObject(FileChunk.getChars(749 / 173, ""));
		                        			if (textEncodingObj != null)
		                        				textEncoding = textEncodingObj.intValue();
		                        			
		                        			Long pictureTypeObj = (Long)body.getObject(Base64.insert("", 88 - 21));
		                        			if (pictureTypeObj != null)
		                        				pictureType = pictureTypeObj.intValue();

		                        			mimeType = (String)body.getObject(Base64.insert("", 61 * 47));
		                        			description = (String)body.getObject(FileChunk.getChars(28 + 19, ""));
		                        			pictureData = (byte[])body.getObject(Base64.insert("", 432 / 77));
		                        		}
		                        		catch(Exception e)
		                        		{
		                        			
		                        		}
		                        		if (pictureData != null)
		                        		{
		                        			ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture();
		                        			picture.setTextEncoding(textEncoding);
		                        			picture.setPictureType(pictureType);
		                        			picture.setPictureData(pictureData);
		                        			if (mimeType != null)
		                        				picture.setMimeType(mimeType);
		                        			if (description != null)
		                        				picture.setDescription(description);
		                        			// Keyed by picture type, so two pictures of the same
		                        			// type keep only the last one seen.
		                        			attachedPictures.put(new Integer(pictureType), picture);
		                        		}
		                        	}
		                            // Uses the mapped short name when the tag map has an entry
		                            // with one; otherwise the full frame identifier. propCount
		                            // counts every put, and the logging loop below relies on it.
		                            Map propMap = (Map) tagMap.get(shortPropertyName);
		                            if (propMap != null)
		                            {
		                            	String shortFrameName = (String)propMap.get(FileChunk.getChars(-29 - -49, ""));
		                            	if (shortFrameName != null)
		                            		props.put(shortFrameName, new AMFDataItem(frameData));
		                            	else
		                            		props.put(propertyName, new AMFDataItem(frameData));
		                            }
		                            else
		                            	props.put(propertyName, new AMFDataItem(frameData));
		                            propCount++;
	                        	}
	                        }
                    	}
                        catch (java.lang.UnsupportedOperationException uoe)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(51 * 49, "") + propertyName + Base64.insert("", 115 + 66) + frameData + FileChunk.getChars(31 * 23, "") + uoe.toString());
                        }                        
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 53 - 46) + propertyName + FileChunk.getChars(15 * 5, "") + frameData + Base64.insert("", 26 - -20) + e.toString());
                        }
                    }
                }
	            // ID3v1 fields each go in their own try, with the same tag-map lookup as the v2
	            // frames; empty or null fields are skipped without counting.
	            if (mp3File.hasID3v1Tag())
	            {
	                AbstractID3v1 tagV1 = mp3File.getID3v1Tag();
	
	                try
	                {
	                    // Song title, added only when non-empty.
	                    if (tagV1.getSongTitle() != null && tagV1.getSongTitle().length() > 0)
	                    {
	                    	String propertyName = FileChunk.getChars(23 + 8, "");
	                    	String frameData = tagV1.getSongTitle();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(FileChunk.getChars(8 + 107, ""));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 224 / 33) + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 894 / 237) + e.toString());
	                }
	                try
	                {
	                    // Lead artist, same non-empty check and name mapping.
	                    if (tagV1.getLeadArtist() != null && tagV1.getLeadArtist().length() > 0)
	                    {
	                    	String propertyName = Base64.insert("", 51 * 53);
	                    	String frameData = tagV1.getLeadArtist();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(Base64.insert("", 55 * 5));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 31 * 55) + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 35 * 43) + e.toString());
	                }
	                try
	                {
	                    // Album title.
	                    if (tagV1.getAlbumTitle() != null && tagV1.getAlbumTitle().length() > 0)
	                    {
	                    	String propertyName = Base64.insert("", 86 + 55);
	                    	String frameData = tagV1.getAlbumTitle();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(FileChunk.getChars(15 + 31, ""));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(7 * 15, "") + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 645 / 97) + e.toString());
	                }
	                try
	                {
	                    // Release year, stored as the tag's string.
	                    if (tagV1.getYearReleased() != null && tagV1.getYearReleased().length() > 0)
	                    {
	                    	String propertyName = FileChunk.getChars(845 / 206, "");
	                    	String frameData = tagV1.getYearReleased();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(FileChunk.getChars(-4 - -1, ""));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(89 + 13, "") + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-3 - 5, "") + e.toString());
	                }
	                try
	                {
	                    // Comment field.
	                    if (tagV1.getSongComment() != null && tagV1.getSongComment().length() > 0)
	                    {
	                    	String propertyName = Base64.insert("", 27 * 3);
	                    	String frameData = tagV1.getSongComment();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(Base64.insert("", 39 + 65));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(23 + 115, "") + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 3 + 97) + e.toString());
	                }
	                try
	                {
	                    // Genre, as the string the library returns.
	                    if (tagV1.getSongGenre() != null && tagV1.getSongGenre().length() > 0)
	                    {
	                    	String propertyName = Base64.insert("", 689 / 192);
	                    	String frameData = tagV1.getSongGenre();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(Base64.insert("", 35 - 7));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 639 / 150) + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(21 + 60, "") + e.toString());
	                }
	                try
	                {
	                    // Track number on the album, stored as a string.
	                    if (tagV1.getTrackNumberOnAlbum() != null && tagV1.getTrackNumberOnAlbum().length() > 0)
	                    {
	                    	String propertyName = FileChunk.getChars(32 + 71, "");
	                    	String frameData = tagV1.getTrackNumberOnAlbum();
                            Map propMap = (Map) tagMap.get(propertyName);
                            if (propMap != null)
                            {
                            	String shortFrameName = (String)propMap.get(Base64.insert("", 19 * 49));
                            	props.put(shortFrameName, new AMFDataItem(frameData));
                            }
                            else
                            	props.put(propertyName, new AMFDataItem(frameData));
	                        propCount++;
	                    }
	                }
	                catch (java.lang.UnsupportedOperationException uoe)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 39 * 15) + uoe.toString());
	                }                        
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", -22 - 56) + e.toString());
	                }
	            }
            }
            // The logger is kept only when debug is on, so the per-property loop runs only when
            // its output would be written.
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            if (!logger.isDebugEnabled())
            	logger = null;
            // Clearing here drops any list from an earlier open, so reopening does not pile up
            // metadata. readMetadata appends its duration list afterwards.
            metaData = null;
            if (propCount > 0)
            {
                if (metaData == null)
                    metaData = new ArrayList();
                if (logger != null)
                {
                    // Walks the keys by index up to propCount, printing each property name and
                    // value.
                    for (int i = 0; i < propCount; i++)
                    {
                    	String propertyName = props.getKey(i);
                        AMFDataItem item = (AMFDataItem) props.get(propertyName);
                        logger.debug(Base64.insert("", 25 + 87) + propertyName + "" + item.toString());
                    }
                }
                // Same shape as the duration list: a leading string item then the property object,
                // serialized and stored as the first metaData entry.
                AMFDataList dataList = new AMFDataList();
                dataList.add(new AMFDataItem(FileChunk.getChars(15 * 5, "")));
                dataList.add(props);

                byte[] b1 = dataList.serialize();
                metaData.add(ByteBuffer.wrap(b1));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 788 / 142) + e.toString());
            e.printStackTrace();
        }        
        // Runs after the outer catch as well, so the secondary reader is closed whether or not the
        // tags parsed.
        try
        {
	        if (fis != null)
	        	fis.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 37 * 7) + e.toString());
        }

    }

    /**
     * Null when neither tags nor a positive duration were found.
     */
    public List getMetadata()
    {
        return metaData;
    }

    /**
     * A no-op before open or after close, when there is no decoder.
     */
    public void rewind()
    {
    	if (bitstream == null)
    		return;
        synchronized (lock)
        {
            bitstream.rewind();
        }
    }

    /**
     * Milliseconds from a sample count by integer division: 1152 samples at 44,100 Hz is 26 ms.
     * Callers only reach it with duration > 0, which readMetadata sets only when frequency > 0.
     */
    protected long sample2TC(long sample)
    {
        return (sample * 1000L) / frequency;
    }

    /**
     * Inverse of sample2TC: 1000 ms at 44,100 Hz is sample 44,100.
     */
    protected long tc2Sample(long tc)
    {
        return (tc * frequency) / 1000L;
    }
    
    /**
     * Marks the client as active; seek calls it around its file read and header search so a slow
     * seek still shows the client as live.
     */
    public void touchClient()
    {
        if (this.stream != null)
        {
            IClient client = this.stream.getClient();
            if (client != null)
            	client.touch();
        }
    }

    /**
     * Maps a timecode to a file offset and sample count. It reads a block at a proportional byte
     * estimate and searches it for the next frame header. It returns null when the file is
     * missing. The reader itself does not move; setStreamPosition applies the result.
     */
    public PlaylistSeekResult seek(long timecode, int flags)
    {
        PlaylistSeekResult result = null;

        if (timecode <= 0)
            timecode = 0;

        if (!fileStream.exists())
        	return null;
        
        // Without a known duration no estimate is possible, and the start-of-audio fallback below
        // is used.
        if (duration > 0)
        {
            if (timecode > duration)
                timecode = duration;

            long seekToFilePos = -1;
            long seekToSample = 0;

            IRandomAccessReader fis = null;

            if (timecode <= 0)
            {
                seekToFilePos = headerOffset;
                seekToSample = 0;
            }
            else
            {
                // estimate the file position proportionally to the time
                long seekToPos = headerOffset + (streamSize * timecode / duration);

                // An estimate at or past the audio end maps straight to the end, with the total
                // sample count maxFrames × samplesPerFrame.
                if (seekToPos >= (headerOffset + streamSize))
                {
                    seekToFilePos = (headerOffset + streamSize);
                    seekToSample = maxFrames * samplesPerFrame;
                }
                else
                {
                    // look for the first frame header after the estimated position
                    try
                    {
                    	// A separate reader, so the search does not disturb the read-ahead
                    	// wrapper's buffer or position.
                    	fis = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, this.stream);
                        fis.open();
                        long readSize = SYNCBLOCKSIZE;

                        // if we are close to the end, jump back near the end and read a bit further
                        if ((seekToPos + readSize) > fis.length())
                        {
                            long frameSize = 0;
                            if (maxFrames > 0)
                                frameSize = streamSize / maxFrames;
                            else
                                frameSize = 256;
                            // Steps back only when a frame is smaller than the position, so the
                            // start never goes negative.
                            if (frameSize > 0 && frameSize < seekToPos)
                                seekToPos -= frameSize;
                            readSize = fis.length() - seekToPos;
                        }

                        fis.seek(seekToPos);

                        byte[] readBuf = new byte[(int) readSize];

                    	touchClient();

                        fis.read(readBuf, 0, readBuf.length);

                    	touchClient();
                    	
                        // Offset of the first frame header inside the buffer, checked against the
                        // stream's bitrate; a negative value means none was found.
                        int headerPos = MP3Utils.decodeFirstChunkMP3(readBuf, 0, readBuf.length, bitrate);

                    	touchClient();
                                                
                        if (headerPos >= 0)
                        {
                            seekToFilePos = seekToPos+headerPos;
                            // Proportional sample. Example: 11,520,000 total samples × 60,000 /
                            // 261,224 = 2,646,004, which sample2TC turns back into 60,000 ms.
                            seekToSample = (maxFrames * samplesPerFrame) * timecode / duration;
                        }
                        else
                        {
                            // With no header found, only targets past 95% jump to the end (250,000
                            // of 261,224 ms is 95.7%). Otherwise seekToFilePos stays -1 and the
                            // start-of-audio fallback is returned.
                            double percentVal = (timecode * 100.0) / duration;
                            // if we are close to the end, then just jump to the end
                            if (percentVal > 95.0)
                            {
                                seekToFilePos = (headerOffset + streamSize);
                                seekToSample = maxFrames * samplesPerFrame;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (Exception e)
            {

            }
            fis = null;

            // Any located position is reported as audio (type 8) with no video position; its
            // timecode comes from the sample, not the requested time.
            if (seekToFilePos >= 0)
            {
                result = new PlaylistSeekResult(0);
                result.setResults(new MP3StreamPosition(seekToFilePos, seekToSample), sample2TC(seekToSample), 8, 0);
                result.setVideoStreamPos(null);
            }
        }

        // Used for unknown duration, a failed search below 95%, or a read error: the first audio
        // frame at time 0.
        if (result == null)
        {
            result = new PlaylistSeekResult(0);
            result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
            result.setVideoStreamPos(null);
        }
        return result;
    }

    /**
     * Pairs the current sample with the raw stream's file pointer; an error is logged and leaves
     * the pointer at the position object's default.
     */
    public IMediaReaderStreamPosition getStreamPosition()
    {
        MP3StreamPosition pos = new MP3StreamPosition();
        try
        {
            pos.setSample(currentSample);
            if (fileStream != null)
                pos.setFilePos(fileStream.getFilePointer());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-37 - 3, "") + e.toString());
        }
        return pos;
    }

    /**
     * Applies a position from seek or getStreamPosition. The cast happens outside the try, so any
     * other position type throws. Moving the wrapper sets where the next readFrame begins, and
     * currentSample restarts the timecode base.
     */
    public void setStreamPosition(IMediaReaderStreamPosition pos)
    {
        MP3StreamPosition mp3StreamPos = (MP3StreamPosition) pos;

        try
        {
            if (fileReader != null)
                fileReader.seek(mp3StreamPos.getFilePos());
            currentSample = mp3StreamPos.getSample();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 57 * 29) + e.toString());
        }
    }

	/**
	 * Writes frames from the bitstream as RTMP chunked audio messages. Each frame gets a message
	 * header, the audio header byte, the 4-byte sync header and the frame body, split at the
	 * cursor's chunk size. Output stops after one frame when maxTC is 0, once lastAudioTC reaches
	 * maxTC, on a break request, on a bad frame or at end of file.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj oldAMFHeader, AMFObj newAMFHeader, AMFObj switchAMFHeader, PlaylistCursor playCursor, PlaylistWriteControl playControl,
			PlaylistReaderWriteResults results, long[] chunkNum, FastPlaySettings fastPlaySettings,boolean justHeaders)
	{
		int totalBytes_out = 0;

        // Nothing is sent for tag-only readers or files without a positive duration; hitting the
        // end lets the caller move on.
        if (justID3Tags || duration<=0)
        {
            results.setHitEnd(true);
            return totalBytes_out;
        }

        synchronized (lock)
        {
            if (bitstream == null)
            {
                results.setHitEnd(true);
                return totalBytes_out;
            }
        }

        Header frameHeader = null;
        int nFrames = 0;
        long maxTC = playControl.getMaxTC();
        long lastAudioTC = playCursor.getLastAudioTC();
        // Works on a local sample copy and stores it back into currentSample after each written
        // frame.
        long sample = currentSample;

        try
        {
            while ((frameHeader = bitstream.readFrame()) != null)
            {
	            synchronized (lock)
	            {
	                // Checked under the lock for each frame, so a break request stops output at a
	                // frame boundary.
	                if (playCursor.isBreakLoop())
	                    break;

	                // An absolute-timecode request also forces a full message header.
	                boolean resetHeader = playCursor.isSendAbsAudioTC();
	                if (bitstream.framesize > 0)
	                {
	                    int mediaType = 8;
	                    int oldStreamId = oldAMFHeader.getId();
	                    int streamId = this.stream.getSrc();
	                    // Message length = 1 header byte + frame body + 4 sync bytes; a 413-byte
	                    // body gives 418.
	                    int totalSize = 1 + bitstream.framesize + 4;

	                    boolean headerChanged = oldAMFHeader.isNew() | resetHeader;
	                    oldAMFHeader.setNew(false);

	                    long relTC = 0;
	                    // The first frame after a reset carries an absolute time: the sample time
	                    // plus the cursor's start offset. A negative result drops the frame
	                    // without advancing the sample, and the flag has already been cleared.
	                    if (playCursor.isSendAbsAudioTC())
	                    {
	                        playCursor.setSendAbsAudioTC(false);
	                        relTC = (sample2TC(sample) + playCursor.getStartTCOffset());
	                        if (relTC < 0)
	                        {
	                            bitstream.closeFrame();
	                            continue;
	                        }
	                    }
	                    else
	                    {
	                        // Otherwise a delta from the last audio time. Example: sample 44,100
	                        // is 1,000 ms; with lastAudioTC at 974 the delta is 26.
	                        relTC = sample2TC(sample) - lastAudioTC;
	                    }

	                    // lastAudioTC becomes this frame's absolute time whether the value sent
	                    // was absolute or relative.
	                    lastAudioTC += relTC;
	                    sample += samplesPerFrame;
	                    playCursor.setLastAudioTC(lastAudioTC);
	                    playCursor.incAudioPacketCount();
	                    playCursor.setLastTC(lastAudioTC);

	                    // update class variables
	                    currentSample = sample;

	                    // Update the results
	                    results.setLastTC(lastAudioTC);
	                    results.incAudioPackets();
	                    nFrames++;

	    				// Starts at 1 for the basic-header byte in workBuffer[0].
	    				int nHeaderLength = 1;
	                    
	                    // Header-only mode sends a zero timestamp, but the cursor has already been
	                    // advanced by the real time.
	                    if (justHeaders)
	                    	relTC = 0;

	                    // Basic header: the chunk stream id in the low bits; the format bits are
	                    // added once the header length is known.
	                    workBuffer[0] = (byte) (oldStreamId & 0xFF);

	                    // A new or changed message stream id is written little-endian into bytes
	                    // 8–11, which makes a full 12-byte header.
	                    if (headerChanged || oldAMFHeader.getSrc()!=streamId)
							{
								workBuffer[8] = (byte)(streamId & 0xFF);
								workBuffer[9] = (byte)((streamId>>8) & 0xFF);
								workBuffer[10] = (byte)((streamId>>16) & 0xFF);
								workBuffer[11] = (byte)((streamId>>24) & 0xFF);
								oldAMFHeader.setSrc(streamId);
								nHeaderLength+=4; 
								headerChanged=true;
							}
							// size and type are always sent
							workBuffer[4] = (byte)((totalSize>>16) & 0xFF);
							workBuffer[5] = (byte)((totalSize>>8) & 0xFF);
							workBuffer[6] = (byte)(totalSize & 0xFF);
							workBuffer[7] = (byte)mediaType;
							oldAMFHeader.setSize(totalSize);
							oldAMFHeader.setType(mediaType);
							nHeaderLength+=4; 
							headerChanged=true;
							boolean writeLongHeader = false;
							if (headerChanged || oldAMFHeader.getTimecode()!=relTC)
							{
								// Times of 0xFFFFFF (16,777,215 ms) and above are written as
								// 0xFFFFFF and followed by a 4-byte extended timestamp; 20,000,000
								// ms takes that path.
								if (relTC>=0xFFFFFF)
								{
									workBuffer[1] = (byte)0xFF;
									workBuffer[2] = (byte)0xFF;
									workBuffer[3] = (byte)0xFF;
									writeLongHeader=true;
								}
								else
								{
									workBuffer[1] = (byte)((relTC>>16) & 0xFF);
									workBuffer[2] = (byte)((relTC>>8) & 0xFF);
									workBuffer[3] = (byte)(relTC & 0xFF);
								}
								nHeaderLength+=3;
								oldAMFHeader.setTimecode(relTC);
								headerChanged=true;
							}
	                    
	                    // Debug aid that logs each header length when the global header-size flag
	                    // is on.
	                    if (AMFObj.AMFDEBUGHEADERSIZE)
	                    {
	                    	String msg = FileChunk.getChars(13 - 1, "")+nHeaderLength;
	                    	if (nHeaderLength>4)
	                    		WMSLoggerFactory.getLogger(null).info(msg);
	            			else
	            				WMSLoggerFactory.getLogger(null).error(msg);
	                    }

						// Chunk stream ids of 64 and above use the two-byte basic header: format
						// bits with id field 0, then id minus 64 (id 70 gives 6). The rest of the
						// header then starts at workBuffer[1].
						if (oldStreamId>=64)
						{
							byte[] rtmpHeader = new byte[2];
							switch (nHeaderLength)
							{
								case 1:
									rtmpHeader[0]=(byte)0xC0;
									break;
								case 4:
									rtmpHeader[0]=(byte)0x80;
									break;
								case 8:
									rtmpHeader[0]=(byte)0x40;
									break;
								case 12:
									rtmpHeader[0]=(byte)0x00;
									break;
							}
							rtmpHeader[1]=(byte)((oldStreamId-64) & 0xFF);
							outStream.write(rtmpHeader,0,2);
							outStream.write(workBuffer, 1, nHeaderLength-1);
	            			totalBytes_out+=nHeaderLength+1;
						}
						else
						{		
							// For ids below 64 the format bits are ORed into byte 0: 0x40 for an
							// 8-byte header, none for 12.
							switch (nHeaderLength)
							{
								case 1:
									workBuffer[0] |= (byte)0xC0;
									break;
								case 4:
									workBuffer[0] |= (byte)0x80;
									break;
								case 8:
									workBuffer[0] |= (byte)0x40;
									break;
							}
							outStream.write(workBuffer, 0, nHeaderLength);
	            			totalBytes_out+=nHeaderLength;
						}
						// The extended timestamp goes directly after the message header, before
						// any payload.
						if (writeLongHeader) // write long TC
						{
							workBuffer[0] = (byte)((relTC>>24) & 0xFF);
							workBuffer[1] = (byte)((relTC>>16) & 0xFF);
							workBuffer[2] = (byte)((relTC>>8) & 0xFF);
							workBuffer[3] = (byte)(relTC & 0xFF);
							outStream.write(workBuffer, 0, 4);
		        			totalBytes_out+=4;
						}

	                    // mp3 sync header
	                    frameHeader.getSyncHeader(syncHeader);
	                    // packet header
	                    outStream.write(packetHeader, 0, 1);
	        			totalBytes_out++;
	                    // sync header
	                    outStream.write(syncHeader, 0, 4);
	        			totalBytes_out+=4;
	                    
	                    // chunkNum[1] counts messages; chunkNum[0] gets the byte total when the
	                    // call ends.
	                    chunkNum[1]++;

	                    // audio data
	                    if (totalSize > 0)
	                    {
		    				// The body is split at the cursor's chunk size. The first chunk
		    				// already holds 5 bytes, and each later chunk gets a type-3 (0xC0)
		    				// header, plus the extended timestamp when one is in use. Example:
		    				// chunk size 128, body 413 gives pieces of 123, 128, 128 and 34.
		    				int toWrite = bitstream.framesize;
		    				int written = 0;
		    				int chunkSize = 5;
		    				do
		    				{
		    					// write the continuation chunk headers
		    					if (chunkSize == 0)
		    					{
									if (oldStreamId>=64)
									{
										workBuffer[0]=(byte)0xC0;
										workBuffer[1]=(byte)((oldStreamId-64) & 0xFF);
										outStream.write(workBuffer, 0, 2);
		    							totalBytes_out+=2;
									}
									else
									{
										workBuffer[0] = (byte)((0xFF & oldStreamId) | 0xC0);
										outStream.write(workBuffer, 0, 1);
		    							totalBytes_out++;
									}
									if (writeLongHeader) // write long TC
									{
										workBuffer[0] = (byte)((relTC>>24) & 0xFF);
										workBuffer[1] = (byte)((relTC>>16) & 0xFF);
										workBuffer[2] = (byte)((relTC>>8) & 0xFF);
										workBuffer[3] = (byte)(relTC & 0xFF);
										outStream.write(workBuffer, 0, 4);
					        			totalBytes_out+=4;
									}
		    					}
		
		    					// Each piece fills the rest of the chunk, capped at the bytes
		    					// left; chunkSize is then zeroed, so every later pass writes a
		    					// continuation header first.
		    					int availSize = playCursor.getWriteControl().getChunkSize() - chunkSize;
		    					if (availSize > (toWrite - written))
		    						availSize = toWrite - written;
		
		    					chunkSize = 0;
		                        try
		    					{
		    						outStream.write(bitstream.frame_bytes, written, availSize);
		    						totalBytes_out+=availSize;
		    					}
		    					catch(Exception e)
		    					{
		                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 44 - 27)+written +""+availSize+ Base64.insert("", 98 + 46) + e.toString());
		    					}
		
		    					written += availSize;
		    				}
		    				while (written != toWrite);
	                    }
	                }
	                else
	                {
	                    // A frame with no body size ends the call; the error is logged once per
	                    // reader.
	                    if (!bitrateErrorSent)
	                    {
	                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(77 + 31, "") + bitstream.framesize + FileChunk.getChars(38 - -8, ""));
	                        bitrateErrorSent = true;
	                    }
	                    break;
	                }

	                // Releases the current frame before the next readFrame.
	                bitstream.closeFrame();

	                // Stop sending if we exceeded the one frame
	                if (maxTC == 0)
	                {
	                    if (nFrames > 0)
	                        break;
	                }
	                else if (lastAudioTC >= maxTC)
	                    break;
	            }
            }
            // Null only when readFrame ran out of frames; a break leaves the last header set, so
            // end of file is not reported.
            if (frameHeader == null) // end of file
            {
                results.setHitEnd(true);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 893 / 140) + e.toString());
            e.printStackTrace();
        }

        results.setTotalSize(totalBytes_out);
        chunkNum[0] += totalBytes_out;

        return totalBytes_out;
	}

    /**
     * Same frame walk and timecode rules as the stream variant, but each frame becomes an
     * AMFPacket with its absolute time, added to the list. Chunking is left to the consumer, and
     * byte counts come from packet sizes.
     */
    public int writePackets(List<AMFPacket> packets, PlaylistCursor playCursor, PlaylistWriteControl playControl, PlaylistReaderWriteResults results, long[] chunkNum, FastPlaySettings fastPlaySettings)
    {
        int totalBytes_out = 0;

        if (justID3Tags || duration <= 0)
        {
            results.setHitEnd(true);
            return totalBytes_out;
        }

        synchronized (lock)
        {
            if (bitstream == null)
            {
                results.setHitEnd(true);
                return totalBytes_out;
            }
        }

        Header frameHeader = null;
        int nFrames = 0;
        long maxTC = playControl.getMaxTC();
        long lastAudioTC = playCursor.getLastAudioTC();
        long sample = currentSample;

        try
        {
            while ((frameHeader = bitstream.readFrame()) != null)
            {
                synchronized (lock)
                {
                    if (playCursor.isBreakLoop())
                        break;

                    if (bitstream.framesize > 0)
                    {
                        long relTC = 0;
                        if (playCursor.isSendAbsAudioTC())
                        {
                            playCursor.setSendAbsAudioTC(false);
                            relTC = (sample2TC(sample) + playCursor.getStartTCOffset());
                            if (relTC < 0)
                            {
                                bitstream.closeFrame();
                                continue;
                            }
                        }
                        else
                        {
                            relTC = sample2TC(sample) - lastAudioTC;
                        }

                        lastAudioTC += relTC;
                        sample += samplesPerFrame;
                        playCursor.setLastAudioTC(lastAudioTC);
                        playCursor.incAudioPacketCount();
                        playCursor.setLastTC(lastAudioTC);

                        // update class variables
                        currentSample = sample;

                        // Update the results
                        results.setLastTC(lastAudioTC);
                        results.incAudioPackets();
                        nFrames++;

                        // Packets carry absolute time lastAudioTC, not the delta computed above.
                        AMFPacket rtmpPacket = createPacket(frameHeader);
                        rtmpPacket.setAbsTimecode(lastAudioTC);
                        packets.add(rtmpPacket);
                        int packetSize = rtmpPacket.getSize();
                        totalBytes_out += packetSize;
                        // chunkNum is updated per packet here, unlike the stream variant, which
                        // adds the total at the end.
                        chunkNum[0] += packetSize;
                        chunkNum[1]++;
                    }
                    else
                    {
                        if (!bitrateErrorSent)
                        {
                            // Same once-only error and stop as the stream variant.
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(96 + 116, "") + bitstream.framesize + FileChunk.getChars(20 - 8, ""));
                            bitrateErrorSent = true;
                        }
                        break;
                    }

                    bitstream.closeFrame();

                    // Stop sending if we exceeded the one frame
                    if (maxTC == 0)
                    {
                        if (nFrames > 0)
                            break;
                    }
                    else if (lastAudioTC >= maxTC)
                        break;
                }
            }
            if (frameHeader == null) // end of file
            {
                results.setHitEnd(true);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 1076 / 230) + e.toString());
            e.printStackTrace();
        }

        results.setTotalSize(totalBytes_out);

        return totalBytes_out;
    }

    /**
     * Builds a type-8 packet of body + 5 bytes: byte 0 is packetHeader, bytes 1–4 the sync header,
     * then the frame body.
     */
    protected AMFPacket createPacket(Header frameHeader)
    {
        AMFPacket rtmpPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
        try
        {
            rtmpPacket.getData()[0] = packetHeader[0];

            frameHeader.getSyncHeader(syncHeader);
			rtmpPacket.addDataEx(syncHeader, 0, 1, 4);
			rtmpPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", -25 - -55) + e.toString());
            e.printStackTrace();
        }
        return rtmpPacket;
    }

    /**
     * Returns the cached duration once readMetadata has set it. Otherwise it estimates the
     * duration from the first frame through its own reader and decoder, and returns 0 if that
     * fails.
     */
    public long getDuration()
    {
        if (duration >= 0)
            return duration;

        long foundDuration = 0;

        // Locals shadow the fields on purpose, so this estimate changes no reader state.
        int frequency = 0;
        int samplesPerFrame = 0;
        long headerOffset = 0;
        long tailOffset = 0;

        long streamSize = 0;
        long maxFrames = 0;
        long duration =0;
        boolean vbr = false;
        
        Bitstream bitstream = null;
        IRandomAccessReader fileStream = null;
        try
        {
        	fileStream = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, this.stream);
            fileStream.open();
            bitstream = new Bitstream(fileStream);
            Header header = bitstream.readFrame();
            if (header != null)
            {
                frequency = header.frequency();
                samplesPerFrame = header.samples_per_frame();

                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();
                streamSize = fileStream.length() - headerOffset - tailOffset;
                vbr = header.vbr();
                maxFrames = header.max_number_of_frames((int) streamSize);

                if (frequency > 0)
                    duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
                else
                    duration = 0;
                bitstream.closeFrame();
            }
            bitstream.close();
            fileStream.close();
            // Set only when the header pass finishes without an exception; otherwise the result
            // stays 0.
            foundDuration = duration;
        }
        catch (Exception e)
        {
        }
        // Same averaging refinement as readMetadata, applied to the local decoder.
        if (calculateMoreAccurateFrameSize && !vbr)
        {
	        try
	        {
	        	int cnt = 0;
		        bitstream.rewind();
		        long filePos = -1;
		        int frameAccum = 0;
		        // average the frame size over the first frames of the file
		        while (true)
		        {
		        	if (filePos>0)
		        	{
		        		frameAccum+=((int)(fileStream.getFilePointer()-filePos));
		        		cnt++;
		        		if (cnt>calculateMoreAccurateFrameWindow)
		        			break;
		        	}
		        	filePos = fileStream.getFilePointer();
		        	Header frame = bitstream.readFrame();
		        	if (frame != null)
		                bitstream.closeFrame();
		        	else
		        		break;
		        }
		        if (cnt>0)
		        {
			        double frameSize = ((double)frameAccum)/cnt;
			        if (frameSize>0)
			        {
				        maxFrames = (int) Math.round(streamSize / frameSize);
				        if (frequency > 0)
				            duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
				        foundDuration = duration;
			        }
		        }
	        }
	        catch (Exception e)
	        {
	        
	        }
        }
        // Closes the temporary reader again, ignoring errors, whether or not the earlier steps
        // finished.
        if (fileStream != null)
        {
        	try
        	{
        		fileStream.close();
        	}
        	catch (Exception e2)
        	{
        		
        	}
        }
        fileStream = null;
        bitstream = null;
        
        return foundDuration;
    }

    /**
     * Returns 0 before init, when no raw reader exists.
     */
    public long getLength()
    {
        if (fileStream != null)
            return fileStream.length();
        return 0;
    }

    /**
     * Requires init, since it dereferences the raw reader.
     */
    public String getPath()
    {
    	return fileStream.getPath();
    }

    public String getMediaExtension()
    {
    	return mediaExtension;
    }

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int mediaType, long timecode, boolean zeroBaseTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfHeader, PlaylistCursor playCursor, long[] chunkNum,
			FastPlaySettings fastPlaySettings)
	{
		return 0;
	}


	/**
	 * Playback start needs no action here; frames are read on demand by writePackets.
	 */
	public void startPlayback()
	{
		
	}


	/**
	 * Audio has no key frames to generate; reports zero bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfHeader, AMFObj oldAMFHeader, AMFObj newAMFHeader, PlaylistCursor playCursor,
			PlaylistWriteControl playControl, PlaylistReaderWriteResults results, long[] chunkNum, FastPlaySettings fastPlaySettings, boolean rewriteKeyFrameAtEnd)
	{
		return 0;
	}


	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int mediaType, int id, boolean b, IMediaStream stream, OutputStream outStream, AMFObj amfHeader, PlaylistCursor playCursor, PlaylistWriteControl playControl,
			PlaylistReaderWriteResults results, long[] chunkNum, boolean inPlayList)
	{
		return 0;
	}
}
